package android.support.v4.view.a;

import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public class g {
    private static c a;
    private final AccessibilityRecord b;

    static class c {
        c() {
        }

        public void a(AccessibilityRecord accessibilityRecord, View view, int i) {
        }

        public void a(AccessibilityRecord accessibilityRecord, int i) {
        }

        public void b(AccessibilityRecord accessibilityRecord, int i) {
        }
    }

    static class a extends c {
        a() {
        }

        @Override
        public void a(AccessibilityRecord accessibilityRecord, int i) {
            accessibilityRecord.setMaxScrollX(i);
        }

        @Override
        public void b(AccessibilityRecord accessibilityRecord, int i) {
            accessibilityRecord.setMaxScrollY(i);
        }
    }

    static class b extends a {
        b() {
        }

        @Override
        public void a(AccessibilityRecord accessibilityRecord, View view, int i) {
            accessibilityRecord.setSource(view, i);
        }
    }

    static {
        if (Build.VERSION.SDK_INT >= 16) {
            a = new b();
        } else if (Build.VERSION.SDK_INT >= 15) {
            a = new a();
        } else {
            a = new c();
        }
    }

    @Deprecated
    public g(Object obj) {
        this.b = (AccessibilityRecord) obj;
    }

    public static void a(AccessibilityRecord accessibilityRecord, View view, int i) {
        a.a(accessibilityRecord, view, i);
    }

    @Deprecated
    public void a(boolean scrollable) {
        this.b.setScrollable(scrollable);
    }

    @Deprecated
    public void a(int i) {
        this.b.setItemCount(i);
    }

    @Deprecated
    public void b(int i) {
        this.b.setFromIndex(i);
    }

    @Deprecated
    public void c(int i) {
        this.b.setToIndex(i);
    }

    public static void a(AccessibilityRecord accessibilityRecord, int i) {
        a.a(accessibilityRecord, i);
    }

    public static void b(AccessibilityRecord accessibilityRecord, int i) {
        a.b(accessibilityRecord, i);
    }

    @Override
    @Deprecated
    public int hashCode() {
        return this.b == null ? 0 : this.b.hashCode();
    }

    @Override
    @Deprecated
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        g other = (g) obj;
        if (this.b == null) {
            if (other.b != null) {
                return false;
            }
        } else if (!this.b.equals(other.b)) {
            return false;
        }
        return result;
    }
}
