/*
 * Routes an incoming push payload. Control strings trigger a campaign rule fetch through
 * CampaignFetchTask, carrying a rule id and action. Anything else is parsed as JSON, and only a
 * "direct" push is shown as a notification.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import velverix.context.utility.NotificationHelper;
import velverix.ruleengine.campaign.CampaignFetchTask;

public class PushMessageProcessor {

    public void processPushMessage(String msg, Context context)
    {
        if (msg== null || msg.isEmpty())
            return;

        boolean updateRules = false;
        String campaignUpdateKey = "#CAMPAIGNUPDATE";
        String atRiskKey = "#ATRISK#";
        String updateKey = "#getallrules#update#";
        String deleteKey = "#getallrules#delete#";
        String ruleID = "";
        String action = "";

        // The "#CAMPAIGNUPDATE" match covers the whole message and ignores case. The prefixes are
        // case-sensitive and tested in order, and the text after a prefix becomes the rule id. For
        // example, "#getallrules#delete#42" gives ruleID "42" with action "deleted".
        if (msg.equalsIgnoreCase(campaignUpdateKey)){
            updateRules = true;
            ruleID = "";
            action = "";
        }
        else if(msg.startsWith(updateKey)){
            updateRules = true;
            ruleID = msg.substring(updateKey.length());
            action = "updated";
        }
        else if(msg.startsWith(deleteKey))
        {
            updateRules = true;
            ruleID = msg.substring(deleteKey.length());
            action = "deleted";
        }
        else if(msg.startsWith(atRiskKey))
        {
            updateRules = true;
            ruleID = msg.substring(atRiskKey.length());
            action = "atrisk";
        }

        if(updateRules){
            Intent intent = new Intent();
            intent.putExtra("RuleId", ruleID);
            intent.putExtra("RuleAction", action);
            // Push-driven fetches pass Forced "false", whereas GcmRegistrar.fetchRules passes
            // "true".
            intent.putExtra("Forced", "false");
            CampaignFetchTask task = new CampaignFetchTask(intent, context);
            task.execute();
        }
        else {
            try {
                // Only a pushtype of "direct", in any case, is displayed, with the "content"
                // object passed on as a JSON string. Invalid JSON, a missing key or a display
                // error is silently ignored.
                JSONObject obj = new JSONObject(msg);
                String pushtype = obj.getString("pushtype");
                if (pushtype.equalsIgnoreCase("direct")) {
                    JSONObject campaign = obj.getJSONObject("content");
                    new NotificationHelper().showNotification(context, "", campaign.toString(), "", 0);
                }
            } catch (Exception ex) {
            }
        }
    }

}
