/*
 * Fetches the limit-ad-tracking flag from Play services in the background and publishes it to
 * Api's static fields on the main thread.
 */
package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the user's limit-ad-tracking choice off the main thread; back on it, sets
 * Api.limitedTracking.
 */
class LimitedTrackingTask extends AsyncTask<Void, Void, Boolean> {

	private final Context context;

	LimitedTrackingTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
		} catch (Exception e) {
			// Null rather than false marks a failed lookup, so onPostExecute leaves Api's flags
			// untouched.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Boolean limited) {
		if (limited != null) {
			Api.limitedTracking = limited;
			Api.isLimitedTrackingFound = true;
		}
	}
}
