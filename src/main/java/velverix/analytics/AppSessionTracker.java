/*
 * Runs analytics sessions as two GET requests to the analytics endpoint, each on its own
 * AsyncTask. startTracking stamps the start time and sends the begin request. stopTracking turns
 * the elapsed time into whole seconds and sends the end request. The begin request reads every
 * stored app event and sends them with the device metrics. It clears the event table only when the
 * server answers with result "Success", so after any other answer the events stay for the next
 * begin.
 */
package velverix.analytics;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.rules.EventDatabase;
import velverix.context.rules.EventRecord;
import velverix.context.rules.TableType;
import velverix.context.utility.CampaignDisplay;
import velverix.http.HttpRequestHandler;

/**
 * Sends an analytics session to the server: the begin carries the metrics and the stored events,
 * which are deleted once the server took them; the end carries the session's duration.
 */
public class AppSessionTracker {

	private final Context context;
	private boolean debugMode = false;
	/**
	 * 0 means no session is open; stopTracking resets it, so a second stop sends nothing.
	 */
	private long sessionStart = 0;

	public AppSessionTracker(Context context) {
		this.context = context;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public void startTracking() {
		sessionStart = System.currentTimeMillis();
		new SessionTask(true, 0).execute();
	}

	/**
	 * Ends the session that startTracking began; without one there is nothing to end.
	 */
	public void stopTracking() {
		if (sessionStart > 0) {
			// The millisecond difference is truncated to whole seconds, e.g. 65,900 ms gives 65.
			long duration = (System.currentTimeMillis() - sessionStart) / 1000;
			sessionStart = 0;
			new SessionTask(false, duration).execute();
		}
	}

	private class SessionTask extends AsyncTask<Void, Void, Void> {
		private final boolean begin;
		private final long duration;

		SessionTask(boolean begin, long duration) {
			this.begin = begin;
			this.duration = duration;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = "https://api.sdk.example/i/analytics?app_key=" + CampaignDisplay.getMetaData(context, "appkey")
					+ "&device_id=" + CampaignDisplay.encode(Api.getDeviceId(context));
			if (!begin) {
				new HttpRequestHandler(context).get(url + "&end_session=1&session_duration=" + duration, true);
				return null;
			}
			EventDatabase db = EventDatabase.getInstance(context);
			// Every stored app event, oldest first.
			List<EventRecord> records = db.getRecords(TableType.EAppEventTbl, 0, "");
			JSONArray events = new JSONArray();
			try {
				for (EventRecord record : records) {
					JSONObject event = new JSONObject();
					event.put("key", record.getEventType());
					event.put("package", record.getPackageName());
					event.put("segmentation", record.getData());
					event.put("timestamp", record.getTimestamp());
					events.put(event);
				}
			} catch (Exception e) {
			}
			url += "&begin_session=1&metrics=" + DeviceInfo.buildAnalyticsJson(context) + "&events="
					+ CampaignDisplay.encode(events.toString());
			String response = new HttpRequestHandler(context).get(url, true);
			try {
				// Nothing is deleted when no events were sent. A missing or non-JSON response
				// throws into the catch, which keeps the events.
				if (records.size() > 0 && new JSONObject(response).getString("result").equalsIgnoreCase("Success")) {
					db.deleteRecords(TableType.EAppEventTbl);
				}
			} catch (Exception e) {
			}
			return null;
		}
	}
}
