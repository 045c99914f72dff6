/*
 * Posts one JSON body per task to the campaign response endpoint in the background. The body holds
 * the app id and key from manifest meta-data, the device id, the campaign ids, the action type's
 * value and an optional rating.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.utility.CampaignDisplay;
import velverix.http.HttpRequestHandler;
import velverix.model.CmpType;

/**
 * Reports what the user did with campaigns (clicked, deleted, rated) to the server.
 */
public class BulkResponseTask extends AsyncTask<Void, Void, Void> {

	private final Context context;
	private final ArrayList<String> cmpIds;
	private final CmpType type;
	private final String rating;

	public BulkResponseTask(Context context, ArrayList<String> cmpIds, CmpType type) {
		this(context, cmpIds, type, null);
	}

	public BulkResponseTask(Context context, ArrayList<String> cmpIds, CmpType type, String rating) {
		this.context = context;
		this.cmpIds = cmpIds;
		this.type = type;
		this.rating = rating;
	}

	@Override
	protected Void doInBackground(Void... params) {
		JSONObject body = new JSONObject();
		try {
			body.put("app_id", CampaignDisplay.getMetaData(context, "appid"));
			body.put("app_key", CampaignDisplay.getMetaData(context, "appkey"));
			body.put("device_id", Api.getDeviceId(context));
			// The list becomes a JSON array of strings, e.g. ["welcome","news"].
			body.put("ids", new JSONArray(cmpIds));
			body.put("type", type.getValue());
			// With a null rating, as the three-argument constructor gives, put removes the key, so
			// the body has no "rating" field.
			body.put("rating", rating);
		} catch (Exception e) {
		}
		// A failing put skips the remaining fields, but the partial body is still sent.
		new HttpRequestHandler(context).post("https://api.sdk.example/i/campaigns/response", body.toString(),
				"application/json", true);
		return null;
	}
}
