/*
 * Turns touch gestures on a GL video view into camera changes on the shared renderer and notifies
 * Flutter of each press. One-finger drags rotate mAngleX and mAngleY, and two-finger pinches
 * change zoom. A quick double tap resets zoom in DT_ORIGINAL, and a short single tap toggles an
 * overlay panel. Three java.util.Timer loops also write the renderer angles from their own
 * threads: auto rotation, a decaying fling after a fast swipe, and an upward mAngleY drift for
 * gType 1. Each starter cancels the loops it competes with, runnables posted on lift later stop
 * them or restart rotation, and releaseLib cancels everything before releasing the renderer.
 */
package com.vs98.PlaySDK;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import io.flutter.plugin.common.MethodChannel;

import java.util.Timer;
import java.util.TimerTask;

public class GL2JNIViewGesture extends GL2JNIView {

    private static final String TAG = "Lyx.";
    /**
     * Rises by one on each extra finger and falls on each lift, so it is really the finger count;
     * a three-finger touch gives 3, which is why the pinch branch tests mode >= 2.
     */
    private int mode = 0; // 当前模式,0无，1单指操作,2多指操作

    public void setScaleChanged(ScaleChanged scaleChanged) {
        this.scaleChanged = scaleChanged;
    }

    /**
     * Called on every ACTION_DOWN, before any zoom changes, not just when the scale actually
     * changes.
     */
    public ScaleChanged scaleChanged;

    public interface ScaleChanged{
        public void onScaleChanged();
    }
    private View uiFloatPanel;// 覆盖在视频上的view
    private Runnable actionRunnable;// 抬起后延时恢复自动转动
    private Runnable horiRunnable;// 定时停止抬手后的滑动
    private Runnable ballinRunnable;// 定时停止惯性动画

    private VelocityTracker vTracker;// 检测移动速度
    private long click_down;// 按下时时间戳 用于过滤手抖
    private long firstClick; // 记录第一次按下的时间
    private float p1, p2;// 双击时控制放大缩小的两点位置
    private long lastClick;
    private int count;// 点击次数
    float lastX, lastY;

    /**
     * Pinch spread in view pixels at the last applied zoom step; zoom only runs once the spread
     * has moved more than 1.5 px from it.
     */
    float oldDist = 0; // 上次缩放时两点之间距离

    private Timer autoCount;// 自动滚动
    private Timer countDownTimer;// 抬手后倒计时

    private Timer inertiaTimer;// 惯性效果

    /**
     * Set by any pinch move and cleared only on ACTION_UP, so after a pinch the remaining finger
     * cannot start a drag until every finger has lifted.
     */
    public boolean is_scale_mode = false;

    /**
     * Stays null when built through the AttributeSet constructor, which is why ACTION_DOWN checks
     * it before notifying Flutter.
     */
    public MethodChannel methodChannel ;

    public GL2JNIViewGesture(Context context, MethodChannel methodChannel) {
        super(context);
        this.methodChannel = methodChannel;
        init();
    }

    public GL2JNIViewGesture(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public void setView(View v){
        this.uiFloatPanel = v;
    }

    public void removeView(View v){
        if (v.equals(uiFloatPanel)) {
            uiFloatPanel = null;
        }
    }

    public void init(){
        // Auto rotation starts as soon as the view is built; its timer task skips every tick while
        // renderer is null.
        startAutoCount();
    }

    /**
     * Square-rooted divisor for fling steps; ACTION_UP resets it to 2 and each countdown tick adds
     * 1, so the steps shrink over time.
     */
    private float mDelta= 2f;
    @Override
    public boolean onTouchEvent(MotionEvent event){
        Log.d(TAG, "onTouchEvent:  event = " + event.getAction());
        // Masking off the pointer index bits lets ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // for any finger, not only the second.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                /*触摸屏幕时刻，通知Flutter端.
                 * */
                if (methodChannel != null) {
                    methodChannel.invokeMethod("viewTouchEvent", "true");
                }

                if (scaleChanged!=null){
                    scaleChanged.onScaleChanged();
                }
                /*
                   Double click is only for DT_ORIGINAL
                   记录首次点击的时间，
                 */
                if (firstClick != 0 && System.currentTimeMillis() - firstClick > 200) {
                    count = 0;
                }
                count++;
                if (count == 1) {
                    firstClick = System.currentTimeMillis();
                    p1 = event.getRawX();
                } else if (count == 2) {
                    if(renderer == null){
                        return true;
                    }

                    p2 = event.getRawX();
                    lastClick = System.currentTimeMillis();
                    // Zoom is reset only when all of these hold: both presses are under 200 ms
                    // apart, gType is DT_ORIGINAL, zoom is not already minZoom, and the raw X values differ
                    // by less than 3 px.
                    if (lastClick - firstClick < 200
                            && renderer.getgType() == Renderer.DT_ORIGINAL
                            && renderer.zoom != renderer.minZoom && Math.abs(p1-p2)<3) {
                        renderer.zoom = renderer.minZoom;
                        isResetScal = true;
                    }
                }

                // A new touch halts any fling still running from the previous swipe.
                stopTask(countDownTimer);
                click_down = System.currentTimeMillis();

                // One tracker is reused across presses and recycled on ACTION_UP, so a fresh one
                // is obtained only when none is held.
                if (vTracker == null) {
                    vTracker = VelocityTracker.obtain();
                } else {
                    vTracker.clear();
                }

                vTracker.addMovement(event);

                mode = 1;
                lastX = event.getRawX();
                lastY = event.getRawY();

                break;

            case MotionEvent.ACTION_MOVE:
                vTracker.addMovement(event);
                // Units of 1000 make getXVelocity report pixels per second, the scale the 1000
                // fling threshold on ACTION_UP is measured in.
                vTracker.computeCurrentVelocity(1000);

                if(mode >= 2){
                    float newDist = caluDist(event);
                    is_scale_mode = true;
                    Log.e("缩放判断的距离：",  "" + Math.abs(newDist - oldDist));
                    // Changes of 1.5 px or less are ignored and oldDist is kept, so slow spreading
                    // builds up until it crosses the threshold instead of being lost.
                    if(Math.abs(newDist - oldDist) > 1.5f){
                        zoom(newDist,  oldDist);
                        oldDist = newDist;
                    }
                }else if(!is_scale_mode){

                    if(renderer == null){
                        return true;
                    }
                    // lastX and lastY are overwritten at the end of every event, so dx and dy are
                    // the movement since the previous event, not since the press.
                    float dx = event.getRawX() - lastX;
                    float dy = event.getRawY() - lastY;
                    Log.i(TAG, "平板移动X:"+dx+"Y:"+dy);

                    if(renderer.getgType() == Renderer.DT_ORIGINAL){
                        // On DT_ORIGINAL, half of the finger movement goes straight into both angles,
                        // with no clamping, and the rest of the drag handling is skipped.
                        renderer.mAngleX += dx/2f;
                        renderer.mAngleY += dy/2f;
                        Log.i(TAG, "平板移动 Renderer.DT_ORIGINAL X:"+renderer.mAngleX+"Y:"+ renderer.mAngleY );
                        break;
                    }

                    // For gType 0 and 2 the vertical delta is flipped, so dragging down 20 px
                    // raises mAngleY by 1; in other types it lowers it by 1.
                    float y = dy;
                    if(renderer.getgType() == 0 || renderer.getgType() == 2){// 全景、高视角
                        y *= (-1f);
                    }

                    float x;

                    // Horizontal drags turn half a unit per pixel, and gType 6 twelve times less:
                    // a 24 px drag adds 12, or 1 in gType 6.
                    if(renderer.getgType() == 6){
                        x = renderer.mAngleX+dx*0.5f/6;
                    }else{
                        x = renderer.mAngleX+dx*0.5f;
                    }

                    // Limits apply only when max exceeds min; equal or inverted limits leave the
                    // angle unbounded.
                    if (renderer.maxAngleX > renderer.minAngleX) {
                        if (x > renderer.maxAngleX) {
                            x = renderer.maxAngleX;
                        } else if (x < renderer.minAngleX) {
                            x = renderer.minAngleX;
                        }
                    }
                    renderer.mAngleX = x;

                    float yV = renderer.mAngleY-y*0.5f/10;
                    if (renderer.maxAngleY > renderer.minAngleY) {
                        if (yV > renderer.maxAngleY) {
                            yV = renderer.maxAngleY;
                        } else if (yV < renderer.minAngleY) {
                            yV = renderer.minAngleY;
                        }
                    }
                    renderer.mAngleY = yV;

                }
                Log.i(TAG, "mAngleyValue: " + renderer.mAngleY);

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mode++;
                // Records the pinch start distance that zoom() compares against; each zoom step
                // then moves it to the spread it zoomed to.
                oldDist = caluDist(event);
                break;

            case MotionEvent.ACTION_UP:

                if(renderer == null){
                    return true;
                }
                // Lifting the last finger ends the gesture, so pinch state is cleared here and the
                // tracker's last velocity then picks between a fling and a tap.
                is_scale_mode = false;
                // Auto rotation pauses on lift and the posted runnable restarts it after 8 s; any
                // earlier pending restart is removed first so only the latest lift counts.
                stopTask(autoCount);
                if (actionRunnable != null) {
                    removeCallbacks(actionRunnable);
                    actionRunnable = null;
                }

                actionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startAutoCount();
                    }
                };

                postDelayed(actionRunnable, 8000);

                if (vTracker != null) {
                    // Swipes faster than 1000 px/s start a fling at a fixed speed of 10 in the
                    // swipe's direction, a third of that for gType 6; mDelta is reset here because
                    // startCountDown does not reset it.
                    if (Math.abs(vTracker.getXVelocity()) > 1000) {
                        mDelta = 2f;
                        renderer.mXSpeed = vTracker.getXVelocity() < 0 ? -10 : 10;
                        Log.i(TAG, "vTracker.getXVelocity(): " + renderer.mXSpeed);
                        if (renderer.getgType() == 6) {
                            renderer.mXSpeed /= 3;
                        }
                        startCountDown();
                    } else if (System.currentTimeMillis() - click_down < 100f && mode == 1) {
                        if (uiFloatPanel != null) {
                            if (uiFloatPanel.getVisibility() == View.GONE) {
                                uiFloatPanel.setVisibility(View.VISIBLE);
                            } else if (uiFloatPanel.getVisibility() == View.VISIBLE) {
                                uiFloatPanel.setVisibility(View.GONE);
                            }
                        }
                    }

                    vTracker.recycle();
                    vTracker = null;
                }

                // Only gType 1 gets the upward mAngleY drift after lifting.
                if(renderer.getgType() == 1){
                    startInertia();
                }

                mode = 0;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                mode--;
                break;
            default:
                break;
        }

        // Raw coordinates are truncated to whole pixels before being kept, so fractional movement
        // is dropped from the next delta.
        lastX = (int) event.getRawX();
        lastY= (int) event.getRawY();
        Log.d("YUV移动", "lastX:"+lastX+"lastY:"+lastY);
        return true;
    }

    /**
     * Distance in view pixels between pointers 0 and 1, so the event must hold at least two
     * pointers; it is only called on multi-finger events.
     */
    public float caluDist(MotionEvent event){
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Maps a change in pinch spread to a zoom change and clamps the result to the range from
     * minZoom to maxZoom; the oldDist parameter hides the field of the same name.
     */
    public void zoom(float newDist, float oldDist){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float w = dm.widthPixels;
        float h = dm.heightPixels;

        float zoomValue = renderer.zoom;
        if(renderer.getgType() == Renderer.DT_ORIGINAL){

            // In DT_ORIGINAL, 2000 px of spread change moves zoom by 1, so a 100 px spread adds
            // 0.05.
            zoomValue += (newDist - oldDist) / 2000;
        }else{
            // Elsewhere the change is scaled to the zoom range over the screen diagonal: spreading
            // by a quarter of a 1080 by 1920 screen's 2203 px diagonal, about 551 px, adds a
            // sixteenth of the range.
            zoomValue += (newDist - oldDist) * (renderer.maxZoom - renderer.minZoom) / Math.sqrt(w * w + h * h) / 4;
        }
        if(zoomValue > renderer.maxZoom){
            zoomValue = renderer.maxZoom;
        }else if(zoomValue < renderer.minZoom){
            zoomValue = renderer.minZoom;
        }

        renderer.zoom = zoomValue;
    }

    /**
     * Removes the three posted runnables and cancels all three timers before releasing the
     * renderer, so none of them stays queued to touch it later.
     */
    public void releaseLib(){
        if(actionRunnable != null){
            removeCallbacks(actionRunnable);
            actionRunnable = null;
        }

        if(horiRunnable != null){
            removeCallbacks(horiRunnable);
            horiRunnable = null;
        }

        if(ballinRunnable != null){
            removeCallbacks(ballinRunnable);
            ballinRunnable = null;
        }

        stopTask(inertiaTimer, autoCount, countDownTimer);
        renderer.releaseLib();
    }

    /**
     * A cancelled Timer cannot be scheduled again, so every starter creates a new one; cancelling
     * one twice has no effect and null entries are skipped.
     */
    private void stopTask(Timer... timers){
        for(Timer timer : timers){
            if(timer != null){
                timer.cancel();
            }
        }
    }

    private void startAutoCount() {// 前台主动自动转动 此处速度可调 调整 Timer间隔时间
        // Fling and drift are cancelled first so auto rotation does not run alongside them.
        stopTask(countDownTimer, autoCount, inertiaTimer);
        autoCount = new Timer();
        autoCount.schedule(new TimerTask() {
            @Override
            public void run() {
                if(renderer == null){
                    return;
                }

                if(renderer.getgType() == Renderer.DT_ORIGINAL){
                    return;
                }

                // In gType 6 rotation waits until renderer.isAnimalEnd is true.
                if(renderer.getgType() == 6 && !renderer.isAnimalEnd){
                    return;
                }

                // Runs every 10 ms on the timer thread: with mXSpeed 10 each tick adds 0.1, or 10
                // per second.
                float value = renderer.mAngleX + renderer.mXSpeed / 100f;
                if (renderer.maxAngleX > renderer.minAngleX) {
                    if (value > renderer.maxAngleX) {
                        value = renderer.maxAngleX;
                        // At a limit gType 6 reverses mXSpeed so the view sweeps back and forth;
                        // other types just stay at the limit.
                        if(renderer.getgType() == 6){
                            renderer.mXSpeed *= -1;
                        }
                    } else if (value < renderer.minAngleX) {
                        value = renderer.minAngleX;
                        if(renderer.getgType() == 6){
                            renderer.mXSpeed *= -1;
                        }
                    }
                }

                renderer.mAngleX = value;
            }
        }, 0, 10);
    }

    private void startCountDown(){
        // countDownTimer itself is not cancelled here because every lift follows a press, and
        // ACTION_DOWN already cancelled it.
        stopTask(autoCount, inertiaTimer);
        countDownTimer = new Timer();
        countDownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(renderer == null){
                    return;
                }

                if(renderer.getgType() == Renderer.DT_ORIGINAL){
                    return;
                }

                // Each 25 ms tick moves by mXSpeed over the square root of mDelta: with speed 10
                // the steps are about 7.07, 5.77, 5 and so on, shrinking as mDelta grows.
                float value = renderer.mAngleX + renderer.mXSpeed / (float) Math.sqrt(mDelta);
                if (renderer.maxAngleX > renderer.minAngleX) {
                    if (value > renderer.maxAngleX) {
                        value = renderer.maxAngleX;
                    } else if (value < renderer.minAngleX) {
                        value = renderer.minAngleX;
                    }
                }
                renderer.mAngleX = value;
                mDelta++;
            }
        }, 0, 25);

        if(horiRunnable != null){
            removeCallbacks(horiRunnable);
            horiRunnable = null;
        }

        // The fling is cut off after 3 s, about 120 ticks, since its step shrinks but never
        // reaches zero.
        horiRunnable = new Runnable() {
            @Override
            public void run() {
                stopTask(countDownTimer);
            }
        };

        postDelayed(horiRunnable, 3000);
    }

    private void startInertia(){
        stopTask(inertiaTimer);
        inertiaTimer = null;
        if(inertiaTimer == null){
            inertiaTimer = new Timer();
            inertiaTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(renderer == null){
                        return;
                    }

                    if(renderer.getgType() == Renderer.DT_ORIGINAL){
                        return;
                    }

                    // Adds 0.1/√2, about 0.0707, per 1 ms tick while mAngleY is below 15, then the
                    // task cancels its own timer; from 0 that takes 213 steps, and ballinRunnable
                    // stops it after 3 s in any case.
                    float value = renderer.mAngleY;
                    if(renderer.mAngleY < 15){
                        value += 0.1f / (float) Math.sqrt(2);
                        renderer.mAngleY = value;
                    }else{
                        stopTask(inertiaTimer);
                    }

                }
            }, 0, 1);

            if(ballinRunnable != null){
                removeCallbacks(ballinRunnable);
                ballinRunnable = null;
            }

            ballinRunnable = new Runnable() {
                @Override
                public void run() {
                    stopTask(inertiaTimer);
                }
            };

            postDelayed(ballinRunnable, 3000);
        }
    }
}
