/*
 * A draggable overlay view that moves itself by changing shared WindowManager.LayoutParams and
 * pushing them through updateViewLayout. Touch events drive everything: a drag moves and clamps
 * the window, a quick tap without movement toggles the dialog panel, and every release starts a
 * Timer task that slides the window to the nearer left or right edge. setParams must be called
 * before the first touch, because both the drag code and the snap task write to mParams.
 */
package com.example.floatingwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.belsano.main.BELSANO;
import com.tencent.tmgp.tlshd.R;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class FloatingView extends LinearLayout {
    /**
     * 记录小悬浮窗的宽度
     */
    public static int viewWidth;
    /**
     * 记录小悬浮窗的高度
     */
    public static int viewHeight;
    /**
     * Obtained in the constructor. It applies each position change for both dragging and snapping.
     */
    private WindowManager windowManager;
    // 记录屏幕宽度
    private int mWidth;
    // 记录屏幕高度
    private int mHeight;
    private float xDownInScreen;// 当手指按下时候的x坐标
    private float yDownInScreen;// 当手指按下时候的y坐标
    private boolean isMove = false;// 手指移动超过阈值时为true
    /**
     * 以下2个动画相关
     */
    private AnimationTimerTask mAnimationTask; // 动画定时器
    private Timer mAnimationTimer;
    private int mAnimationPeriodTime = 16; // 动画定时
    /**
     * A Handler built without a Looper binds to the constructing thread, so the timer task posts
     * its layout updates back to that thread.
     */
    private Handler mHandler = new Handler();
    private WindowManager.LayoutParams mParams;
    private boolean isShow = false;
    private LinearLayout llOne;//其他
    private LinearLayout llFour;
    private LinearLayout llThree;
    private LinearLayout llTwo;
    /**
     * The panel that a tap shows or hides; isShow mirrors whether it is visible.
     */
    private LinearLayout llDialog;

    public FloatingView(Context context) {
        super(context);
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // The layout is inflated into this view, so the findViewById calls below search its
        // children.
        LayoutInflater.from(context).inflate(R.layout.float_window_view, this);
        View view = findViewById(R.id.llFloating);
        // These static sizes are overwritten by every new instance and hold the declared layout
        // values, not measured pixels.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        mWidth = context.getResources().getDisplayMetrics().widthPixels;
        mHeight = context.getResources().getDisplayMetrics().heightPixels;

        llDialog = findViewById(R.id.ll_dialog);
        llOne = findViewById(R.id.ll_one);
        llOne.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("点击", "其他");
                if (mListener != null)
                    mListener.onClickOne();
                llDialog.setVisibility(GONE);
                isShow = false;

            }
        });

        // The listener registered here logs out through BELSANO; it is separate from the mListener
        // field that the llOne click calls.
        MyWindowManager.setListenerFloating(new FloatingViewListener() {

            @Override
            public void onClickOne() {
                BELSANO.getInstance().logout();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // xDownInScreen记录的是手指相对于整个屏幕的左上角坐标
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY();
                mStartClickTime = BigDecimal.valueOf(System.currentTimeMillis());
                isMove = false;
                // A new touch stops the snap still running from the last release.
                if (mAnimationTimer != null)
                    mAnimationTimer.cancel();
                break;
            case MotionEvent.ACTION_MOVE:
                // 手指移动时候的坐标活得x,y坐标差值
                final float xMove = event.getRawX() - xDownInScreen;
                final float yMove = event.getRawY() - yDownInScreen;
                // Each move adds only the change since the previous event, because the stored
                // finger position is reset right after.
                mParams.x += xMove;
                mParams.y += yMove;
                // 记录手指移动后到达的位置
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY();

                if (mParams.x < 0) {
                    mParams.x = 0;
                }

                if (mParams.x > (mWidth - getWidth())) {
                    mParams.x = mWidth - getWidth();
                }

                if (mParams.y < 0) {
                    mParams.y = 0;
                }

                // The bottom limit leaves twice the view height free: with mHeight 1920 and a
                // height of 100, y stops at 1720.
                if (mParams.y > (mHeight - getHeight() * 2)) {
                    mParams.y = mHeight - getHeight() * 2;
                }

                try {
                    windowManager.updateViewLayout(this, mParams);
                } catch (Exception e) {
                    Log.d("更新悬浮窗位置", e.toString());
                }

                // Only the latest move event decides this, so a slow drag whose steps never exceed
                // 10 px still counts as a tap on release.
                isMove = Math.abs(xMove) > 10 || Math.abs(yMove) > 10;
                break;
            case MotionEvent.ACTION_UP:

                BigDecimal mEndClickTime = BigDecimal.valueOf(System.currentTimeMillis());
                // The elapsed milliseconds since ACTION_DOWN; a press released within 100 ms with
                // no large last move toggles the panel.
                float clickSubtract = Math.abs(mEndClickTime.subtract(mStartClickTime).floatValue());
                if (!isMove && clickSubtract < 100) {
                    llDialog.setVisibility(isShow ? GONE : VISIBLE);
                    isShow = isShow ? false : true;
                }
                // Any earlier snap is stopped first, so only one timer moves the window.
                if (mAnimationTimer != null)
                    mAnimationTimer.cancel();
                if (mAnimationTask != null) {
                    mAnimationTask.cancel();
                }
                mAnimationTimer = new Timer();
                mAnimationTask = new AnimationTimerTask();
                // The task runs immediately and then every 16 ms until it reaches its edge.
                mAnimationTimer.schedule(mAnimationTask, 0, mAnimationPeriodTime);
                break;
        }
        return true;
    }

    /**
     * The same object is changed in place and passed back to updateViewLayout on every move.
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }



    private BigDecimal mStartClickTime;

    // 松手后将悬浮窗贴到最近的屏幕左右边缘
    class AnimationTimerTask extends TimerTask {
        /**
         * These are filled in on the view's thread by the post in the constructor.
         */
        int mDestX;
        int mStepX;
        // The timer made just before this task, so that the task stops its own timer.
        Timer mTimer = mAnimationTimer;

        public AnimationTimerTask() {
            super();

            post(new Runnable() {
                @Override
                public void run() {

                    // The nearer side is chosen by the screen centre. The step is a tenth of the
                    // distance to mDestX, or all of it when that is under 10: with mWidth 1080, a
                    // width of 100 and x 700, the step is 28; with x 5, it is -5.
                    if (mParams.x > mWidth / 2) {
                        mDestX = mWidth - getWidth();
                    } else {
                        mDestX = 0;
                    }
                    mStepX = (mDestX - mParams.x) / 10;
                    if (mStepX == 0)
                        mStepX = mDestX - mParams.x;
                }
            });

        }

        @Override
        public void run() {
            // The last step lands exactly on the target: with mDestX 980, x 952 and a step of 28,
            // x becomes 980 instead of overshooting.
            if (Math.abs(mDestX - mParams.x) <= Math.abs(mStepX))
                mParams.x = mDestX;
            else
                mParams.x += mStepX;
            try {
                // run executes on the Timer's thread, so the window update is handed to mHandler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (windowManager != null) {
                            windowManager.updateViewLayout(FloatingView.this,
                                    mParams);
                        }
                    }
                });
            } catch (Exception e) {
            }
            // Once at the edge, the task cancels both itself and the timer that was current when
            // it was created.
            if (mParams.x == mDestX) {
                cancel();
                mTimer.cancel();
            }
        }
    }

    public FloatingViewListener mListener;

    /**
     * Returns this so that the call can be chained after construction.
     */
    public FloatingView setFloatingViewListenre(FloatingViewListener mListener) {
        this.mListener = mListener;
        return this;
    }

    public interface FloatingViewListener {
        void onClickOne();

    }

}
