/*
 * Robolectric checks of the app's custom views, inflated from its layouts or built directly. One
 * helper lays a view out at a chosen size and another records what it draws. The tests compare
 * circle centres, drawn text, a gradient pixel, a measured height and window positions with values
 * worked out from those sizes. The float-menu check reuses FloatAndVoiceTest's window lookup to
 * reach the ball and hint windows.
 */
package com.priravo.preventfraud.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.priravo.preventfraud.AppTest;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.broadcast.FloatAndVoiceTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The custom views as the app's layouts hold them, where their screens' tests do not reach. */
public class ViewsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The width is always exact. A height of 0 or less leaves the height unspecified, so the view
     * takes its wrapped height. The view is placed at 0,0.
     */
    private static <T extends View> T laidOut(T view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, height > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    /** Draws the view, noting each circle's centre and each text. */
    private static List<Object> drawn(View view) {
        List<Object> drawn = new ArrayList<>();
        // Only drawCircle and this drawText overload are recorded, in call order, and neither
        // reaches the bitmap. Text drawn through any other overload is missed.
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add(cx + "," + cy);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    /**
     * Native graphics mode makes the shader really paint pixels that getPixel can read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scannerGradientAndTagDrawWithinPaddingAndTheirText() {
        View home = LayoutInflater.from(app).inflate(R.layout.fragment_main, null);
        ScannerView scanner = home.findViewById(R.id.main_scanner);
        scanner.setPadding(10, 10, 10, 10);
        // With 10px padding on each side of 200x200, the content runs from 10 to 190, so both
        // circles centre at 100,100 and no text is recorded.
        assertEquals(Arrays.asList("100.0,100.0", "100.0,100.0"), drawn(laidOut(scanner, 200, 200)));

        // The gradient runs over the text between the 12dp paddings, ending at the lower one.
        GradientTextView report = laidOut((GradientTextView) home.findViewById(R.id.main_gtv_report), 200, 0);
        // Filling a one-pixel-wide strip as tall as the view with the view's own shader gives the
        // gradient colour of each row. The row sampled lies two pixels above the lower padding.
        Bitmap shade = Bitmap.createBitmap(1, report.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(report.getPaint().getShader());
        new Canvas(shade).drawPaint(paint);
        assertNotEquals(app.getColor(R.color.normalTextPurple), shade.getPixel(0, report.getHeight() - report.getPaddingBottom() - 2));

        RoundColorTextView tag = LayoutInflater.from(app).inflate(R.layout.item_intercept_record, null).findViewById(R.id.item_interceptRecord_rct);
        // setText returns the view, so the calls chain. The final empty text must leave only the
        // circle, centred at 24,24 in a 48x48 box.
        tag.setText("诈骗").setText("");
        assertEquals(Collections.singletonList("24.0,24.0"), drawn(laidOut(tag, 48, 48)));
    }

    @Test
    public void wrapSkipsHiddenChildrenAndFloatMenuSnapsFlushToEitherEdge() {
        AutoLinefeedLayout flow = new AutoLinefeedLayout(app, null);
        for (int i = 0; i < 3; i++) flow.addView(new View(app), new ViewGroup.LayoutParams(120, 40));
        flow.getChildAt(1).setVisibility(View.GONE);
        flow.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        // The gone child takes no room. The two visible 120px children need 240px, which fits in
        // 250, so there is one 40px row; counting the hidden child would need 360px and wrap.
        assertEquals(40, flow.getMeasuredHeight());

        FloatMenu menu = new FloatMenu(app);
        menu.showMenu();
        View ball = FloatAndVoiceTest.window(FloatAndVoiceTest.BALL);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        int x = params.x;
        for (int to : new int[]{290, 100}) {
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                // The press always lands at x 300, and the move and release go to the target.
                // Released at 290, the ball returns to its starting x; released at 100, it snaps
                // flush to the left edge at x 0.
                ball.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, action == MotionEvent.ACTION_DOWN ? 300 : to, 200, 0));
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(to == 290 ? x : 0, params.x);
        }
        // At the left edge the hint opens right of the 40dp ball, 20dp from it.
        menu.showHintContent("威胁提醒", "诈骗应用");
        shadowOf(Looper.getMainLooper()).idle();
        View hint = FloatAndVoiceTest.window(FloatAndVoiceTest.HINT);
        assertEquals(ball.getWidth() * 3 / 2, ((WindowManager.LayoutParams) hint.getLayoutParams()).x);
    }
}
