/*
 * Starts a NotificationBuilderTask for a title and payload, and resolves resources by name for the
 * other classes. Each show call stores the caller's context in a field that the task reads as
 * owner.context, so the context must be set before the task starts. The static notificationId
 * counter is shared with the builder, which uses and increments it for every notification posted.
 */
package velverix.context.utility;

import android.content.Context;
import android.content.pm.PackageManager;

/*
 NotificationHelper is core component for send Push Notification on client side.

 */
public class NotificationHelper {

    int stateFlag = 1;
    /**
     * Overwritten on every show call. The task started by that call reads it on its worker thread.
     */
    Context context = null;
    /**
     * Static, so it is shared by every helper instance in the process. It starts at 10342 and goes
     * up by one per posted notification.
     */
    static int notificationId = 10342;

    /**
     * The title, payload text and rule id go to a new task. A non-empty title replaces the
     * payload's header text.
     */
    public void showNotification(Context context, String title, String text, String ruleid, int flag) {
        int iconId = 0;
        this.context = context;
        String pkgname = this.context.getApplicationInfo().packageName;
        try {
            iconId = this.context.getResources().
                    getIdentifier("appicon", "drawable", pkgname);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (iconId <= 0) {
            try {
                iconId = this.context.getPackageManager()
                        .getApplicationInfo(pkgname,
                                PackageManager.GET_META_DATA).icon;
            } catch (Exception e) {
                e.printStackTrace();
                iconId = android.R.drawable.alert_light_frame;
            }
        }

        // execute() returns at once. The notification is built and posted later, off the main
        // thread.
        new NotificationBuilderTask(this, title, text, ruleid).execute();

    }

    /**
     * Passes an empty title, so the header comes only from the payload's "header" or "nh" key.
     */
    public void showSimpleNotification(Context context, String ruleid, String payload) {
        int iconId = 0;
        this.context = context;
        String pkgname = this.context.getApplicationInfo().packageName;
        try {
            iconId = this.context.getResources().
                    getIdentifier("appicon", "drawable", pkgname);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (iconId <= 0) {
            try {
                iconId = this.context.getPackageManager()
                        .getApplicationInfo(pkgname,
                                PackageManager.GET_META_DATA).icon;
            } catch (Exception e) {
                e.printStackTrace();
                iconId = android.R.drawable.alert_light_frame;
            }
        }

        new NotificationBuilderTask(this, "", payload, ruleid).execute();

    }


    /**
     * Looks up the named resource in the app's own package. Resources.getIdentifier returns 0 when
     * no such resource exists, and any exception also yields 0.
     */
    public static int getResourceId(Context applicationContext, String type, String resourceName) {

        int resId = 0;
        try {
            resId = applicationContext.getResources().getIdentifier(resourceName, type, applicationContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resId;
    }
}
