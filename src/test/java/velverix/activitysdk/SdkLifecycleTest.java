/*
 * Drives the SDK through start, restart with both flags off, stop, boot, crash, activity resume,
 * custom variables and device identity. Each test checks prefs, the database and the analytics
 * requests the server received. sessions narrows those requests to the ones carrying a given
 * session flag.
 */
package velverix.activitysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.net.URLDecoder;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.SdkServer;
import velverix.SdkTestBase;
import velverix.analytics.DeviceInfo;
import velverix.context.rules.EventRecord;
import velverix.context.rules.TableType;
import velverix.context.utility.CommonPrefs;
import velverix.ruleengine.pushmanager.GcmRegistrar;

public class SdkLifecycleTest extends SdkTestBase {

	/**
	 * Keeps only the analytics requests whose query sets the flag to exactly "1".
	 */
	private List<SdkServer.Request> sessions(String flag) {
		List<SdkServer.Request> found = server.requests("/i/analytics");
		found.removeIf(r -> !"1".equals(r.query.get(flag)));
		return found;
	}

	@Test
	public void startSavesConfigAndStartsTheAllowedModules() throws Exception {
		// This is checked before startSdk, so the crash handler is already installed without a
		// start.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);

		Api api = startSdk(true, true);
		assertTrue(Api.getSdkConfigInfo(app).getAnalyticsTrackingStateAllowed());
		// A start records "self" as both the referrer and the installer variables.
		assertEquals("self", ContextSdk.getCustomVariable("_ref", app));
		assertEquals("self", ContextSdk.getCustomVariable("_installer", app));
		assertTrue(CommonPrefs.loadBoolean("isDevRunActive", app));
		assertTrue(CommonPrefs.loadBoolean("isRulesActive", app));
		assertFalse(Api.isApiServiceStopped);
		assertNotNull(api.getSessionTracker());
		assertNotNull(api.getCountHandler());
		waitUntil(() -> sessions("begin_session").size() == 1);

		// A start with both flags off stops the rule engine, ends the session and begins none.
		SdkConfig off = new SdkConfig();
		// A fresh SdkConfig has both flags off. The live service then gets the resulting start
		// command directly, with start id 2.
		Api.startContext(app, off);
		api.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		assertFalse(CommonPrefs.loadBoolean("isRulesActive", app));
		waitUntil(() -> sessions("end_session").size() == 1);
		// The restart ended the session but began no second one.
		assertEquals(1, sessions("begin_session").size());
	}

	@Test
	public void stopReleasesTheModulesAndEndsTheSession() throws Exception {
		Api api = startSdk(true, true);
		waitUntil(() -> sessions("begin_session").size() == 1);

		Api.stopContext();
		assertFalse(CommonPrefs.loadBoolean("isDevRunActive", app));
		assertFalse(CommonPrefs.loadBoolean("isRulesActive", app));
		// The service ended itself through stopSelf.
		assertTrue(shadowOf(api).isStoppedBySelf());
		assertTrue(Api.isApiServiceStopped);
		waitUntil(() -> sessions("end_session").size() == 1);

		// With no live service a stop builds a plain instance on the kept context to release.
		Api.stopContext();
		// The second stop works in the background, so settle lets it finish before the flags are
		// read.
		settle();
		assertFalse(CommonPrefs.loadBoolean("isRulesActive", app));
		assertFalse(CommonPrefs.loadBoolean("isDevRunActive", app));
	}

	@Test
	public void bootRestartsAStartedSdkButNotAStoppedOne() throws Exception {
		startSdk(false, true);
		// Idling the looper delivers the boot broadcast. The receiver must then start the service
		// again with the stored config.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(app.getMainLooper()).idle();
		assertNotNull(shadowOf(app).getNextStartedService());
		assertTrue(Api.getSdkConfigInfo(app).getRuleEngineEventAllowedState());

		Api.stopContext();
		// Drains every queued service start, so the null check below sees only what the second
		// boot starts.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(app.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void crashIsStoredAndSentWithTheNextSession() throws Exception {
		// System.exit is turned into a SecurityException so the crash handler's exit does not end
		// the test run. checkPermission allows everything else, including the later reset to null.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException("boom"));
			fail("the handler ends the process");
		} catch (SecurityException e) {
			// The handler exits with status 1 after storing the crash.
			assertEquals("exit 1", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The crash is kept as one "_app_crash" event whose "stack" holds the exception text.
		List<EventRecord> crashes = db().getRecords(TableType.EAppEventTbl, 0, "_app_crash");
		assertEquals(1, crashes.size());
		assertTrue(new JSONObject(crashes.get(0).getData()).getString("stack").contains("IllegalStateException: boom"));

		// Analytics is on and rules are off. The stored crash must travel in the events of the
		// first begin_session.
		startSdk(true, false);
		waitUntil(() -> sessions("begin_session").size() == 1);
		assertTrue(sessions("begin_session").get(0).query.get("events").contains("_app_crash"));
	}

	@Test
	public void resumedActivityIsTagged() throws Exception {
		// setup runs the activity through create, start and resume. That produces exactly one
		// "_activity" event named after the class.
		Robolectric.buildActivity(Activity.class).setup();
		List<EventRecord> events = db().getRecords(TableType.EAppEventTbl, 0, "_activity");
		assertEquals(1, events.size());
		assertEquals("android.app.Activity", new JSONObject(events.get(0).getData()).getString("name"));
	}

	@Test
	public void customVariablesReachTheMetricsAndTheContext() throws Exception {
		ContextSdk.setCustomVariable("plan", "gold", app);
		ContextSdk.setCustomVariable("_ref", "campaign", app);
		assertEquals("gold", ContextSdk.getCustomVariable("plan", app));

		// The metrics come URL-encoded, so they are decoded before parsing.
		JSONObject metrics = new JSONObject(URLDecoder.decode(DeviceInfo.buildAnalyticsJson(app), "UTF-8"));
		// An ordinary name gets the "_custom_" prefix, while a name starting with "_" keeps its
		// name. So "plan" becomes "_custom_plan", but "_ref" stays "_ref".
		assertEquals("gold", metrics.getString("_custom_plan"));
		assertEquals("campaign", metrics.getString("_ref"));

		HashMap variables = new ContextSdk(app).getCurrentContext().getVariablesData();
		assertEquals("gold", variables.get("_custom_plan"));
		assertEquals("campaign", variables.get("_ref"));
		assertFalse(variables.containsKey("plan"));
	}

	@Test
	public void deviceIdAndroidIdAndLimitedTracking() throws Exception {
		// The id is empty until a background step creates it, stores it in prefs and marks
		// registration ready.
		assertEquals("", Api.getDeviceId(app));
		waitUntil(() -> Api.getDeviceId(app).length() > 0);
		String id = Api.getDeviceId(app);
		assertEquals(id, CommonPrefs.loadString("sdkDeviceId", app));
		assertTrue(GcmRegistrar.gcmReady);

		// A new process reads it back from prefs, which also lets registration go on.
		ReflectionHelpers.setStaticField(Api.class, "deviceId", "");
		GcmRegistrar.gcmReady = false;
		assertEquals(id, Api.getDeviceId(app));
		assertTrue(GcmRegistrar.gcmReady);

		// The Android id comes straight from Settings.Secure.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", Api.getAndroidId(app));

		Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
		// The first call still answers false and starts the lookup. Once isLimitedTrackingFound is
		// set, the stored setting of 1 is reported.
		assertFalse(Api.getIsLimitedTracking(app));
		waitUntil(() -> Api.isLimitedTrackingFound);
		assertTrue(Api.getIsLimitedTracking(app));
	}
}
