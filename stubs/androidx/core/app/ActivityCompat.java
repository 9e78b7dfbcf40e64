package androidx.core.app;

import android.app.Activity;

/**
 * Replacement for androidx.core's ActivityCompat (served only by Google's repository): the calls
 * hand on to the platform's own Activity methods.
 */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
