/*
 * Saves the profile fields carried by a context change, rebuilds the current context and walks
 * every stored rule. A rule is shown only if all of these checks pass: it is not expired, it
 * matches the context, its targeting result is not -1, and canShow allows it. A per-rule counter
 * in prefs records each show, so later calls see how often the rule has appeared. start and stop
 * flip the prefs flag that gates evaluateRules, so the gate survives a new process.
 */
package velverix.ruleengine.campaign;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.context.rules.ActivityRule;
import velverix.context.rules.EventDatabase;
import velverix.context.rules.EventRecord;
import velverix.context.rules.TableType;
import velverix.context.utility.CampaignDisplay;
import velverix.context.utility.CommonPrefs;
import velverix.context.utility.NotificationHelper;
import velverix.model.ProfileField;

/**
 * Matches the stored rules against each context change and shows those that apply: in-app and
 * rating rules as screens, the others as notifications.
 */
public class RuleEvaluator {

	/**
	 * Only these four payload fields are copied into prefs. Any other key in the payload is
	 * ignored.
	 */
	private static final ProfileField[] savedFields = { ProfileField.LOCATION, ProfileField.EVENTS,
			ProfileField.GENDER, ProfileField.INTEREST };

	private final Context context;
	private boolean debug = false;

	public RuleEvaluator(Context context) {
		this.context = context;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void start() {
		CommonPrefs.saveBoolean("isRulesActive", true, context);
	}

	public void stop() {
		CommonPrefs.saveBoolean("isRulesActive", false, context);
	}

	/**
	 * The payload's profile fields are saved first, so the context they describe is the one the
	 * rules are matched against. Nothing happens while the engine is stopped.
	 */
	public void evaluateRules(String payload) {
		if (!CommonPrefs.loadBoolean("isRulesActive", context)) {
			return;
		}
		// A payload that does not parse leaves the saved fields as they were, and evaluation still
		// runs on them. A JSON array value, such as interests, is stored as its JSON text.
		try {
			JSONObject json = new JSONObject(payload);
			for (ProfileField field : savedFields) {
				if (json.has(field.toString())) {
					CommonPrefs.saveString(field.toString(), json.get(field.toString()).toString(), context);
				}
			}
		} catch (Exception e) {
		}

		ContextData contextData = new ContextSdk(context).getCurrentContext();
		JSONObject usageCounts = null;
		// usageCounts stays null when the pref is missing or is not a JSON object. canShow accepts
		// null, as the rule tests show.
		try {
			usageCounts = new JSONObject(CommonPrefs.loadString("usageCounts", context));
		} catch (Exception e) {
		}

		List<EventRecord> records = EventDatabase.getInstance(context).getRecords(TableType.EAppRuleTbl, 0, "");
		for (EventRecord record : records) {
			ActivityRule rule = new ActivityRule(record.getData());
			// The counter is keyed by rule id in prefs, so the show limit holds across calls and
			// processes.
			String shownKey = "ruleShown_" + rule.getId();
			// Any negative stored value is clamped, so the count passed for a rule's first show is
			// 0.
			int shown = Math.max(0, CommonPrefs.loadInt(shownKey, context));
			// Targeting returns 0 for a device match, -1 for a mismatch and -2 for non-device
			// attributes. Only -1 skips the rule, so a rule that targets only by gender still
			// shows.
			if (rule.isExpired() || !rule.matches(contextData) || rule.getTargetingResult(contextData) == -1
					|| !rule.canShow(rule.getType(), context, shown, usageCounts)) {
				continue;
			}
			if (rule.getType().equalsIgnoreCase("IN-APP")) {
				// Any template other than "mini", in any case, gets the full view.
				String layout = rule.getTemplateId().equalsIgnoreCase("mini") ? "sdkinappminiview" : "sdkinappfullview";
				CampaignDisplay.showCampaign(context, layout, rule.getId(), rule.getData());
			} else if (rule.getType().equalsIgnoreCase("RATING")) {
				CampaignDisplay.showCampaign(context, "sdkratingview", rule.getId(), rule.getData());
			} else {
				// Every other type, for example "PUSH", becomes a notification.
				new NotificationHelper().showSimpleNotification(context, rule.getId(), rule.getData());
			}
			// The count rises after each show. A rule with show limit "2" appears on two
			// evaluations, and canShow rejects it from then on.
			CommonPrefs.saveInt(shownKey, shown + 1, context);
		}
	}
}
