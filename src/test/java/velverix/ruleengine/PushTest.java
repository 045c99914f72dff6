package velverix.ruleengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import standin.SdkServer;
import velverix.SdkTestBase;
import velverix.activitysdk.Api;
import velverix.context.rules.EventRecord;
import velverix.context.rules.TableType;
import velverix.context.utility.CommonPrefs;
import velverix.context.utility.NotificationHelper;
import velverix.ruleengine.pushmanager.GcmRegistrar;
import velverix.ruleengine.pushmanager.NotificationActionHandler;
import velverix.ruleengine.pushmanager.PushMessageProcessor;
import velverix.sdk.R;

public class PushTest extends SdkTestBase {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void registrationSendsTheTokenOnceAndSavesIt() throws Exception {
		// Registration needs Play services to be present in the package manager.
		installPlayServices();
		GcmRegistrar registrar = GcmRegistrar.getInstance(app);
		registrar.registerGcm();
		Api.getDeviceId(app);
		waitUntil(() -> !CommonPrefs.loadString("lastGCMRegisterId", app).isEmpty());

		String token = CommonPrefs.loadString("lastGCMRegisterId", app);
		// The server keeps the sent token under the device id, and it matches the token saved in
		// prefs.
		assertEquals(token, server.registration(Api.getDeviceId(app)));
		assertEquals("YOUR_API_KEY", server.requests("/i/gcm/update").get(0).query.get("api_key"));
		// The app's version code is saved with the token; a second registerGcm on the same version
		// sends nothing, so there is still only one update request.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
				CommonPrefs.loadInt("lastGCMAppVersion", app));
		registrar.registerGcm();
		settle();
		assertEquals(1, server.requests("/i/gcm/update").size());
	}

	@Test
	public void missingPlayServicesAreReportedOnceAndNothingRegisters() throws Exception {
		CommonPrefs.saveString("sdkDeviceId", "dev-1", app);
		Api.getDeviceId(app);
		// Without Play services, two registration attempts give one com.velverix.ErrorEvent
		// broadcast and no update request.
		GcmRegistrar.getInstance(app).registerGcm();
		GcmRegistrar.getInstance(app).registerGcm();
		List<Intent> errors = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.velverix.ErrorEvent".equals(i.getAction())) {
				errors.add(i);
			}
		}
		assertEquals(1, errors.size());
		assertEquals("InstallRequired", errors.get(0).getStringExtra("EventVal"));
		settle();
		assertTrue(server.requests("/i/gcm/update").isEmpty());
	}

	@Test
	public void metadataUploadsStopOnceTheServerAnsweredSuccess() throws Exception {
		GcmRegistrar registrar = GcmRegistrar.getInstance(app);
		registrar.uploadAppMetaData();
		registrar.uploadUserMetaData();
		// Each upload sets its pref flag once the server answers success; later calls then send
		// nothing.
		waitUntil(() -> CommonPrefs.loadBoolean("appMetaDataUploaded", app)
				&& CommonPrefs.loadBoolean("userMetaDataUploaded", app));
		SdkServer.Request appMeta = server.requests("/i/apps/updateAppMetaData").get(0);
		// The app metadata goes as JSON in the "args" query value, with the package under "pkg";
		// the device metadata includes the time zone "tz".
		assertEquals(app.getPackageName(), new JSONObject(appMeta.query.get("args")).getString("pkg"));
		assertEquals("YOUR_APP_ID", appMeta.query.get("app_id"));
		assertTrue(new JSONObject(server.requests("/i/apps/updateDeviceMetaData").get(0).query.get("args")).has("tz"));

		registrar.uploadAppMetaData();
		registrar.uploadUserMetaData();
		settle();
		assertEquals(1, server.requests("/i/apps/updateAppMetaData").size());
		assertEquals(1, server.requests("/i/apps/updateDeviceMetaData").size());
	}

	@Test
	public void fetchedCampaignsReplaceTheStoredRulesAndFeedback() throws Exception {
		server.addCampaign("{\"_id\":\"r1\",\"t\":\"IN-APP\",\"sd\":5}");
		server.addCampaign("{\"_id\":\"fb1\",\"t\":\"FEEDBACK\",\"sd\":7}");
		GcmRegistrar.getInstance(app).fetchRulesWhenReady();
		waitUntil(() -> db().getRecords(TableType.EAppRuleTbl, 0, "").size() == 1);
		List<EventRecord> feedback = db().getRecords(TableType.EAppFeedbackCmpTbl, 0, "");
		assertEquals(1, feedback.size());
		// The feedback campaign's "sd" of 7 is stored as the record's timestamp.
		assertEquals(7, feedback.get(0).getTimestamp());
		assertEquals("r1", new JSONObject(db().getRecords(TableType.EAppRuleTbl, 0, "").get(0).getData()).getString("_id"));
		SdkServer.Request fetch = server.requests("/i/campaigns").get(0);
		// fetchRulesWhenReady asks with forced=true and sends device info in "args".
		assertEquals("true", fetch.query.get("forced"));
		assertTrue(new JSONObject(fetch.query.get("args")).has("deviceinfo"));

		server.addCampaign("{\"_id\":\"r2\",\"t\":\"PUSH\"}");
		GcmRegistrar.getInstance(app).fetchRulesWhenReady();
		waitUntil(() -> db().getRecords(TableType.EAppRuleTbl, 0, "").size() == 2);
		// The second fetch replaces the stored rules with the two that are served now, and the
		// feedback table still holds one record rather than two.
		assertEquals(1, db().getRecords(TableType.EAppFeedbackCmpTbl, 0, "").size());
	}

	@Test
	public void pushCommandsRefetchAndDirectPushesNotify() throws Exception {
		PushMessageProcessor processor = new PushMessageProcessor();
		processor.processPushMessage("#campaignupdate", app);
		processor.processPushMessage("#getallrules#update#r7", app);
		processor.processPushMessage("#getallrules#delete#r8", app);
		processor.processPushMessage("#ATRISK#r9", app);
		waitUntil(() -> server.requests("/i/campaigns").size() == 4);
		// "#campaignupdate" sends an empty rule id and action; the "#getallrules" and "#ATRISK"
		// forms send the rule id with "updated", "deleted" or "atrisk". All four go out with
		// forced=false.
		String[][] expected = { { "", "" }, { "r7", "updated" }, { "r8", "deleted" }, { "r9", "atrisk" } };
		for (int i = 0; i < 4; i++) {
			SdkServer.Request fetch = server.requests("/i/campaigns").get(i);
			assertEquals(expected[i][0], fetch.query.get("rule_id"));
			assertEquals(expected[i][1], fetch.query.get("rule_action"));
			assertEquals("false", fetch.query.get("forced"));
		}

		processor.processPushMessage("{\"pushtype\":\"silent\",\"content\":{\"nh\":\"Hi\"}}", app);
		processor.processPushMessage("{\"pushtype\":\"direct\",\"content\":{\"nh\":\"Hi\",\"eurl\":\"x\"}}", app);
		waitUntil(() -> shadowOf(notifications()).size() == 1);
		settle();
		// After settling there is still one notification, so the silent push did not show one
		// late; only the direct push did.
		assertEquals(1, shadowOf(notifications()).size());
	}

	@Test
	public void notificationIsBuiltAndItsTapAndDismissAreReported() throws Exception {
		server.putFile("/n.png", Files.readAllBytes(Paths.get("src/main/res/drawable/starhover.png")));
		new NotificationHelper().showSimpleNotification(app, "r1", "{\"nh\":\"Sale\",\"nd\":\"Half price\",\"ni\":\"/n.png\","
				+ "\"eni\":\"/n.png\",\"end\":\"Today only\",\"eurl\":\"https://shop.example/sale\"}");
		waitUntil(() -> shadowOf(notifications()).size() == 1);
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		// "ni" and "eni" name the same image, which is downloaded once for each view.
		assertEquals(2, server.requests("/n.png").size());
		View content = n.contentView.apply(app, null);
		assertEquals("Sale", ((TextView) content.findViewById(R.id.headerTitle)).getText().toString());
		assertEquals("Half price", ((TextView) content.findViewById(R.id.headerSubTitle)).getText().toString());
		// The collapsed view binds "nh" and "nd" and shows the image; the expanded view binds
		// "end".
		assertEquals(View.VISIBLE, content.findViewById(R.id.headerImg).getVisibility());
		View expanded = n.bigContentView.apply(app, null);
		assertEquals("Today only", ((TextView) expanded.findViewById(R.id.bottomSubTitle)).getText().toString());

		n.contentIntent.send();
		shadowOf(app.getMainLooper()).idle();
		// The tap opens "eurl" and is reported as type 300 for the rule; the dismissal is reported
		// as type 400.
		assertEquals("https://shop.example/sale", shadowOf(app).getNextStartedActivity().getDataString());
		waitUntil(() -> responses().size() == 1);
		assertEquals(300, responses().get(0).getInt("type"));
		assertEquals("r1", responses().get(0).getJSONArray("ids").getString(0));

		n.deleteIntent.send();
		shadowOf(app.getMainLooper()).idle();
		waitUntil(() -> responses().size() == 2);
		assertEquals(400, responses().get(1).getInt("type"));

		// A title that the caller gives replaces the payload's.
		notifications().cancelAll();
		// The title argument replaces the payload's "nh".
		new NotificationHelper().showNotification(app, "Flash sale", "{\"nh\":\"Sale\"}", "r2", 0);
		waitUntil(() -> shadowOf(notifications()).size() == 1);
		content = shadowOf(notifications()).getAllNotifications().get(0).contentView.apply(app, null);
		assertEquals("Flash sale", ((TextView) content.findViewById(R.id.headerTitle)).getText().toString());
	}

	private Intent tap(String redirect, String url) {
		// Builds the com.velverix.NotificationEvent intent that DataBackupReceiver hands to the
		// handler; "RedirectFor" picks where the tap goes.
		return new Intent("com.velverix.NotificationEvent").putExtra("For", "ClickHandle").putExtra("RuleId", "r1")
				.putExtra("RedirectFor", redirect).putExtra("ExtUrl", url);
	}

	private ResolveInfo resolveTo(String name) {
		// Names a component in the app's own package, so the shadow package manager resolves the
		// intent to it.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = app.getPackageName();
		info.activityInfo.name = name;
		return info;
	}

	@Test
	public void tapsRedirectToTheAppAnUrlOrTheMicrosite() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveTo("velverix.sdk.MainActivity"));
		NotificationActionHandler handler = new NotificationActionHandler();

		handler.handleNotificationAction(app, tap("", ""));
		assertEquals("velverix.sdk.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		handler.handleNotificationAction(app, tap("exturl", "shop.example/deal"));
		assertEquals("http://shop.example/deal", shadowOf(app).getNextStartedActivity().getDataString());
		handler.handleNotificationAction(app, tap("expand", ""));
		assertNull(shadowOf(app).getNextStartedActivity());

		// A microsite goes to the app's CampaignEvent receiver, or opens the app without one.
		handler.handleNotificationAction(app, tap("microsite", "\"https://m.example/x\""));
		assertEquals("velverix.sdk.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.velverix.CampaignEvent"),
				resolveTo("velverix.sdk.CampaignReceiver"));
		handler.handleNotificationAction(app, tap("microsite", "\"https://m.example/x\""));
		assertNull(shadowOf(app).getNextStartedActivity());
		Intent site = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.velverix.CampaignEvent", site.getAction());
		// The microsite URL arrives in quotes, which are removed before it is broadcast as
		// "Exturl".
		assertEquals("https://m.example/x", site.getStringExtra("Exturl"));

		// Each of the five taps is reported as a campaign response.
		waitUntil(() -> responses().size() == 5);
	}
}
