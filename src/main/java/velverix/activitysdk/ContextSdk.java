package velverix.activitysdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.analytics.DeviceInfo;
import velverix.context.rules.EventDatabase;
import velverix.context.rules.EventRecord;
import velverix.context.utility.CommonPrefs;
import velverix.model.Gender;
import velverix.model.GenderServer;
import velverix.model.PlaceType;
import velverix.model.ProfileField;

/**
 * The app-facing calls: tagging events, custom variables that go out with the analytics metrics,
 * and the current context the rules are matched against.
 */
public class ContextSdk {

	private final Context context;

	public ContextSdk(Context context) {
		this.context = context;
	}

	/**
	 * Stores the event with its parameters as JSON and a timestamp in seconds; it is sent with the
	 * next analytics session. Uses the context that ContextApplication.initSdk kept.
	 */
	public static void tagEvent(String name, Map<String, String> params) {
		EventRecord record = new EventRecord();
		record.setEventType(name);
		record.setData(new JSONObject(params).toString());
		record.setTimestamp(System.currentTimeMillis() / 1000);
		EventDatabase.getInstance(ContextApplication.appContext).addRecord(record);
	}

	public static void setCustomVariable(String key, String value, Context context) {
		customData(context).edit().putString(key, value).commit();
	}

	public static Object getCustomVariable(String key, Context context) {
		return customData(context).getAll().get(key);
	}

	private static SharedPreferences customData(Context context) {
		return context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the profile that the last context change saved, the device metrics and the custom
	 * variables, which get the key names that DeviceInfo.buildAnalyticsJson gives them.
	 */
	public ContextData getCurrentContext() {
		PlaceType location = PlaceType.NONE;
		String savedLocation = CommonPrefs.loadString(ProfileField.LOCATION.toString(), context);
		for (PlaceType type : PlaceType.values()) {
			if (type.toString().equalsIgnoreCase(savedLocation)) {
				location = type;
			}
		}

		String gender = CommonPrefs.loadString(ProfileField.GENDER.toString(), context);
		String genderCode = GenderServer.GENDERSERVERUNKOWN.toString();
		if (gender.equalsIgnoreCase(Gender.MALE.toString())) {
			genderCode = GenderServer.GENDERSERVERMALE.toString();
		} else if (gender.equalsIgnoreCase(Gender.FEMALE.toString())) {
			genderCode = GenderServer.GENDERSERVERFEMALE.toString();
		}

		JSONArray interests = new JSONArray();
		try {
			interests = new JSONArray(CommonPrefs.loadString(ProfileField.INTEREST.toString(), context));
		} catch (Exception e) {
		}

		HashMap<String, Object> variables = new HashMap<String, Object>();
		for (Map.Entry<String, ?> entry : customData(context).getAll().entrySet()) {
			String key = entry.getKey().startsWith("_") ? entry.getKey() : "_custom_" + entry.getKey();
			variables.put(key, entry.getValue());
		}

		return new ContextData(location, CommonPrefs.loadString(ProfileField.EVENTS.toString(), context), genderCode,
				DeviceInfo.buildTrackingJson(context), interests, variables);
	}
}
