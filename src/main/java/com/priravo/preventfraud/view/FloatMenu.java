/*
 * Keeps a draggable logo ball in a system overlay window, with an optional hint panel next to it.
 * Public calls and the touch listener only post messages to a main-looper Handler, which does all
 * visibility, layout and hint window changes. ballPosition holds the ball's centre in screen
 * pixels, while mLayoutParams holds the window's top-left corner, and the MOVE and MOVETOEDGE
 * cases keep the two in step. The constructor runs init before initView because initView needs the
 * sizes, screen dimensions, window manager and handler that init sets up. A hint appears only
 * while the ball is showing, and it is removed after hintMaxTime unless that is TIME_NON.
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

public class FloatMenu {

    /**
     * Message codes for mainHandler; they only need to differ from one another.
     */
    private static final int MOVE = 2017;
    private static final int MOVETOEDGE = 2018;
    private static final int SHOW_MENU = 2019;
    private static final int HIND_MENU = 2020;
    private static final int SHOW_HINT = 2021;
    private static final int REMOVE_HINT = 2022;

    /**
     * Hint lifetimes in milliseconds for setHintMaxTime.
     */
    public static final long TIME_NON = -1;
    public static final long TIME_SHORT = 2000;
    public static final long TIME_LONG = 8000;

    private WindowManager mWindowManager;
    /**
     * Both use LEFT|TOP gravity, so x and y are each window's top-left corner in pixels.
     */
    private WindowManager.LayoutParams mLayoutParams, mHintLayoutParams;
    private int mScreenWidth, mScreenHeight;
    private Context mContext;
    private Handler mainHandler;
    private FloatBall ball;
    private int ballWidth, ballHeight, distance;
    private float ballTextSize;
    private OnBallClickListener ballClickListener;
    /**
     * Centre of the ball, not its corner; edge tests compare it against ballWidth/2.
     */
    private Point ballPosition = new Point();
    private View hintContentView;
    private long hintMaxTime = TIME_SHORT;
    /**
     * movingToEdge makes the touch listener ignore events from posting MOVETOEDGE until the
     * handler finishes it; showing is written only on the handler thread.
     */
    private boolean movingToEdge = false, showing = false;
    /**
     * startX/startY hold the previous raw pointer position, so each MOVE carries only the delta
     * since the last event.
     */
    private long touchDownBallTime = 0;
    private float startX = 0, startY = 0;


    public FloatMenu(Context context) {
        mContext = context.getApplicationContext();
        init();
        initView();
    }

    private void init() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Height follows the logo's aspect ratio: with ballWidth 120 and a 100x150 logo,
        // ballHeight = 120*150/100 = 180.
        ballWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
        Drawable drawable = ContextCompat.getDrawable(mContext, R.mipmap.logo);
        ballHeight = ballWidth * (drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth();
        // The int cast drops fractional pixels before the value is stored as a float.
        ballTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, dm);
        distance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Screen size is read once here, and every later clamp and snap uses these values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            mWindowManager.getDefaultDisplay().getSize(point);
            mScreenWidth = point.x;
            mScreenHeight = point.y;
        } else {
            mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
            mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();
        }
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // All cases run on the main looper and lock this instance while they change shared
                // fields.
                synchronized (FloatMenu.this) {
                    switch (msg.what) {
                        case MOVE:
                            MovePath movePath = (MovePath) msg.obj;
                            // The new centre is clamped to stay on screen; with width 1080 and
                            // ballWidth 120, x stays within 60..1020, and half the size is then
                            // subtracted to get the window corner.
                            int newPosX = ballPosition.x + (int) movePath.x;
                            int newPosY = ballPosition.y + (int) movePath.y;
                            if (newPosX < ballWidth / 2) {
                                newPosX = ballWidth / 2;
                            } else if (newPosX > mScreenWidth - ballWidth / 2) {
                                newPosX = mScreenWidth - ballWidth / 2;
                            }
                            if (newPosY < ballHeight / 2) {
                                newPosY = ballHeight / 2;
                            } else if (newPosY > mScreenHeight - ballHeight / 2) {
                                newPosY = mScreenHeight - ballHeight / 2;
                            }
                            mLayoutParams.x = newPosX - ballWidth / 2;
                            mLayoutParams.y = newPosY - ballHeight / 2;
                            updateBallPosition();
                            // ballPosition is updated even when updateBallPosition caught and
                            // logged an error.
                            ballPosition.x = newPosX;
                            ballPosition.y = newPosY;
                            break;
                        case MOVETOEDGE:
                            // The ball snaps to x=0 unless its centre is right of the middle; with
                            // width 1080 and ballWidth 120, a centre at 700 gives corner 960 and
                            // stored centre 1020.
                            int newX = 0;
                            if (ballPosition.x > mScreenWidth / 2) {
                                newX = mScreenWidth - ballWidth;
                            }
                            mLayoutParams.x = newX;
                            mLayoutParams.y = ballPosition.y - ballHeight / 2;
                            updateBallPosition();
                            ballPosition.x = newX + ballWidth / 2;
                            // Clearing this re-enables touch handling.
                            movingToEdge = false;
                            break;
                        case SHOW_MENU:
                            // Only visibility changes; the ball window stays added from initView.
                            ball.setVisibility(View.VISIBLE);
                            showing = true;
                            break;
                        case HIND_MENU:
                            ball.setVisibility(View.GONE);
                            showing = false;
                            break;
                        case SHOW_HINT:
                            Bundle data = msg.getData();
                            // An existing hint view only gets new text and keeps the position it
                            // had when first added.
                            if (hintContentView != null) {
                                TextView title = hintContentView.findViewById(R.id.float_hintTitle);
                                TextView content = hintContentView.findViewById(R.id.float_hintContent);
                                title.setText(data.getString("title"));
                                content.setText(data.getString("content"));
                            } else {
                                hintContentView = View.inflate(mContext, R.layout.layout_float_hint, null);
                                TextView title = hintContentView.findViewById(R.id.float_hintTitle);
                                TextView content = hintContentView.findViewById(R.id.float_hintContent);
                                title.setText(data.getString("title"));
                                content.setText(data.getString("content"));
                                hintContentView.findViewById(R.id.float_hintClose).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        removeHintContent();
                                    }
                                });
                                // If the ball sits at the left edge, the hint starts right of it
                                // at ballWidth+distance. Otherwise, with width 1080, ballWidth 120
                                // and distance 60, x = 360-120-60 = 180, and the 720-wide hint
                                // ends at 900. Its top lines up with the ball's centre.
                                if(ballPosition.x == ballWidth/2) {
                                    mHintLayoutParams.x = ballWidth + distance;
                                }else{
                                    mHintLayoutParams.x = mScreenWidth/3 - ballWidth - distance;
                                }
                                mHintLayoutParams.y = ballPosition.y;
                                mWindowManager.addView(hintContentView, mHintLayoutParams);
                            }
                            break;
                        case REMOVE_HINT:
                            removeHintContent();
                            break;
                    }
                }
            }
        };
    }

    public void setHintMaxTime(long timeLimit) {
        // Any negative value becomes TIME_NON; zero stays zero, which schedules removal with no
        // delay.
        hintMaxTime = timeLimit < 0 ? TIME_NON : timeLimit;
    }

    private void initView() {
        ball = new FloatBall(mContext);
        ball.setSize(ballWidth, ballHeight);
        ball.setTextSize(ballTextSize);
        ball.setBackground(R.mipmap.logo);
        // The ball starts flush against the right edge, centred vertically.
        ballPosition.set(mScreenWidth - ballWidth / 2, mScreenHeight / 2);
        // WATCH_OUTSIDE_TOUCH is what delivers the ACTION_OUTSIDE events the listener uses to snap
        // the ball, and NOT_TOUCH_MODAL lets other touches reach the windows beneath.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        int type;
        // The window type depends on API level and overlay permission. On M up to N without
        // permission, the TYPE_TOAST branch is taken; otherwise the code falls back to TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(mContext)) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(mContext)) {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.flags = flags;
        mLayoutParams.type = type;
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mHintLayoutParams = new WindowManager.LayoutParams();
        // The hint is two thirds of the screen wide, and its height fits the content.
        mHintLayoutParams.width = mScreenWidth * 2 / 3;
        mHintLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mHintLayoutParams.flags = flags;
        mHintLayoutParams.type = type;
        mHintLayoutParams.format = PixelFormat.TRANSLUCENT;
        mHintLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.x = ballPosition.x - ballWidth / 2;
        mLayoutParams.y = ballPosition.y - ballHeight / 2;
        // The ball is added hidden; showMenu makes it visible.
        ball.setVisibility(View.GONE);
        mWindowManager.addView(ball, mLayoutParams);
        ball.setOnTouchListener(new MenuTouchListener());
    }

    public void showMenu() {
        // showing is read on the caller's thread but set only when the handler runs, so two quick
        // calls can both post.
        if(!showing)
            mainHandler.sendEmptyMessage(SHOW_MENU);
    }

    public void hindMenu() {
        if(showing)
            mainHandler.sendEmptyMessage(HIND_MENU);
    }

    private void updateBallPosition() {
        try {
            // Errors are logged and swallowed, so a layout update on a detached view does not
            // throw.
            mWindowManager.updateViewLayout(ball, mLayoutParams);
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void showHintContent(String title, String content) {
        // Nothing happens while the ball is hidden. A pending REMOVE_HINT is cancelled first so
        // that an earlier timer cannot close the new hint early.
        if(showing) {
            mainHandler.removeMessages(REMOVE_HINT);
            Message msg = mainHandler.obtainMessage(SHOW_HINT);
            Bundle data = new Bundle();
            data.putString("title", title);
            data.putString("content", content);
            msg.setData(data);
            msg.sendToTarget();
            // TIME_NON keeps the hint until it is closed
            if (hintMaxTime != TIME_NON)
                mainHandler.sendEmptyMessageDelayed(REMOVE_HINT, hintMaxTime);
        }
    }

    /**
     * hintContentView is cleared only when removal succeeds; the next SHOW_HINT then inflates and
     * positions a fresh view.
     */
    public void removeHintContent() {
        if (hintContentView != null) {
            try {
                mWindowManager.removeView(hintContentView);
                hintContentView = null;
            } catch (Exception e) {
                LogUtil.e(e.getMessage());
            }
        }
    }

    private class MenuTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While a snap is pending, events are still consumed but do nothing.
            if(!movingToEdge) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownBallTime = System.currentTimeMillis();
                        startX = event.getRawX();
                        startY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Dragging closes any open hint.
                        removeHintContent();
                        float moveX = event.getRawX(), moveY = event.getRawY();
                        // The handler adds this delta to ballPosition, so the ball follows the
                        // finger.
                        mainHandler.obtainMessage(MOVE, new MovePath(moveX - startX, moveY - startY)).sendToTarget();
                        startX = moveX;
                        startY = moveY;
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        // The strict bounds skip a ball already at either edge.
                        if (ballPosition.x > ballWidth/2 && ballPosition.x < mScreenWidth - ballWidth/2) {
                            movingToEdge = true;
                            mainHandler.sendEmptyMessage(MOVETOEDGE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap is any press shorter than 300 ms, whether or not the pointer
                        // moved. The ball then snaps to an edge either way.
                        if (System.currentTimeMillis() - touchDownBallTime < 300) {
                            if(ballClickListener!=null)
                                ballClickListener.onClick(ball);
                        }
                        if(ballPosition.x > ballWidth/2 && ballPosition.x < mScreenWidth - ballWidth/2) {
                            movingToEdge = true;
                            mainHandler.sendEmptyMessage(MOVETOEDGE);
                        }
                        break;
                }
            }
            // Returning true keeps MOVE and UP events coming after DOWN.
            return true;
        }
    }

    public void setOnBallClickListener(OnBallClickListener listener){
        ballClickListener = listener;
    }

    public interface OnBallClickListener {
        void onClick(View floatBall);
    }

    /**
     * Carries a pixel delta as the obj of a MOVE message.
     */
    private class MovePath{
        float x, y;

        public MovePath(float x, float y){
            this.x = x;
            this.y = y;
        }
    }

}
