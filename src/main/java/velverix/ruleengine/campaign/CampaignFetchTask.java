/*
 * Builds a campaign query from manifest metadata, the device id, three intent extras and a device
 * payload, sends it once on a background thread, and rewrites two tables from the reply. The
 * database work starts only after the reply parses as a JSON array. If it does not parse, the
 * constructor throws before the deletes, and the rules stored earlier stay in place.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.analytics.DeviceInfo;
import velverix.context.rules.EventDatabase;
import velverix.context.rules.EventRecord;
import velverix.context.rules.TableType;
import velverix.context.utility.CampaignDisplay;
import velverix.http.HttpRequestHandler;

/**
 * Fetches the app's campaigns and, when the server answers with a JSON array, replaces the stored
 * rules and feedback campaigns with them. The intent's RuleId, RuleAction and Forced extras go
 * along as query values.
 */
public class CampaignFetchTask extends AsyncTask<Void, Void, Void> {

	private final Intent intent;
	private final Context context;

	public CampaignFetchTask(Intent intent, Context context) {
		this.intent = intent;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The manifest metadata values go into the query as read. The device id, the extras and
		// the payload each pass through CampaignDisplay.encode first.
		String url = "https://api.sdk.example/i/campaigns?app_id=" + CampaignDisplay.getMetaData(context, "appid")
				+ "&api_key=" + CampaignDisplay.getMetaData(context, "apikey")
				+ "&app_key=" + CampaignDisplay.getMetaData(context, "appkey")
				+ "&device_id=" + CampaignDisplay.encode(Api.getDeviceId(context))
				+ "&rule_id=" + CampaignDisplay.encode(intent.getStringExtra("RuleId"))
				+ "&rule_action=" + CampaignDisplay.encode(intent.getStringExtra("RuleAction"))
				+ "&forced=" + CampaignDisplay.encode(intent.getStringExtra("Forced"))
				+ "&args=" + CampaignDisplay.encode(DeviceInfo.buildPayload(context, true, true).toString());
		String response = new HttpRequestHandler(context).get(url, true);
		try {
			JSONArray campaigns = new JSONArray(response);
			EventDatabase db = EventDatabase.getInstance(context);
			// Both tables are emptied before any insert, so campaigns the server no longer returns
			// disappear. An empty array therefore leaves both tables empty.
			db.deleteRecords(TableType.EAppRuleTbl);
			db.deleteRecords(TableType.EAppFeedbackCmpTbl);
			for (int i = 0; i < campaigns.length(); i++) {
				JSONObject campaign = campaigns.getJSONObject(i);
				EventRecord record = new EventRecord();
				// optString gives an empty string when "t" is absent, so a campaign without a type
				// goes to the rule table. The match ignores case, so "feedback" and "FEEDBACK"
				// both go to the feedback table.
				boolean feedback = campaign.optString("t").equalsIgnoreCase("FEEDBACK");
				record.setTable(feedback ? TableType.EAppFeedbackCmpTbl : TableType.EAppRuleTbl);
				record.setEventType(campaign.optString("t"));
				record.setData(campaign.toString());
				// "sd" is the campaign's start time, as the feedback tests build it; optLong
				// stores 0 when it is missing.
				record.setTimestamp(campaign.optLong("sd"));
				db.addRecord(record);
			}
		} catch (Exception e) {
		}
		return null;
	}
}
