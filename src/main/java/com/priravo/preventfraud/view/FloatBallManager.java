/*
 * Shows a draggable floating icon in an overlay window, plus an optional hint window beside it.
 * Public calls and touch events do not change the windows themselves. They post messages to a
 * main-looper Handler, which moves, snaps, shows or hides under the manager's lock, so window
 * changes run on the main thread in posting order. ballPosition holds the ball's center and
 * ballParams its top-left corner, and each handler branch updates both. A drag moves the ball by
 * the raw finger delta. Release or an outside touch snaps it to the nearer side edge.
 */
package com.priravo.preventfraud.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.priravo.preventfraud.R;

import org.xutils.common.util.LogUtil;

/**
 * 悬浮球管理器
 */
public class FloatBallManager {

    /**
     * Handler message codes; only the fact that they differ matters.
     */
    private static final int MSG_MOVE_BALL = 2017;
    private static final int MSG_SNAP_TO_EDGE = 2018;
    private static final int MSG_SHOW_BALL = 2019;
    private static final int MSG_HIDE_BALL = 2020;
    private static final int MSG_SHOW_HINT = 2021;
    private static final int MSG_HIDE_HINT = 2022;

    private Context appContext;
    private FloatBall ball;
    private int screenWidth;
    private int screenHeight;
    /**
     * Ball size in pixels: 40dp wide, with the height scaled from the logo's aspect ratio.
     */
    private int ballWidth;
    private int ballHeight;
    private WindowManager.LayoutParams ballParams;
    private WindowManager windowManager;
    private float textSize;

    /**
     * Layout for the hint window, two thirds of the screen wide, with the same window type and
     * flags as the ball.
     */
    private WindowManager.LayoutParams hintParams;

    private Point ballPosition = new Point(); // 悬浮球圆心所在坐标
    private int edgeMargin; // 边距
    private long hintDuration = 2000; // 多久自动收起提示窗口
    private OnBallClickListener clickListener;

    /**
     * True from a snap request until the handler performs it; touches on the ball are ignored in
     * between so a drag cannot interleave with the snap.
     */
    private boolean snapping = false;
    /**
     * Set only when the handler applies a show or hide, so it does not reflect requests still
     * waiting in the queue.
     */
    private boolean ballVisible = false;
    /**
     * Press time and last raw touch position, used for click timing and for per-move deltas.
     */
    private long pressTime = 0L;
    private float lastRawX = 0F;
    private float lastRawY = 0F;
    private View hintView;
    private Handler handler;

    public FloatBallManager(Context context) {
        // The application context is used so the overlay windows do not hold on to an activity.
        appContext = context.getApplicationContext();
        initMetrics();
        addBall();
    }

    /**
     * 初始化相关数据
     */
    private void initMetrics() {
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        ballWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
        Drawable ico = ContextCompat.getDrawable(appContext, R.mipmap.logo);
        // Keeps the icon's aspect ratio: an intrinsic 100×120 icon with a 120 px width gives
        // 120*120/100 = 144 px. Integer division truncates.
        ballHeight = ico.getIntrinsicHeight() * ballWidth / ico.getIntrinsicWidth();
        // Rounded down to whole pixels before being stored as a float.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, dm);
        edgeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        // getSize needs API 13; older releases use the per-dimension getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { // 3.2及以上
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            screenWidth = point.x;
            screenHeight = point.y;
        } else {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        }
        // Bound to the main looper so every WindowManager change happens on the UI thread,
        // whatever thread posted the message.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                synchronized (FloatBallManager.this) {
                    switch (msg.what) {
                        case MSG_MOVE_BALL: { // 拖动小球
                            Offset offset = (Offset) msg.obj;
                            // Offsets are truncated to ints, so the sub-pixel part of each move
                            // step is dropped.
                            int centerX = ballPosition.x + (int) offset.dx;
                            int centerY = ballPosition.y + (int) offset.dy;
                            // Clamp the center so the whole ball stays on screen. With width 1080
                            // and ball 120, centerX stays within 60..1020: a center of 1000 moved
                            // by 50 ends at 1020, with a left edge of 960.
                            if (centerX < ballWidth / 2)
                                centerX = ballWidth / 2;
                            else if (centerX > screenWidth - ballWidth / 2)
                                centerX = screenWidth - ballWidth / 2;
                            if (centerY < ballHeight / 2)
                                centerY = ballHeight / 2;
                            else if (centerY > screenHeight - ballHeight / 2)
                                centerY = screenHeight - ballHeight / 2;
                            // 更新
                            ballParams.x = centerX - ballWidth / 2;
                            ballParams.y = centerY - ballHeight / 2;
                            updateBallPosition();
                            // The stored center is updated after the window even if
                            // updateViewLayout failed and only logged.
                            ballPosition.x = centerX;
                            ballPosition.y = centerY;
                            break;
                        }
                        case MSG_SNAP_TO_EDGE: { // 重置小球位置
                            int left;
                            // Snap to the nearer side by center x. On the left, the window's left
                            // edge becomes 0. On the right it becomes screenWidth - ballWidth:
                            // with 1080 and 120, the left edge is 960 and the center 1020.
                            if (ballPosition.x > screenWidth / 2) {
                                left = screenWidth - ballWidth;
                            } else {
                                left = 0;
                            }
                            // 更新
                            ballParams.x = left;
                            // The vertical position is kept; only x changes, and the stored center
                            // x is recomputed from the new left edge.
                            ballParams.y = ballPosition.y - ballHeight / 2;
                            updateBallPosition();
                            ballPosition.x = left + ballWidth / 2;
                            // Lets the ball take touches again.
                            snapping = false;
                            break;
                        }
                        case MSG_SHOW_BALL: { // 显示悬浮球
                            ball.setVisibility(View.VISIBLE);
                            ballVisible = true;
                            break;
                        }
                        case MSG_HIDE_BALL: { // 隐藏悬浮球
                            ball.setVisibility(View.GONE);
                            ballVisible = false;
                            break;
                        }
                        case MSG_SHOW_HINT: { // 显示提示窗口
                            Bundle data = msg.getData();
                            // The hint window is inflated and added only once. While it is
                            // showing, later requests only replace its texts and keep its
                            // position.
                            if (hintView == null) {
                                hintView = View.inflate(appContext, R.layout.layout_float_hint, null);
                                // 初始化数据
                                ((TextView) hintView.findViewById(R.id.float_hintTitle)).setText(data.getString("title"));
                                ((TextView) hintView.findViewById(R.id.float_hintContent)).setText(data.getString("content"));
                                hintView.findViewById(R.id.float_hintClose).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        hideHint();
                                    }
                                });
                                // A ball at the left edge has center ballWidth/2, so the hint
                                // starts just right of it. Otherwise the hint, two thirds of the
                                // screen wide, ends one ball plus one margin short of the right
                                // edge: with 1080, 120 and 60, x = 360 - 120 - 60 = 180 and its
                                // right side is at 900.
                                if (ballPosition.x == (ballWidth / 2)) {
                                    hintParams.x = ballWidth + edgeMargin;
                                } else {
                                    hintParams.x = screenWidth / 3 - ballWidth - edgeMargin;
                                }
                                // The hint's top edge is aligned with the ball's center.
                                hintParams.y = ballPosition.y;
                                windowManager.addView(hintView, hintParams);
                            } else {
                                // 更新数据
                                ((TextView) hintView.findViewById(R.id.float_hintTitle)).setText(data.getString("title"));
                                ((TextView) hintView.findViewById(R.id.float_hintContent)).setText(data.getString("content"));
                            }
                            break;
                        }
                        case MSG_HIDE_HINT: { // 隐藏提示窗口
                            hideHint();
                            break;
                        }
                    }
                }
            }
        };
    }

    /**
     * 设置提示窗口自动收回时间
     */
    public void setHintDuration(long duration) {
        // Any negative value is stored as -1, which showHint treats as no auto-hide; zero posts
        // the hide with no delay.
        this.hintDuration = duration < 0 ? -1 : duration;
    }

    /**
     * 添加悬浮球
     */
    private void addBall() {
        ball = new FloatBall(appContext);
        ball.setSize(ballWidth, ballHeight);
        ball.setTextSize(textSize);
        ball.setBackground(R.mipmap.logo);
        // The ball starts against the right edge, vertically centered.
        ballPosition.set(screenWidth - ballWidth / 2, screenHeight / 2);
        // TYPE_PHONE is the fallback. API 26+ with overlay permission uses
        // TYPE_APPLICATION_OVERLAY. API 19 to 23 uses TYPE_TOAST when the API is below 23 or the
        // permission is missing.
        int windowType = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(appContext)) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Settings.canDrawOverlays(appContext))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            windowType = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // 添加悬浮球
        ballParams = new WindowManager.LayoutParams();
        ballParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        ballParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable, so key input goes to the app below. Not touch-modal, so touches outside
        // the window pass through, and they are still reported as ACTION_OUTSIDE.
        ballParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        ballParams.type = windowType;
        ballParams.format = PixelFormat.TRANSLUCENT;
        ballParams.gravity = Gravity.TOP | Gravity.LEFT;
        // 添加提示窗口
        hintParams = new WindowManager.LayoutParams();
        hintParams.width = screenWidth * 2 / 3;
        hintParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        hintParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        hintParams.type = windowType;
        hintParams.format = PixelFormat.TRANSLUCENT;
        hintParams.gravity = Gravity.TOP | Gravity.LEFT;
        ballParams.x = ballPosition.x - ballWidth / 2;
        ballParams.y = ballPosition.y - ballHeight / 2;
        // Added hidden, with ballVisible still false; showBall makes it visible.
        ball.setVisibility(View.GONE);
        windowManager.addView(ball, ballParams);
        ball.setOnTouchListener(new BallTouchListener());
    }

    /**
     * 显示小球
     */
    public void showBall() {
        // Skips posting when the handled state is already visible; a show still waiting in the
        // queue is not seen here.
        if (!ballVisible) {
            handler.sendEmptyMessage(MSG_SHOW_BALL);
        }
    }

    /**
     * 隐藏小球
     */
    public void hideBall() {
        // A show still waiting in the queue is dropped, so a hide right after a show wins.
        handler.removeMessages(MSG_SHOW_BALL);
        if (ballVisible) {
            handler.sendEmptyMessage(MSG_HIDE_BALL);
        }
    }

    /**
     * 更新圆点位置
     */
    private void updateBallPosition() {
        try {
            // Errors such as a view that is no longer attached are logged and not rethrown.
            windowManager.updateViewLayout(ball, ballParams);
        } catch (Exception ex) {
            LogUtil.e(ex.getMessage());
        }
    }

    /**
     * 显示提示窗口
     */
    public void showHint(String title, String content) {
        // Hints appear only while the ball is shown.
        if (!ballVisible) return;
        // Cancels a pending auto-hide from an earlier hint so it cannot close this one early; a
        // fresh timer is scheduled below.
        handler.removeMessages(MSG_HIDE_HINT);
        Message msg = handler.obtainMessage(MSG_SHOW_HINT);
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("content", content);
        msg.setData(data);
        msg.sendToTarget();
        // -1 keeps the hint until it is closed.
        if (hintDuration != -1)
            handler.sendEmptyMessageDelayed(MSG_HIDE_HINT, hintDuration);
    }

    /**
     * 隐藏提示窗口
     */
    public void hideHint() {
        // May run from the handler, the close button or a drag; the null check turns repeat calls
        // into no-ops.
        if (hintView == null) return;
        try {
            windowManager.removeView(hintView);
            // Cleared only after a successful removal, so the next showHint inflates a new window.
            hintView = null;
        } catch (Exception ex) {
            LogUtil.e(ex.getMessage());
        }
    }

    /**
     * 设置点击事件监听
     */
    public void setOnBallClickListener(OnBallClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnBallClickListener {
        void onBallClick(View v);
    }

    /**
     * Raw-pixel finger movement between two consecutive move events.
     */
    private class Offset {
        float dx;
        float dy;

        public Offset(float dx, float dy) {
            this.dx = dx;
            this.dy = dy;
        }
    }

    private class BallTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every event, including those ignored during a snap.
            if (snapping) return true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 记录按下时间
                    pressTime = System.currentTimeMillis();
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 隐藏提示窗口
                    hideHint();
                    // 记录坐标差
                    float curRawX = event.getRawX();
                    float curRawY = event.getRawY();
                    // The delta is from the previous event, not from the press point, so each
                    // message moves the ball by one step.
                    float dx = curRawX - lastRawX;
                    float dy = curRawY - lastRawY;
                    handler.obtainMessage(MSG_MOVE_BALL, new Offset(dx, dy)).sendToTarget();
                    lastRawX = curRawX;
                    lastRawY = curRawY;
                    break;
                // Only elapsed time decides a click, so a quick drag also counts. With no break,
                // the case falls into the snap check below.
                case MotionEvent.ACTION_UP:
                    // 按下时不超过0.4s的弹起判定为点击事件
                    if (System.currentTimeMillis() - pressTime < 400L && clickListener != null) {
                        clickListener.onBallClick(ball);
                    }
                    // 继续执行吸边
                case MotionEvent.ACTION_OUTSIDE: // 触摸悬浮球窗口外部
                    // Snaps only when the center lies strictly between the two edge positions, so
                    // a ball already at an edge is not snapped again.
                    if (ballPosition.x > ballWidth / 2 && ballPosition.x < screenWidth - ballWidth / 2) {
                        snapping = true;
                        handler.sendEmptyMessage(MSG_SNAP_TO_EDGE);
                    }
                    break;
            }
            return true;
        }
    }
}
