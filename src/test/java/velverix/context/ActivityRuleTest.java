/*
 * Checks ActivityRule directly against contexts built from the same prefs RuleEvaluator writes.
 * The tests cover location, event and audience conditions, device targeting, day and hour
 * schedules, custom time slots, show limits, the active window and usage ranges. Time-dependent
 * cases either derive their inputs from the current clock or move the default time zone so local
 * time is fixed.
 */
package velverix.context;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

import velverix.SdkTestBase;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.context.rules.ActivityRule;
import velverix.context.utility.CommonPrefs;

public class ActivityRuleTest extends SdkTestBase {

	/** The context as RuleEvaluator builds it after a change with these profile fields. */
	private ContextData context(String location, String events, String gender, String interests) {
		// These are the profile prefs that evaluateRules saves, so getCurrentContext reads them
		// back.
		CommonPrefs.saveString("location", location, app);
		CommonPrefs.saveString("events", events, app);
		CommonPrefs.saveString("gender", gender, app);
		CommonPrefs.saveString("interest", interests, app);
		return new ContextSdk(app).getCurrentContext();
	}

	private static ActivityRule rule(String group, String condition) {
		// Wraps one condition in an "aud" group, for example "where" holding
		// {"home":{"true":true}}.
		return new ActivityRule("{\"aud\":{\"" + group + "\":[" + condition + "]}}");
	}

	@Test
	public void locationRules() {
		ContextData home = context("home", "", "", "");
		assertTrue(rule("where", "{\"home\":{\"true\":true}}").matches(home));
		assertFalse(rule("where", "{\"office\":{\"true\":true}}").matches(home));
		assertTrue(rule("where", "{\"office\":{\"false\":true}}").matches(home));
		// eq ignores case, so "HOME" matches the saved "home".
		assertTrue(rule("where", "{\"custom\":{\"eq\":\"HOME\"}}").matches(home));
		assertFalse(rule("where", "{\"custom\":{\"ne\":\"home\"}}").matches(home));
		// exists also matches when the location only contains the key, as "geohome" shows.
		assertTrue(rule("where", "{\"home\":{\"exists\":true}}").matches(context("geohome", "", "", "")));
		assertFalse(rule("where", "{\"home\":{\"true\":true}}").matches(context("moon", "", "", "")));
		// A rule with no conditions matches any context.
		assertTrue(new ActivityRule("{}").matches(home));
	}

	@Test
	public void eventRules() {
		ContextData bought = context("", "purchase_book", "", "");
		// Event names ignore case, and exists accepts an event that starts with the key, as
		// "purchase" within "purchase_book" shows.
		assertTrue(rule("what", "{\"PURCHASE_BOOK\":{\"true\":1}}").matches(bought));
		assertTrue(rule("what", "{\"purchase\":{\"exists\":1}}").matches(bought));
		assertFalse(rule("what", "{\"purchase\":{\"ne\":1}}").matches(bought));
		assertFalse(rule("what", "{\"login\":{\"true\":1}}").matches(bought));
		// false succeeds when the event is absent.
		assertTrue(rule("what", "{\"login\":{\"false\":1}}").matches(bought));
	}

	@Test
	public void audienceRules() {
		ContextSdk.setCustomVariable("plan", "gold", app);
		ContextData male = context("", "", "male", "[\"golf\",\"chess\"]");
		assertTrue(rule("who", "{\"g\":{\"eq\":\"M\"}}").matches(male));
		assertFalse(rule("who", "{\"g\":{\"eq\":\"M\"}}").matches(context("", "", "female", "")));
		// "A" matches when no gender is saved.
		assertTrue(rule("who", "{\"g\":{\"eq\":\"A\"}}").matches(context("", "", "", "")));
		assertTrue(rule("who", "{\"interests\":{\"eq\":\"golf\"}}").matches(male));
		assertFalse(rule("who", "{\"interests\":{\"eq\":\"tennis\"}}").matches(male));
		// A custom variable is compared through a nested eq object.
		assertTrue(rule("who", "{\"plan\":{\"eq\":{\"eq\":\"gold\"}}}").matches(male));
		assertFalse(rule("who", "{\"plan\":{\"ne\":\"gold\"}}").matches(male));
		assertTrue(rule("who", "{\"atrisk\":{\"eq\":\"true\"}}").matches(male));
		assertTrue(rule("who", "{\"d\":{\"regex\":\"robolectric\"}}").matches(male));
		assertFalse(rule("who", "{\"d\":{\"not\":\"robolectric\"}}").matches(male));

		// Targeting reads device attributes only.
		assertEquals(0, rule("who", "{\"p\":{\"eq\":\"Android\"}}").getTargetingResult(male));
		assertEquals(-1, rule("who", "{\"p\":{\"eq\":\"iOS\"}}").getTargetingResult(male));
		assertEquals(-2, rule("who", "{\"g\":{\"eq\":\"M\"}}").getTargetingResult(male));
		assertEquals(0, new ActivityRule("{}").getTargetingResult(male));
	}

	@Test
	public void scheduleAndTimeSlots() {
		ContextData none = context("", "", "", "");
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so "days" uses 0 to 6. The %7 below turns
		// Saturday's 6+1 into 0.
		int today = now.get(Calendar.DAY_OF_WEEK) - 1;
		int hour = now.get(Calendar.HOUR_OF_DAY);
		assertTrue(new ActivityRule("{\"days\":[" + today + "],\"allday\":true}").matches(none));
		assertFalse(new ActivityRule("{\"days\":[" + (today + 1) % 7 + "],\"allday\":true}").matches(none));
		// Equal start and end hours match during that hour, so the end hour counts as included.
		assertTrue(new ActivityRule("{\"allweek\":true,\"time\":{\"start\":" + hour + ",\"end\":" + hour + "}}").matches(none));
		assertFalse(new ActivityRule("{\"allweek\":true,\"time\":{\"start\":" + (hour + 1) + ",\"end\":23}}").matches(none));
		assertFalse(new ActivityRule("{}").hasScheduleRule());

		// A custom slot in the other half of the day never matches; one around now does. PM moves
		// a slot by 12 hours.
		String always = "\"allweek\":true,\"allday\":true,\"aud\":{\"when\":[{\"custom\":{\"eq\":\"";
		// At 15:00, aroundNow is "3-4 PM" and otherHalf is "1-2 AM".
		String otherHalf = hour < 12 ? "1-2 PM" : "1-2 AM";
		String aroundNow = hour < 12 ? hour + "-" + (hour + 1) + " AM" : (hour - 12) + "-" + (hour - 11) + " PM";
		assertFalse(new ActivityRule("{" + always + otherHalf + "\"}}]}}").matches(none));
		assertTrue(new ActivityRule("{" + always + aroundNow + "\"}}]}}").matches(none));
	}

	@Test
	public void schedulesWithoutDaysAndSlotsOnTheHour() {
		ContextData none = context("", "", "", "");
		TimeZone zone = TimeZone.getDefault();
		try {
			clockAt(12, 30);
			assertTrue(new ActivityRule("{\"allday\":true}").matches(none));
			assertTrue(new ActivityRule("{\"time\":{\"start\":12,\"end\":12}}").matches(none));
			assertFalse(new ActivityRule("{\"time\":{\"start\":13,\"end\":23}}").matches(none));
			// At 12:30, the slot "12-1 PM" matches, so 12 PM is read as noon.
			assertTrue(new ActivityRule("{\"allday\":true,\"aud\":{\"when\":[{\"custom\":{\"eq\":\"12-1 PM\"}}]}}").matches(none));

			clockAt(12, 0);
			// At exactly 12:00, "noon" holds and "morning" does not.
			assertTrue(new ActivityRule("{\"allday\":true,\"aud\":{\"when\":[{\"noon\":{\"true\":true}}]}}").matches(none));
			assertTrue(new ActivityRule("{\"allday\":true,\"aud\":{\"when\":[{\"morning\":{\"false\":true}}]}}").matches(none));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** Sets the default time zone so that the local time is now hour:minute. */
	private static void clockAt(int hour, int minute) {
		// timeInMillis modulo a day is the UTC time of day, so the offset shifts it to
		// hour:minute. For 12:30 at 05:00 UTC, that is 45,000,000 − 18,000,000 = +27,000,000 ms.
		long offset = (hour * 60 + minute) * 60000L - Calendar.getInstance().getTimeInMillis() % 86400000L;
		// The shift lands in [-12 h, +12 h); adding 36 h first keeps the modulo positive. For
		// example, at 00:00 UTC a raw +12.5 h becomes (45,000,000 + 129,600,000) % 86,400,000 −
		// 43,200,000 = −41,400,000 ms, or −11.5 h. That gives the same local clock time one day
		// earlier.
		offset = (offset + 129600000L) % 86400000L - 43200000L;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}

	@Test
	public void showLimitsAndExpiry() {
		long now = System.currentTimeMillis();
		ActivityRule twice = new ActivityRule("{\"fre\":{\"show\":\"2\"}}");
		// With "show" set to "2", a shown count of 1 still passes and 2 does not. "always" removes
		// the limit.
		assertTrue(twice.canShow("PUSH", app, 1, null));
		assertFalse(twice.canShow("PUSH", app, 2, null));
		assertTrue(new ActivityRule("{\"fre\":{\"show\":\"always\"}}").canShow("PUSH", app, 100, null));

		ActivityRule running = new ActivityRule("{\"sd\":" + (now - 1000) + ",\"ed\":" + (now + 60000) + "}");
		assertFalse(running.isExpired());
		assertTrue(running.canShow("IN-APP", app, 0, null));
		// In-app items wait while another app is in the foreground.
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.example.other", "Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
		assertFalse(running.canShow("IN-APP", app, 0, null));
		assertTrue(running.canShow("PUSH", app, 0, null));
		ActivityRule ended = new ActivityRule("{\"sd\":1000,\"ed\":2000}");
		assertTrue(ended.isExpired());
		assertFalse(ended.canShow("PUSH", app, 0, null));
		ActivityRule upcoming = new ActivityRule("{\"sd\":" + (now + 60000) + ",\"ed\":" + (now + 120000) + "}");
		// A window that has not started yet also counts as expired.
		assertTrue(upcoming.isExpired());
		assertFalse(upcoming.canShow("PUSH", app, 0, null));
		// Without "sd", the window is not applied, even with an "ed" long past.
		assertFalse(new ActivityRule("{\"ed\":2000}").isExpired());
	}

	@Test
	public void usageRanges() throws Exception {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		JSONObject counts = new JSONObject();
		// Keys are each day's local midnight in milliseconds. Today holds 2, three days ago 5, and
		// ten days ago 50, for 57 in all.
		counts.put("" + day.getTimeInMillis(), 2);
		day.add(Calendar.DATE, -3);
		counts.put("" + day.getTimeInMillis(), 5);
		day.add(Calendar.DATE, -7);
		counts.put("" + day.getTimeInMillis(), 50);

		// One past day covers only today's 2, so 2 < 6 passes. Seven days add the 5, so 7 < 6
		// fails.
		assertTrue(usage("lt", 6, 1).canShow("PUSH", app, 0, counts));
		assertFalse(usage("lt", 6, 7).canShow("PUSH", app, 0, counts));
		// pastDays 0 sums every day: 57 < 60 passes and 57 < 57 fails.
		assertTrue(usage("lt", 60, 0).canShow("PUSH", app, 0, counts));
		assertFalse(usage("lt", 57, 0).canShow("PUSH", app, 0, counts));
		// 2 is not greater than 2.
		assertFalse(usage("gt", 2, 1).canShow("PUSH", app, 0, counts));
		// A rangeValue of 0 lets the rule pass whatever the count.
		assertTrue(usage("lt", 0, 1).canShow("PUSH", app, 0, counts));
	}

	private static ActivityRule usage(String status, int value, int pastDays) {
		return new ActivityRule("{\"fre\":{\"rangeStatus\":\"" + status + "\",\"rangeValue\":\"" + value
				+ "\",\"pastDays\":\"" + pastDays + "\"}}");
	}
}
