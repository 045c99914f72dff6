/*
 * Background task that obtains a GCM token from InstanceID, stores it on the shared GcmRegistrar
 * and reports it to the server along with the device id and Android id. The report is handed to
 * GcmUpdateTask, which saves the token only after an HTTP 200. If getting the token throws,
 * onPostExecute schedules a fresh attempt five minutes later. If no device id is known yet, a new
 * task starts one second later through DeviceIdRetryTask and requests the token again.
 */
package velverix.ruleengine.pushmanager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.utility.CommonPrefs;

class GcmRegistrationTask extends AsyncTask<String, Integer, String> {

    final GcmRegistrar registrar;

    GcmRegistrationTask(GcmRegistrar reg)
    {
        registrar = reg;
    }

    @Override
    protected String doInBackground(String... params) {
        String msg = "";
        try {
            // A sender id stored in preferences takes priority over the static
            // GcmRegistrar.gcmSenderId.
            String senderGcmID = CommonPrefs.loadString("gcmsenderid", registrar.context);
            if(senderGcmID == null || senderGcmID.length() <= 0)
                senderGcmID = GcmRegistrar.gcmSenderId;

            InstanceID instanceID = InstanceID.getInstance(registrar.context);
            // getToken blocks on network I/O, which is why it runs inside doInBackground. The
            // scope is "GCM" with no extra options.
            registrar.registrationId = instanceID.getToken(senderGcmID,
                    "GCM", null);

            // Only the presence of "Error :" in the returned string is inspected later, by
            // handleRegistrationResult.
            msg = "Dvice registered, registration ID=" + registrar.registrationId;

            if(registrar.registrationId != null && registrar.registrationId.isEmpty() == false)
                sendRegistrationToServer();
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }
        catch(Exception e)
        {
            msg = "Error :" + e.getMessage();
        }
        return msg;
    }

    /**
     * Called on the UI thread from onPostExecute. The argument is never null, because every path
     * in doInBackground returns a string.
     */
    protected void handleRegistrationResult(String result) {
        // on failure, try to register again after 5 minutes
        if(result.contains("Error :"))
        {
            Timer timer = new Timer();
            RegistrationRetryTask task = new RegistrationRetryTask(this);
            timer.schedule(task, 300000);
            return;
        }
    }

    // sends the registration ID to the server
    private void sendRegistrationToServer(){
        // Each one-second wait starts a whole new registration, so the token is requested again
        // rather than only the report being repeated.
        String deviceId = Api.getDeviceId(registrar.context);
        if(deviceId == null || deviceId.length() <= 0){
            //wait for comming of deviceId
            Timer timer = new Timer();
            DeviceIdRetryTask task = new DeviceIdRetryTask(this);
            timer.schedule(task, 1000);
            return;
        }

        String androidId = Api.getAndroidId(registrar.context);

        String app_key = "";
        String api_key = "";
        String app_id = "";
        // Any failure reading meta-data is printed and leaves the ids as empty strings.
        try {
            ApplicationInfo ai = registrar.context.getPackageManager().getApplicationInfo(registrar.context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            app_id = bundle.getString("com.velverix.analytics.appid");
            app_key = bundle.getString("com.velverix.analytics.appkey");
            api_key = bundle.getString("com.velverix.analytics.apikey");
        }catch (Exception ex){
            ex.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("app_id",app_id);
            json.put("device_id",deviceId);
            json.put("android_id",androidId);
            json.put("gcm_id", registrar.registrationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String encoded="";
        try{
            // The single-argument URLEncoder.encode uses the platform default charset.
            encoded = URLEncoder.encode(json.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Here api_key and app_key go in the query string, and app_id travels inside the JSON. The
        // args value encodes {"app_id":…,"device_id":…,"android_id":…,"gcm_id":…}.
        String url = "https://api.sdk.example/i/gcm/update?api_key=" + api_key + "&app_key=" + app_key + "&args=" + encoded;

        GcmUpdateTask task = new GcmUpdateTask(registrar);
        task.execute(url);
    }

    @Override
    protected void onPostExecute(String msg) {
        handleRegistrationResult(msg);
    }
}
