package androidx.core.content;

import android.content.Context;

/**
 * Replacement for androidx.core's ContextCompat (served only by Google's repository): hands on to
 * the platform's own Context call.
 */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
