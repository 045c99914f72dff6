package velverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SdkServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;

/**
 * The start: plays the app that embeds the SDK and the Android host around it, against the
 * server stand-in, and prints what the server received and what the SDK showed.
 * Run with: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		SdkServer server = SdkServer.start();
		try {
			server.addCampaign("{\"_id\":\"welcome\",\"t\":\"IN-APP\",\"tid\":\"full\",\"aud\":{\"where\":[{\"home\":{\"true\":true}}]},"
					+ "\"data\":{\"nh\":\"Welcome home\",\"nd\":\"Today's offers\",\"aurl\":\"https://a.cdn.example/offers\",\"at\":\"See offers\"}}");
			server.addCampaign("{\"_id\":\"news\",\"t\":\"PUSH\",\"data\":{\"nh\":\"News\",\"nd\":\"Something new for you\",\"ni\":\"/news.png\",\"eurl\":\"https://a.cdn.example/news\"}}");
			server.putFile("/news.png", Files.readAllBytes(Paths.get("src/main/res/drawable/starhover.png")));

			// The host: Robolectric made ContextApplication from the manifest; Play services are installed.
			Application app = RuntimeEnvironment.getApplication();
			PackageInfo playServices = new PackageInfo();
			playServices.packageName = "com.google.android.gms";
			shadowOf(app.getPackageManager()).installPackage(playServices);

			// The app starts the SDK; the host creates the service it asked for.
			SdkConfig config = new SdkConfig();
			config.setAnalyticsTrackingAllowedState(true);
			config.setRuleEngineEventStateAllowed(true);
			Api.startContext(app, config);
			Intent service = shadowOf(app).getNextStartedService();
			Robolectric.buildService(Api.class, service).create().startCommand(0, 1);
			waitFor(app, server, "/i/gcm/update", "/i/campaigns");

			Api.getInstance().dispatchEvent("rulemgr_context_change_event", "example", "{\"location\":\"home\"}");
			waitFor(app, server);

			System.out.println("== the server received:");
			for (SdkServer.Request request : server.requests()) {
				System.out.println(request);
			}
			System.out.println("== the SDK showed:");
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(notifications).getAllNotifications()) {
				Intent tap = shadowOf(n.contentIntent).getSavedIntent();
				System.out.println("notification: rule " + tap.getStringExtra("RuleId") + ", layout "
						+ app.getResources().getResourceEntryName(n.contentView.getLayoutId()) + ", tap " + tap.getExtras());
			}
			for (Intent screen; (screen = shadowOf(app).getNextStartedActivity()) != null;) {
				System.out.println("screen: " + screen.getComponent().getShortClassName() + " " + screen.getExtras());
			}
		} finally {
			server.stop();
		}
	}

	/** Lets the SDK's background work run, until the server got each of the paths (20 s at most). */
	private static void waitFor(Application app, SdkServer server, String... paths) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(200);
			shadowOf(app.getMainLooper()).idle();
			boolean all = true;
			for (String path : paths) {
				all &= !server.requests(path).isEmpty();
			}
			if (all && i >= 10) {
				return;
			}
		}
	}
}
