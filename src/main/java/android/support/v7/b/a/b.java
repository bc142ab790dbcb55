package android.support.v7.b.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b {
    private static final ThreadLocal<TypedValue> a_3 = new ThreadLocal<>();
    private static final WeakHashMap<Context, SparseArray<a>> b_3 = new WeakHashMap<>(0);
    private static final Object c = new Object();

    public static ColorStateList a(Context context, int i) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(i);
        }
        ColorStateList cached = d(context, i);
        if (cached != null) {
            return cached;
        }
        ColorStateList inflated = c(context, i);
        if (inflated != null) {
            a(context, i, inflated);
            return inflated;
        }
        return android.support.v4.content.ContextCompat.getColorStateList(context, i);
    }

    public static Drawable b(Context context, int i) {
        return AppCompatDrawableManager.get().getDrawable(context, i);
    }

    private static ColorStateList c(Context context, int i) {
        if (e(context, i)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(i);
        try {
            return android.support.v4.content.res.ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static ColorStateList d(Context context, int i) {
        synchronized (c) {
            SparseArray<a> sparseArray = b_3.get(context);
            if (sparseArray == null || sparseArray.size() <= 0) {
                return null;
            }
            a entry = sparseArray.get(i);
            if (entry == null) {
                return null;
            }
            if (entry.b.equals(context.getResources().getConfiguration())) {
                ColorStateList colorStateList = entry.a;
                return colorStateList;
            }
            sparseArray.remove(i);
            return null;
        }
    }

    private static void a(Context context, int i, ColorStateList colorStateList) {
        synchronized (c) {
            SparseArray<a> sparseArray = b_3.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray<>();
                b_3.put(context, sparseArray);
            }
            sparseArray.append(i, new a(colorStateList, context.getResources().getConfiguration()));
        }
    }

    private static boolean e(Context context, int i) {
        Resources resources = context.getResources();
        TypedValue value = a();
        resources.getValue(i, value, true);
        return value.type >= 28 && value.type <= 31;
    }

    private static TypedValue a() {
        TypedValue typedValue = a_3.get();
        if (typedValue != null) {
            return typedValue;
        }
        TypedValue typedValue2 = new TypedValue();
        a_3.set(typedValue2);
        return typedValue2;
    }

    private static class a {
        final ColorStateList a;
        final Configuration b;

        a(ColorStateList colorStateList, Configuration configuration) {
            this.a = colorStateList;
            this.b = configuration;
        }
    }
}
