// Stand-in for the in-house utility library's RuntimePermissions (com.utility): the overlay
// ("draw over other apps") permission check.
package com.utility;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class RuntimePermissions {

    /** Below API 23 the permission is granted at install time. */
    public static boolean checkOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }
}
