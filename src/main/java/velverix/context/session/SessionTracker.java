package velverix.context.session;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import velverix.context.utility.CampaignDisplay;

/**
 * Shows the rating screen that the voting events ask for while the session is active, once per
 * campaign that has not been voted yet.
 */
public class SessionTracker {

	private final Context context;
	private boolean debug = false;
	private boolean active = false;
	private final Set<String> votedIds = new HashSet<String>();

	public SessionTracker(Context context) {
		this.context = context;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void start() {
		active = true;
	}

	public void stop() {
		active = false;
	}

	/**
	 * The payload is JSON with the campaign "_id" and the rating view's keys.
	 */
	public void onStartVoting(String payload) {
		try {
			String id = new JSONObject(payload).getString("_id");
			if (active && !votedIds.contains(id)) {
				CampaignDisplay.showCampaign(context, "sdkratingview", id, payload);
			}
		} catch (Exception e) {
		}
	}

	public void onAlreadyVoted(String payload) {
		try {
			votedIds.add(new JSONObject(payload).getString("_id"));
		} catch (Exception e) {
		}
	}
}
