/*
 * Records package install and removal broadcasts as timestamped rows in EventDatabase, and checks
 * stored feedback campaigns when startContext runs. checkFeedbackCampaign picks the first campaign
 * whose start-to-end window contains the current time and opens a feedback form URL built from
 * manifest meta-data, the app version and the device id. Failing that, it picks an upcoming
 * campaign and sets a wake-up alarm at its start time that broadcasts to DataBackupReceiver.
 */
package velverix.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.rules.EventDatabase;
import velverix.context.rules.EventRecord;
import velverix.context.rules.TableType;
import velverix.context.counthandler.DataBackupReceiver;
import velverix.context.utility.FileUtils;

public class FeedbackReceiver extends BroadcastReceiver {

	Context context;
	int attempts = 0;

	@Override
	public void onReceive(Context context, Intent intentLocal) {
		// The package name is the data URI's scheme-specific part, e.g. package:com.foo gives
		// com.foo; it stays empty if the intent carries no data.
		this.context = context;
		String packageName = "";
		try {
			packageName = intentLocal.getData().getEncodedSchemeSpecificPart();
		} catch (Exception e) {

		}

		if (intentLocal.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			if (intentLocal != null) {
				EventDatabase db = EventDatabase.getInstance(this.context);

				EventRecord record = new EventRecord();
				record.setPackageName(packageName);
				record.setEventType("install");
				// Stored in seconds, unlike the millisecond times that checkFeedbackCampaign
				// compares.
				record.setTimestamp(System.currentTimeMillis() / 1000);
				db.addRecord(record);
			}
		} else if (intentLocal.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
			if (intentLocal != null) {
				EventDatabase db = EventDatabase.getInstance(this.context);

				EventRecord record = new EventRecord();
				record.setPackageName(packageName);
				record.setEventType("remove");
				record.setTimestamp(System.currentTimeMillis() / 1000);
				db.addRecord(record);
			}
		}
	}

	/**
	 * The sd and ed values are compared with System.currentTimeMillis, so they must be in
	 * milliseconds; a record whose data fails to parse or lacks either key is skipped. With no
	 * records, nothing happens.
	 */
	public static void checkFeedbackCampaign(Context context) {

		EventDatabase db = EventDatabase.getInstance(context);

		long ts = System.currentTimeMillis();

		List<EventRecord> records = db.getRecords(TableType.EAppFeedbackCmpTbl, 0, "");
		if (records != null && records.size() > 0) {
			// Sorted first so that, among several matching campaigns, the one EventTimeComparator
			// puts first wins.
			Collections.sort(records, new EventTimeComparator());

			boolean isActiveCampaignExists = false;
			JSONObject matchedCmp = null;
			for (EventRecord record : records) {
				try {
					JSONObject cmpPattern = new JSONObject(record.getData());
					long startTs = cmpPattern.getLong("sd");
					long endTs = cmpPattern.getLong("ed");

					if (ts <= endTs && ts >= startTs) {
						isActiveCampaignExists = true;
						matchedCmp = cmpPattern;
						break;
					}
				} catch (Exception e) {
				}
			}

			long cmpStartTs = 0;
			boolean isUpcomingCampaignExists = false;
			if (!isActiveCampaignExists) {
				for (EventRecord record : records) {
					try {
						JSONObject cmpPattern = new JSONObject(record.getData());
						long startTs = cmpPattern.getLong("sd");
						cmpStartTs = startTs;
						long endTs = cmpPattern.getLong("ed");

						// An upcoming campaign starts at or after now and does not end before it
						// starts; cmpStartTs is overwritten for each parsed record, so after the
						// break it holds the matched campaign's start.
						if (startTs >= ts && endTs >= startTs) {
							isUpcomingCampaignExists = true;
							matchedCmp = cmpPattern;
							break;
						}
					} catch (Exception e) {
					}
				}
			}

			if (isActiveCampaignExists && matchedCmp != null) {
				// open campaign url
				String appId = "";
				String apiKey = "";
				String appKey = "";
				// A missing meta-data bundle throws NullPointerException at the first lookup,
				// which leaves all three keys empty.
				try {
					Bundle b = context.getPackageManager()
							.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
					appKey = b.getString("com.velverix.analytics.appkey");
					apiKey = b.getString("com.velverix.analytics.apikey");
					appId = b.getString("com.velverix.analytics.appid");
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				String version = "";
				int versionCode = 0;
				try {
					version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
					versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				} catch (Exception e) {
				}

				String tid = "";
				try {
					tid = matchedCmp.getString("tid");
				} catch (JSONException e) {
				}

				String cid = "";
				try {
					cid = matchedCmp.getString("_id");
				} catch (JSONException e) {
				}

				String did = Api.getDeviceId(context);

				// Each parameter is preceded by an ampersand, so the query starts with ?&.
				StringBuilder sb = new StringBuilder();
				sb.append("https://feedback.example/feedbackform");
				sb.append("?");
				sb.append("&app_id=" + appId);
				sb.append("&api_key=" + apiKey);
				sb.append("&app_key=" + appKey);
				sb.append("&tid=" + tid);
				sb.append("&did=" + did);
				sb.append("&cid=" + cid);
				sb.append("&v_code=" + versionCode);
				sb.append("&v_name=" + version);
				FileUtils.openUrl(context, sb.toString());
			} else if (isUpcomingCampaignExists && matchedCmp != null) {
				// schedule alarm at the campaign's wall-clock start time
				FileUtils.reset();
				Intent intent = new Intent(context, DataBackupReceiver.class);
				intent.setAction(Intent.ACTION_BOOT_COMPLETED);
				// Request code 0 and no flags make every call here resolve to the same
				// PendingIntent, so setting the alarm again replaces the earlier one instead of
				// adding another.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP takes wall-clock milliseconds and wakes the device, matching the
				// millisecond sd value.
				alarmManager.set(AlarmManager.RTC_WAKEUP, cmpStartTs, alarmIntent);
			} else {
				FileUtils.reset();
			}
		} else {
			return;
		}
	}
}
