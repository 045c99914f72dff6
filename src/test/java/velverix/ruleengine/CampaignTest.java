package velverix.ruleengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.SdkTestBase;
import velverix.activitysdk.Api;
import velverix.context.counthandler.CountHandler;
import velverix.context.rules.ActivityRule;
import velverix.context.rules.TableType;
import velverix.context.utility.CampaignDisplay;
import velverix.context.utility.CommonPrefs;
import velverix.context.utility.UIEeventsHandler;
import velverix.sdk.R;

public class CampaignTest extends SdkTestBase {

	/** The campaign screens started since the last call: campaign id to layout name. */
	private Map<String, String> screens() {
		// Keyed by campaign id, so two screens for one campaign would show as a single entry;
		// draining the queue means each call sees only activities started since the previous call.
		Map<String, String> shown = new HashMap<String, String>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			// The intent carries the layout as a resource id under "resid"; it is turned back into
			// its entry name, for example "sdkinappfullview", so the asserts can compare names.
			shown.put(i.getStringExtra("cmpid"), app.getResources().getResourceEntryName(i.getIntExtra("resid", 0)));
		}
		return shown;
	}

	private UIEeventsHandler open(String layout, String id, String data) {
		// showCampaign only queues the start; the queued intent is then built into a real activity
		// and taken through setup, so its views are bound before the test reads them.
		CampaignDisplay.showCampaign(app, layout, id, data);
		return Robolectric.buildActivity(UIEeventsHandler.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private String text(UIEeventsHandler screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void contextChangeShowsTheMatchingRules() throws Exception {
		server.addCampaign("{\"_id\":\"full1\",\"t\":\"IN-APP\",\"tid\":\"full\",\"aud\":{\"where\":[{\"home\":{\"true\":true}}]},\"data\":{\"nh\":\"A\"}}");
		server.addCampaign("{\"_id\":\"mini1\",\"t\":\"IN-APP\",\"tid\":\"mini\",\"data\":{\"nd\":\"B\"}}");
		server.addCampaign("{\"_id\":\"rate1\",\"t\":\"RATING\",\"fre\":{\"show\":\"1\"},\"data\":{\"q\":\"Like it?\"}}");
		server.addCampaign("{\"_id\":\"push1\",\"t\":\"PUSH\",\"data\":{\"nh\":\"N\",\"eurl\":\"x\"}}");
		server.addCampaign("{\"_id\":\"old\",\"t\":\"IN-APP\",\"sd\":1000,\"ed\":2000}");
		server.addCampaign("{\"_id\":\"office\",\"t\":\"IN-APP\",\"aud\":{\"where\":[{\"office\":{\"true\":true}}]}}");
		server.addCampaign("{\"_id\":\"male\",\"t\":\"IN-APP\",\"aud\":{\"who\":[{\"g\":{\"eq\":\"M\"}}]}}");
		server.addCampaign("{\"_id\":\"ios\",\"t\":\"IN-APP\",\"aud\":{\"who\":[{\"p\":{\"eq\":\"iOS\"}}]}}");
		startSdk(false, true);
		// The rule fetch runs in the background after the start, so the test waits until all eight
		// campaigns are stored as rules before dispatching.
		waitUntil(() -> db().getRecords(TableType.EAppRuleTbl, 0, "").size() == 8);

		Api.getInstance().dispatchEvent("rulemgr_context_change_event", "test", "{\"location\":\"home\",\"gender\":\"male\"}");
		// Of the eight campaigns, "full1" matches the home location, "male" matches the gender
		// (and, with no tid, gets the full layout), "mini1" and "rate1" have no audience.
		// "office", "ios" and the "old" date range do not match.
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("full1", "sdkinappfullview");
		expected.put("male", "sdkinappfullview");
		expected.put("mini1", "sdkinappminiview");
		expected.put("rate1", "sdkratingview");
		assertEquals(expected, screens());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The PUSH campaign appears as a notification, not a screen, and it is posted
		// asynchronously, hence the wait.
		waitUntil(() -> shadowOf(notifications).size() == 1);

		// The rating may be shown once only.
		Api.getInstance().dispatchEvent("RULEMGR_CONTEXT_CHANGE_EVENT", "test", "{}");
		// The upper-case event name still triggers the rules, so every screen but the rating is
		// shown again.
		expected.remove("rate1");
		assertEquals(expected, screens());

		// With the rule engine stopped, a context change starts no screens.
		Api.getInstance().getRuleEngine().stop();
		Api.getInstance().dispatchEvent("rulemgr_context_change_event", "test", "{}");
		assertTrue(screens().isEmpty());
	}

	@Test
	public void fullScreenBindsOpensAndReports() throws Exception {
		UIEeventsHandler screen = open("sdkinappfullview", "c1",
				"{\"nh\":\"Title\",\"nd\":\"Sub\",\"aurl\":\"shop.example/deal\",\"at\":\"Buy\"}");
		// The full layout binds "nh", "nd" and "at" to the title, subtitle and action button.
		assertEquals("Title", text(screen, R.id.headerTitle));
		assertEquals("Sub", text(screen, R.id.headerSubTitle));
		assertEquals("Buy", text(screen, R.id.actionButton));

		screen.findViewById(R.id.actionButton).performClick();
		assertEquals("http://shop.example/deal", shadowOf(app).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.cancelButton).performClick();
		assertTrue(screen.isFinishing());
		waitUntil(() -> responses().size() == 2);
		// The action click is reported as type 300 with the campaign id in "ids", and the cancel
		// as type 400; the reports are sent in the background, hence the wait.
		assertEquals(300, responses().get(0).getInt("type"));
		assertEquals("c1", responses().get(0).getJSONArray("ids").getString(0));
		assertEquals(400, responses().get(1).getInt("type"));
	}

	@Test
	public void miniScreenBindsOpensAndReports() throws Exception {
		UIEeventsHandler screen = open("sdkinappminiview", "c2", "{\"nd\":\"Mini\",\"aurl\":\"https://shop.example/m\"}");
		// The mini layout shows "nd" as its title; tapping the info area opens the URL, tapping
		// the root dismisses.
		assertEquals("Mini", text(screen, R.id.headerTitle));

		screen.findViewById(R.id.infolayout).performClick();
		assertEquals("https://shop.example/m", shadowOf(app).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.rootlayout).performClick();
		assertTrue(screen.isFinishing());
		waitUntil(() -> responses().size() == 2);
		assertEquals(300, responses().get(0).getInt("type"));
		assertEquals(400, responses().get(1).getInt("type"));
	}

	private int starWidth(UIEeventsHandler screen, int id) {
		// Tells the campaign's downloaded star image from the bundled one by the width of the
		// button's background bitmap.
		return ((BitmapDrawable) screen.findViewById(id).getBackground()).getBitmap().getWidth();
	}

	@Test
	public void ratingScreenReportsTheChosenStar() throws Exception {
		// Star images of the campaign's own (32 wide) take the place of the bundled ones (48 wide).
		server.putFile("/star.png", Files.readAllBytes(Paths.get("src/main/res/drawable/cancel.png")));
		UIEeventsHandler screen = open("sdkratingview", "c3", "{\"q\":\"Rate us\",\"di\":\"/star.png\",\"ai\":\"/star.png\"}");
		assertEquals("Rate us", text(screen, R.id.headerTitle));
		// "di" and "ai" each download the image once; settle lets the downloaded bitmaps be
		// applied before the stars are clicked.
		waitUntil(() -> server.requests("/star.png").size() == 2);
		settle();

		screen.findViewById(R.id.button3).performClick();
		assertEquals("its ok", text(screen, R.id.headerRateTxt));
		assertEquals(32, starWidth(screen, R.id.button3));
		// Choosing the third star also changes the first, so every star up to the chosen one shows
		// the active image.
		assertEquals(32, starWidth(screen, R.id.button1));
		screen.findViewById(R.id.button5).performClick();
		assertEquals("loved it", text(screen, R.id.headerRateTxt));
		screen.findViewById(R.id.actionButton).performClick();
		assertTrue(screen.isFinishing());
		waitUntil(() -> responses().size() == 1);
		// Only the last choice is sent: one response of type 1000 with the rating as the string
		// "5".
		assertEquals(1000, responses().get(0).getInt("type"));
		assertEquals("5", responses().get(0).getString("rating"));
	}

	@Test
	public void votingShowsTheRatingScreenUntilVoted() throws Exception {
		// Voting works with analytics and rules both off.
		startSdk(false, false);
		Api.getInstance().dispatchEvent("votingmgr_start_voting", "s", "{\"_id\":\"v1\",\"q\":\"Rate us\"}");
		assertEquals("sdkratingview", screens().get("v1"));

		Api.getInstance().dispatchEvent("votingmgr_already_voted", "s", "{\"_id\":\"v1\"}");
		Api.getInstance().dispatchEvent("votingmgr_start_voting", "s", "{\"_id\":\"v1\",\"q\":\"Rate us\"}");
		// Once "v1" is marked as voted it is not shown again, while another id still is.
		assertTrue(screens().isEmpty());
		Api.getInstance().dispatchEvent("votingmgr_start_voting", "s", "{\"_id\":\"v2\",\"q\":\"Rate us\"}");
		assertEquals("sdkratingview", screens().get("v2"));
	}

	@Test
	public void usageCountsLimitTheRules() throws Exception {
		CountHandler counter = new CountHandler(app);
		counter.start();
		// A second start on the same handler adds nothing; a new handler counts again, so today's
		// count is 2.
		counter.start();
		new CountHandler(app).start();
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		JSONObject counts = new JSONObject(CommonPrefs.loadString("usageCounts", app));
		// Today's key is local midnight in milliseconds, as a string.
		assertEquals(2, counts.getInt("" + midnight.getTimeInMillis()));

		String lessThanTwo = "{\"fre\":{\"rangeStatus\":\"lt\",\"rangeValue\":\"2\",\"pastDays\":\"1\"}}";
		String moreThanOne = "{\"fre\":{\"rangeStatus\":\"gt\",\"rangeValue\":\"1\",\"pastDays\":\"1\"}}";
		// With 2 uses in the past day, "lt 2" fails and "gt 1" holds.
		assertFalse(new ActivityRule(lessThanTwo).canShow("PUSH", app, 0, counts));
		assertTrue(new ActivityRule(moreThanOne).canShow("PUSH", app, 0, counts));
	}
}
