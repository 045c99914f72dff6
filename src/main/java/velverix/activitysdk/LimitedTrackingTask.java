package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the user's limit-ad-tracking choice off the main thread into Api.limitedTracking.
 */
class LimitedTrackingTask extends AsyncTask<Void, Void, Void> {

	private final Context context;

	LimitedTrackingTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Api.limitedTracking = AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
			Api.isLimitedTrackingFound = true;
		} catch (Exception e) {
		}
		return null;
	}
}
