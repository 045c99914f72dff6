package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import velverix.context.utility.CommonPrefs;
import velverix.ruleengine.pushmanager.GcmRegistrar;

/**
 * Reads the advertising id off the main thread and keeps it as the device id, in memory and in
 * prefs, before the SDK's next background task runs (AsyncTask runs them one after another), so
 * the requests queued behind it carry it. A failed read leaves the id empty, so the next
 * getDeviceId call tries again.
 */
class DeviceIdFetchTask extends AsyncTask<Void, Void, Void> {

	private final Context context;

	DeviceIdFetchTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			if (id != null && id.length() > 0) {
				CommonPrefs.saveString("sdkDeviceId", id, context);
				Api.deviceId = id;
				GcmRegistrar.gcmReady = true;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
