/*
 * Thin static wrappers over the AndroidX compat permission calls. check returns the granted or
 * denied constant. request starts the system prompt, whose answer arrives in the activity's
 * onRequestPermissionsResult with requestCode, and shouldShowRationale reports whether to explain
 * first.
 */
package support;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class Permissions {

    private Permissions() {
    }

    public static int check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static void request(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
