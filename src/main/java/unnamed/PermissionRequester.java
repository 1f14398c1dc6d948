/*
 * Static pass-throughs for the permission calls. A check goes to the context and answers
 * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. A request and the rationale query go to
 * the activity, so callers use one place for these platform calls.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Runtime permission checks and requests, answered through the activity's
 * onRequestPermissionsResult.
 */
public final class PermissionRequester {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
