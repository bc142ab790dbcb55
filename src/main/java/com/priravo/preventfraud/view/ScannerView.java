package com.priravo.preventfraud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.priravo.preventfraud.R;

import java.lang.ref.SoftReference;

/**
 * 扫描view
 */
public class ScannerView extends View {

    /**
     * Stroke for the sweep fill, the base ring, the ring background and the gradient progress arc.
     */
    private Paint sweepPaint;
    private Paint ringPaint;
    private Paint progressPaint;
    private Paint basePaint;

    private float baseWidth;
    private float progressWidth;

    private int baseColor;
    private int ringColor;

    private Matrix rotateMatrix;
    private RectF bounds;

    /**
     * Percent of the ring filled, 0 to 100. The arc sweeps 360 * progress / 100 degrees, so 25
     * gives 90.
     */
    private float progress = 100;
    private boolean scanning = false;
    /**
     * Degrees the scan sector is turned. Only the rotation thread advances it, one degree per
     * step.
     */
    private int angle = 0;
    /**
     * The rotation thread of the current scan. An older thread that finds another here stops.
     */
    private Thread rotateThread;

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScannerView);
            // Styleable indices 4, 1, 3 and 0 give base width, progress width, base color and ring
            // color. The sizes default to 2dp and 8dp.
            baseWidth = a.getDimensionPixelSize(4, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
            progressWidth = a.getDimensionPixelSize(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm));
            baseColor = a.getColor(3, Color.parseColor("#434E6C"));
            ringColor = a.getColor(0, Color.parseColor("#071635"));
            a.recycle();
        } else {
            baseWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
            progressWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);
            baseColor = Color.parseColor("#434E6C");
            ringColor = Color.parseColor("#071635");
        }
        initPaints();
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {
        basePaint = new Paint();
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setAntiAlias(true);
        basePaint.setStrokeWidth(baseWidth);
        basePaint.setColor(baseColor);

        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(progressWidth);
        ringPaint.setColor(ringColor);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        sweepPaint = new Paint();
        sweepPaint.setStyle(Paint.Style.FILL); // 实心
        sweepPaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A centered stroke spills half its width outside the path. An inset of 1.5 times
        // progressWidth keeps the ring inside, so 8px gives 12px.
        float c = progressWidth * 3 / 2; // 线宽居中约束
        bounds = new RectF(getPaddingLeft() + c, getPaddingTop() + c, getWidth() - getPaddingRight() - c, getHeight() - getPaddingBottom() - c);
        // Gradients are fixed to the current size, so they are rebuilt whenever the size changes.
        progressPaint.setShader(new SweepGradient(bounds.centerX(), bounds.centerY(), Color.parseColor("#1DACFA"), Color.parseColor("#7F54DE")));
        sweepPaint.setShader(new SweepGradient(getWidth() / 2, getHeight() / 2, new int[]{Color.TRANSPARENT, Color.parseColor("#30FFFFFF")}, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制底环
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), (getWidth() - getPaddingLeft() - getPaddingRight() - baseWidth) / 2, basePaint);
        // 绘制进度环底色
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, ringPaint);
        // 绘制进度
        canvas.save();
        // Rotating by -90 moves angle 0 from three o'clock to twelve. Progress then grows
        // clockwise from the top, starting 3 degrees past it.
        canvas.rotate(-90, bounds.centerX(), bounds.centerY());
        canvas.drawArc(bounds, 3, 360 * progress / 100, false, progressPaint);
        canvas.restore();
        // 绘制扫描色块矩阵
        if (scanning) {
            canvas.save();
            // rotateMatrix holds the thread's current angle about the bounds center. The half-disc
            // from 0 to 180 degrees is the part that turns.
            canvas.concat(rotateMatrix);
            canvas.drawArc(bounds, 0, 180, true, sweepPaint);
            canvas.restore();
        }
    }

    /**
     * 开始扫描
     */
    public void startScanning() {
        // Keeps a second rotation thread from starting and adding its own steps to angle.
        if (scanning) return;
        scanning = true;
        // The thread reads bounds, so the view must be sized before scanning starts.
        rotateThread = new RotateThread(this);
        rotateThread.start();
    }

    /**
     * 结束扫描
     */
    public boolean stopScanning() {
        if (!scanning) return true;
        scanning = false;
        // Reset so the next scan starts at 0 degrees. One invalidate removes the sector.
        angle = 0;
        invalidate();
        return true;
    }

    /**
     * 获取当前进度
     */
    public float getProgress() {
        return progress;
    }

    /**
     * 设置进度
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public boolean isScanning() {
        return scanning;
    }

    static class RotateThread extends Thread {

        /**
         * The soft reference lets the view be collected while the thread runs. The loop ends once
         * the view is gone.
         */
        private SoftReference<ScannerView> viewRef;

        public RotateThread(ScannerView view) {
            this.viewRef = new SoftReference<>(view);
        }

        @Override
        public void run() {
            ScannerView view;
            // The loop exits when scanning turns false or a later scan has its own thread, so
            // stopScanning ends the thread within one step.
            while ((view = viewRef.get()) != null && view.scanning && view.rotateThread == this) {
                view.rotateMatrix = new Matrix();
                view.angle += 1;
                view.rotateMatrix.preRotate(view.angle, view.bounds.centerX(), view.bounds.centerY());
                view.postInvalidate();
                try {
                    // At 1 degree per 5ms, one turn takes about 1.8s plus drawing and scheduling
                    // time.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
