package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.activitysdk.Api;
import velverix.analytics.FeedbackReceiver;
import velverix.context.utility.CommonPrefs;
import velverix.ruleengine.pushmanager.NotificationActionHandler;

/**
 * Restarts a started SDK after a reboot and checks the feedback campaigns, whose alarm arrives as
 * BOOT_COMPLETED too. Notification taps and dismissals arrive as com.velverix.NotificationEvent.
 */
public class DataBackupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Api.handlePhoneRestartState(context);
			if (CommonPrefs.loadBoolean("isDevRunActive", context)) {
				FeedbackReceiver.checkFeedbackCampaign(context);
			}
		} else if ("com.velverix.NotificationEvent".equals(action)) {
			new NotificationActionHandler().handleNotificationAction(context, intent);
		}
	}
}
