/*
 * Turns each activity resume into an "_activity" event stored through ContextSdk.tagEvent, with
 * the activity's fully qualified class name. The other lifecycle callbacks do nothing, and none of
 * them fire unless the tracker is registered with the Application.
 */
package velverix.activitysdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Tags each resumed activity as an "_activity" event with its class name.
 */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

	@Override
	public void onActivityResumed(Activity activity) {
		// tagEvent turns this map into JSON, so the stored data reads like
		// {"name":"com.app.MainActivity"}.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("name", activity.getClass().getName());
		ContextSdk.tagEvent("_activity", param);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
