package com.vivo.push.restructure;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Stand-in for the push SDK's service state. g() gives the service's feature switches, a setting:
 * the system property stubs.push.switches holds the mask of those that are on (all on unless
 * set). f() tells whether the app's notifications are enabled.
 */
public final class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private final Switches switches = new Switches();
    private final NotifySettings notifySettings = new NotifySettings();

    public static a_2 a() {
        return INSTANCE;
    }

    public Switches g() {
        return switches;
    }

    public NotifySettings f() {
        return notifySettings;
    }

    public static final class Switches {
        /** Whether every bit of flag is on. */
        public boolean a(int flag) {
            long mask = Long.decode(System.getProperty("stubs.push.switches", "0xFFFFFFFF"));
            return (mask & flag) == flag;
        }
    }

    public static final class NotifySettings {
        /** Whether the app's notifications are already enabled. */
        public boolean b(Activity activity) {
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm != null && nm.areNotificationsEnabled();
        }
    }
}
