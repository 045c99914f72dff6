package velverix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.SdkServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;
import velverix.context.rules.EventDatabase;
import velverix.context.rules.EventRecord;
import velverix.context.rules.TableType;
import velverix.context.utility.FileUtils;
import velverix.ruleengine.pushmanager.GcmRegistrar;

/**
 * Runs each test on a new Robolectric application with the SDK's static state cleared (the
 * sandbox keeps classes, and so their statics, from one test to the next) and the server
 * stand-in started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	protected Application app;
	protected SdkServer server;
	private boolean started;

	@Before
	public void setUpSdk() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(Api.class, "instance", null);
		ReflectionHelpers.setStaticField(Api.class, "appContext", null);
		ReflectionHelpers.setStaticField(Api.class, "deviceId", "");
		ReflectionHelpers.setStaticField(Api.class, "androidId", "");
		ReflectionHelpers.setStaticField(Api.class, "limitedTracking", false);
		Api.isLimitedTrackingFound = false;
		ReflectionHelpers.setStaticField(GcmRegistrar.class, "instance", null);
		EventDatabase old = ReflectionHelpers.getStaticField(EventDatabase.class, "instance");
		if (old != null) {
			old.close();
		}
		ReflectionHelpers.setStaticField(EventDatabase.class, "instance", null);
		GcmRegistrar.errorSent = false;
		GcmRegistrar.gcmReady = false;
		FileUtils.reset();
		server = SdkServer.start();
	}

	@After
	public void tearDownSdk() throws Exception {
		// A start fetches the rules up to 2 s later; that fetch ends here, not in the next test.
		if (started) {
			waitUntil(() -> !server.requests("/i/campaigns").isEmpty());
			settle();
		}
		server.stop();
	}

	protected void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Starts the SDK as an app does and creates its service as the host does. */
	protected Api startSdk(boolean analytics, boolean rules) {
		SdkConfig config = new SdkConfig();
		config.setAnalyticsTrackingAllowedState(analytics);
		config.setRuleEngineEventStateAllowed(rules);
		Api.startContext(app, config);
		started = true;
		Intent service = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(Api.class, service).create().startCommand(0, 1).get();
	}

	/** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(app.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(100);
		}
		assertTrue("timed out waiting", condition.call());
	}

	/** Lets already started background work finish. */
	protected void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(app.getMainLooper()).idle();
		}
	}

	/** The campaign responses (clicks, deletes, ratings) the server received, in order. */
	protected List<JSONObject> responses() throws Exception {
		List<JSONObject> bodies = new ArrayList<JSONObject>();
		for (SdkServer.Request r : server.requests("/i/campaigns/response")) {
			bodies.add(new JSONObject(r.body));
		}
		return bodies;
	}

	protected EventDatabase db() {
		return EventDatabase.getInstance(app);
	}

	protected void storeRecord(TableType table, String type, String data, long timestamp) {
		EventRecord record = new EventRecord();
		record.setTable(table);
		record.setEventType(type);
		record.setData(data);
		record.setTimestamp(timestamp);
		db().addRecord(record);
	}
}
