package velverix.context.counthandler;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONObject;

import velverix.context.utility.CommonPrefs;

/**
 * Counts the app's uses per day in the "usageCounts" pref: JSON from local midnight in
 * milliseconds to the day's count, which ActivityRule.canShow reads as its past data.
 */
public class CountHandler {

	private final Context context;
	private boolean debug = false;
	private boolean counting = false;

	public CountHandler(Context context) {
		this.context = context;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Adds one use to today's count; a second start in the same run adds none.
	 */
	public void start() {
		if (counting) {
			return;
		}
		counting = true;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		String today = "" + cal.getTimeInMillis();
		try {
			JSONObject counts = new JSONObject();
			String saved = CommonPrefs.loadString("usageCounts", context);
			if (saved.length() > 0) {
				counts = new JSONObject(saved);
			}
			counts.put(today, counts.optInt(today) + 1);
			CommonPrefs.saveString("usageCounts", counts.toString(), context);
		} catch (Exception e) {
		}
	}

	public void stop() {
		counting = false;
	}
}
