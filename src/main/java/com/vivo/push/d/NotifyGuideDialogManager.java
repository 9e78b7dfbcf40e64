/*
 * Checks whether an Activity can host a notification guide dialog and reports the result only as a
 * state code on an IPushActionListener. Both entry points silently drop a null listener. Each
 * wraps the check in a Runnable passed to g.a().execute and reports either the nonzero code from
 * checkActivityState or 1001. The delayed variant first gates on m.a().a(lastCallTime), reporting
 * 1002 when that is false, and sleeps inside the Runnable before checking.
 */
package com.vivo.push.d;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.vivo.push.IPushActionListener;
import com.vivo.push.m;
import com.vivo.push.restructure.a_2;
import com.vivo.push.util.g;
import com.vivo.push.util.t;

public final class NotifyGuideDialogManager {

    /**
     * The JVM builds the single instance once, when Holder is first initialized by the first
     * getInstance call.
     */
    private static final class Holder {
        private static final NotifyGuideDialogManager INSTANCE = new NotifyGuideDialogManager();
    }

    public static NotifyGuideDialogManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 上次调用带延时弹框方法的时间，用于防止调用过快
     */
    private long lastCallTime = 0;

    private NotifyGuideDialogManager() {
    }

    public final void tryShowGuideDialog(final Activity activity,
            final IPushActionListener pushListener) {

        if (pushListener == null) {
            return;
        }

        g.a().execute(new Runnable() {
            @Override
            public void run() {
                int state = checkActivityState(activity);
                if (state != 0) {
                    pushListener.onStateChanged(state);
                    return;
                }

                pushListener.onStateChanged(1001);

            }
        });

    }

    /**
     * 延时展示引导弹框，调用过快时直接返回
     */
    public final void tryShowGuideDialog(final Activity activity,
            final IPushActionListener pushListener, final long delayTime) {

        if (pushListener == null) {
            return;
        }

        if (!m.a().a(lastCallTime)) {
            t.c("NotifyGuideDialogManage", "tryShowGuideDialog: isCallingTooQuick, return");
            pushListener.onStateChanged(1002);
            return;
        }

        // Recorded only after the gate passes, so a rejected call does not move the stored time.
        // The elapsed-realtime clock is unaffected by wall-clock changes.
        lastCallTime = SystemClock.elapsedRealtime();

        g.a().execute(new Runnable() {
            @Override
            public void run() {
                // An interrupted sleep is swallowed and the check runs at once, so the listener
                // still gets a state.
                try {
                    Thread.sleep(delayTime);
                } catch (InterruptedException e) {
                }
                int state = checkActivityState(activity);
                if (state != 0) {
                    pushListener.onStateChanged(state);
                    return;
                }

                pushListener.onStateChanged(1001);
            }
        });
    }

    // 检查是否可以展示引导弹框，返回0表示可以，否则返回对应错误码
    private static int checkActivityState(Activity activity) {
        // Rules are tried in order and the first failure wins: 8105 for a null, finishing,
        // windowless or not-VISIBLE activity, then 8106, then 8107. A finishing activity gets 8105
        // without either a_2 call being made.
        if (!(activity != null && !activity.isFinishing() && activity.getWindow() != null
                && activity.getWindow().getDecorView() != null
                && activity.getWindow().getDecorView().getVisibility() == View.VISIBLE)) {
            return 8105;
        }
        if (!a_2.a().g().a(16384)) {
            return 8106;
        }
        if (a_2.a().f().b(activity)) {
            return 8107;
        }
        return 0;
    }

}
