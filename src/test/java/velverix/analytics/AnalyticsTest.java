/*
 * Covers analytics paths: package broadcasts stored as events, the feedback-campaign check, and
 * session reporting. The feedback check opens an active form once, schedules an alarm for an
 * upcoming one, and resets on an ended one. The session is reported as begin, events and end.
 * Events survive when the server cannot be reached.
 */
package velverix.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.SdkServer;
import velverix.SdkTestBase;
import velverix.activitysdk.ContextSdk;
import velverix.context.rules.EventRecord;
import velverix.context.rules.TableType;
import velverix.context.utility.CommonPrefs;

public class AnalyticsTest extends SdkTestBase {

	@Test
	public void packageBroadcastsAreStoredAsEvents() {
		// Robolectric registers manifest receivers by action alone, so it would not match the
		// "package:" data: the host's delivery is played here.
		new FeedbackReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		new FeedbackReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.old")));

		List<EventRecord> installs = db().getRecords(TableType.EAppEventTbl, 0, "install");
		List<EventRecord> removals = db().getRecords(TableType.EAppEventTbl, 0, "remove");
		assertEquals(1, installs.size());
		assertEquals("com.example.game", installs.get(0).getPackageName());
		assertEquals(1, removals.size());
		assertEquals("com.example.old", removals.get(0).getPackageName());
	}

	/**
	 * "sd" and "ed" are the campaign's start and end in epoch milliseconds, and "tid" names the
	 * form.
	 */
	private String campaign(String id, long start, long end) {
		return "{\"_id\":\"" + id + "\",\"tid\":\"form1\",\"sd\":" + start + ",\"ed\":" + end + "}";
	}

	@Test
	public void feedbackCampaignOpensOnceSchedulesOrResets() {
		// The stored device id becomes the form URL's "did" value.
		CommonPrefs.saveString("sdkDeviceId", "dev-1", app);
		long now = System.currentTimeMillis();
		// This campaign started a second ago and runs ten more minutes, so it is active.
		storeRecord(TableType.EAppFeedbackCmpTbl, "FEEDBACK", campaign("f1", now - 1000, now + 600000), now - 1000);
		FeedbackReceiver.checkFeedbackCampaign(app);
		Intent form = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, form.getAction());
		String url = form.getDataString();
		assertTrue(url, url.startsWith("https://feedback.example/feedbackform?"));
		assertTrue(url, url.contains("&app_id=YOUR_APP_ID") && url.contains("&tid=form1") && url.contains("&cid=f1")
				&& url.contains("&did=dev-1"));
		// The same campaign does not open twice.
		FeedbackReceiver.checkFeedbackCampaign(app);
		assertNull(shadowOf(app).getNextStartedActivity());

		// Only an upcoming campaign: an alarm at its start, delivered to DataBackupReceiver.
		db().deleteRecords(TableType.EAppFeedbackCmpTbl);
		// This campaign starts in an hour. The check opens nothing and sets an alarm for exactly
		// its start time.
		storeRecord(TableType.EAppFeedbackCmpTbl, "FEEDBACK", campaign("f2", now + 3600000, now + 7200000), now);
		FeedbackReceiver.checkFeedbackCampaign(app);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(now + 3600000, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Only an ended campaign: a reset, after which an active form opens again.
		db().deleteRecords(TableType.EAppFeedbackCmpTbl);
		storeRecord(TableType.EAppFeedbackCmpTbl, "FEEDBACK", campaign("f3", now - 7200000, now - 3600000), now);
		FeedbackReceiver.checkFeedbackCampaign(app);
		assertNull(shadowOf(app).getNextStartedActivity());
		// After the reset, f1 counts as unseen again and opens with the same URL as before.
		storeRecord(TableType.EAppFeedbackCmpTbl, "FEEDBACK", campaign("f1", now - 1000, now + 600000), now);
		FeedbackReceiver.checkFeedbackCampaign(app);
		assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void sessionSendsMetricsAndEventsThenItsDuration() throws Exception {
		// The event is stored before tracking starts and goes out with the session's begin
		// request.
		ContextSdk.tagEvent("purchase", Collections.singletonMap("item", "book"));
		AppSessionTracker tracker = new AppSessionTracker(app);
		tracker.startTracking();
		// An empty event table means the server accepted the events and they were removed.
		waitUntil(() -> db().getRecords(TableType.EAppEventTbl, 0, "").isEmpty());

		SdkServer.Request begin = server.requests("/i/analytics").get(0);
		assertEquals("1", begin.query.get("begin_session"));
		assertEquals("YOUR_APP_KEY", begin.query.get("app_key"));
		assertEquals("Android", new JSONObject(begin.query.get("metrics")).getString("_os"));
		// segmentation arrives as a JSON string inside the event, so it is parsed a second time.
		JSONObject event = new JSONArray(begin.query.get("events")).getJSONObject(0);
		assertEquals("purchase", event.getString("key"));
		assertEquals("book", new JSONObject(event.getString("segmentation")).getString("item"));

		tracker.stopTracking();
		waitUntil(() -> server.requests("/i/analytics").size() == 2);
		SdkServer.Request end = server.requests("/i/analytics").get(1);
		assertEquals("1", end.query.get("end_session"));
		assertTrue(Long.parseLong(end.query.get("session_duration")) >= 0);
		// A second stop with no open session sends nothing, so the count stays at 2.
		tracker.stopTracking();
		settle();
		assertEquals(2, server.requests("/i/analytics").size());
	}

	@Test
	public void eventsStayWhenTheServerDidNotTakeThem() throws Exception {
		server.stop();
		try {
			ContextSdk.tagEvent("purchase", Collections.singletonMap("item", "book"));
			new AppSessionTracker(app).startTracking();
			settle();
			assertEquals(1, db().getRecords(TableType.EAppEventTbl, 0, "").size());
		} finally {
			// The server is restarted in finally because tearDownSdk stops it again.
			server = SdkServer.start();
		}
	}
}
