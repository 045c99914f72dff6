/*
 * Holds the values ContextSdk.getCurrentContext read at one moment. Every field is final and set
 * only by the package-private constructor, so code outside the package can read a snapshot but not
 * build one. The getters hand back the same JSON and map objects, so a caller that changes them
 * changes the snapshot.
 */
package velverix.activitysdk;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.model.PlaceType;

/**
 * A snapshot of what the rules are matched against, built by ContextSdk.getCurrentContext.
 */
public class ContextData {

	private final PlaceType locationType;
	private final String eventData;
	private final String genderSType;
	private final JSONObject deviceMetricsData;
	private final JSONArray userInterestData;
	/**
	 * Custom-variable keys arrive renamed, e.g. color becomes _custom_color, while a key that
	 * starts with "_" keeps its name.
	 */
	private final HashMap variablesData;

	ContextData(PlaceType locationType, String eventData, String genderSType, JSONObject deviceMetricsData,
			JSONArray userInterestData, HashMap variablesData) {
		this.locationType = locationType;
		this.eventData = eventData;
		this.genderSType = genderSType;
		this.deviceMetricsData = deviceMetricsData;
		this.userInterestData = userInterestData;
		this.variablesData = variablesData;
	}

	public PlaceType getLocationType() {
		return locationType;
	}

	public String getEventData() {
		return eventData;
	}

	public String getGenderSType() {
		return genderSType;
	}

	public JSONObject getDeviceMetricsData() {
		return deviceMetricsData;
	}

	public JSONArray getUserInterestData() {
		return userInterestData;
	}

	public HashMap getVariablesData() {
		return variablesData;
	}
}
