/*
 * Handles taps on and dismissals of SDK notifications, driven entirely by intent extras. The "For"
 * extra, matched case-insensitively, selects the case. "ClickHandle" reports a click for the rule
 * through BulkResponseTask, then opens a target chosen by "RedirectFor". "DeleteHandle" only
 * reports a deletion. A missing or different "For" value does nothing.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import velverix.model.CmpType;
import velverix.ruleengine.campaign.BulkResponseTask;

public class NotificationActionHandler {

    public void handleNotificationAction(Context context, Intent intent) {
        String type = intent.getStringExtra("For");
        if (type == null || type.isEmpty())
            return;

        String ruleID = intent.getStringExtra("RuleId");
        if( type.equalsIgnoreCase("ClickHandle")){
            ArrayList<String> ruleIDs = new ArrayList<String>();
            ruleIDs.add(ruleID);
            // The click report runs asynchronously and is started before any redirect, so it is
            // sent whichever target opens next.
            BulkResponseTask task = new BulkResponseTask(context, ruleIDs, CmpType.CmpTypeClicked);
            task.execute();

            String redirectfor = intent.getStringExtra("RedirectFor");
            String extUrl = intent.getStringExtra("ExtUrl");

            // A missing or empty RedirectFor, like any unrecognized value, launches the app's own
            // launcher activity. FLAG_ACTIVITY_NEW_TASK is required because startActivity is
            // called from a Context that is not an Activity.
            if (redirectfor == null || redirectfor.isEmpty()){
                Intent i = context.getPackageManager()
                        .getLaunchIntentForPackage( context.getPackageName() );
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            else if(redirectfor.equalsIgnoreCase("expand")) {
                // nothing to do for "expand"
            }
            else if(redirectfor.equalsIgnoreCase("exturl"))
            {
                try {
                    Intent viewIntent = null;
                    if (extUrl.startsWith("http://") || extUrl.startsWith("https://"))
                        viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                    else {
                        if (extUrl.startsWith("app://")) {
                            viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                        } else {
                            String newStr = "http://" + extUrl;
                            viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newStr));
                        }
                    }
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(viewIntent);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            else if(redirectfor.equalsIgnoreCase("microsite"))
            {
                // The microsite case broadcasts Clicked "True" together with the URL after every
                // double-quote character is removed. For example, a value wrapped in quotes
                // arrives without them.
                Intent campaignIntent = new Intent();
                campaignIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                campaignIntent.setAction("com.velverix.CampaignEvent");
                campaignIntent.putExtra("Clicked", "True");
                campaignIntent.putExtra("Exturl", extUrl.replaceAll("\\\"", ""));

                List<ResolveInfo> receivers = null;
                boolean send = false;
                try {
                    // The broadcast is sent only if at least one receiver is registered for the
                    // action; otherwise the app is launched instead. An error during the query
                    // counts as no receivers.
                    receivers = context.getPackageManager().queryBroadcastReceivers(campaignIntent, 0);
                    if (receivers != null && receivers.size() > 0)
                        send = true;
                }
                catch (Exception ex){
                }
                if(send)
                    context.sendBroadcast(campaignIntent);
                else {
                    Intent i = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
            else
            {
                Intent i = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
        else if( type.equalsIgnoreCase("DeleteHandle")){
            // A dismissal only reports CmpTypeDeleted for the rule and opens nothing.
            ArrayList<String> ruleIDs = new ArrayList<String>();
            ruleIDs.add(ruleID);
            BulkResponseTask task = new BulkResponseTask(context, ruleIDs, CmpType.CmpTypeDeleted);
            task.execute();
        }
    }

}
