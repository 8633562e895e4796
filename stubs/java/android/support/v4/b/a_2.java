// Stand-in for the support library's ContextCompat (android.support.v4.b.a_2): the permission
// check, which support-v4 19.1.0 does not have.
package android.support.v4.b;

import android.content.Context;
import android.os.Process;

public class a_2 {

    /** checkSelfPermission(Context, String): PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED */
    public static int b(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
