// Stand-in for the support library's NotificationManagerCompat (not in support-v4 19.1.0): the
// platform NotificationManager.
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {

    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * Only the platform cancel runs here; the support library also tells side-channel services on
     * API 19 and lower.
     */
    public void cancel(int id) {
        manager.cancel(id);
    }
}
