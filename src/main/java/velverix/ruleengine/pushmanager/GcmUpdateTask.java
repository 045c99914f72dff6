/*
 * Sends the registration URL built by GcmRegistrationTask as a GET request. On HTTP 200 it saves
 * the token and the app versionCode, so GcmRegistrar can reuse the token until the app is
 * upgraded. Any other status schedules GcmUpdateRetryTask 30 seconds later, which restarts
 * registration through registerGcm.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Timer;

import org.apache.http.HttpStatus;

import velverix.http.HttpRequestHandler;
import velverix.context.utility.CommonPrefs;

class GcmUpdateTask extends AsyncTask<String, Integer, Void> {
    final GcmRegistrar registrar;

    GcmUpdateTask(GcmRegistrar reg){
        registrar = reg;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Exactly one parameter is expected: the complete request URL.
        String url = params[0];
        HttpRequestHandler req = new HttpRequestHandler(registrar.context);
        String response = req.get(url, false);
        if (req.getStatusCode() == HttpStatus.SC_OK) {
            saveRegistration(registrar.context, registrar.registrationId);
        } else {
            Timer tmr = new Timer();
            GcmUpdateRetryTask task = new GcmUpdateRetryTask(this);
            tmr.schedule(task, 30000);
        }
        return null;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's shared preferences.
     */
    private void saveRegistration(Context context, String regId) {
        final int appVersion = GcmRegistrar.getVersionCode(context);
        // The value written is the registrar's current registrationId, paired with the versionCode
        // that getSavedRegistrationId later compares against.
        CommonPrefs.saveString("lastGCMRegisterId", registrar.registrationId, registrar.context);
        CommonPrefs.saveInt("lastGCMAppVersion", appVersion, registrar.context);
    }
}
