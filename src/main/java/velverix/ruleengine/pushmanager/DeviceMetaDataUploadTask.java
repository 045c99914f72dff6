/*
 * Sends the device's current time-zone offset once to the server's device-metadata endpoint on a
 * background thread, then marks it sent in the "userMetaDataUploaded" preference.
 * GcmRegistrar.uploadUserMetaData starts it only while that flag is false. Credentials are read
 * from manifest meta-data the same way the app-metadata upload reads them. A server reply with
 * result "Success" sets the flag so later calls skip the request.
 */
package velverix.ruleengine.pushmanager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.TimeZone;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

import velverix.http.HttpRequestHandler;
import velverix.context.utility.CampaignDisplay;
import velverix.context.utility.CommonPrefs;

class DeviceMetaDataUploadTask extends AsyncTask<Void, Integer, Void> {

    final GcmRegistrar registrar;
    DeviceMetaDataUploadTask(GcmRegistrar reg)
    {
        registrar = reg;
    }

    @Override
    protected Void doInBackground(Void... params){
        String app_key = "";
        String api_key = "";
        String app_id = "";
        try {
            // A missing meta-data bundle throws a NullPointerException that is caught here,
            // leaving app_id and api_key as empty strings.
            ApplicationInfo ai = registrar.context.getPackageManager().getApplicationInfo(registrar.context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            app_key = bundle.getString("com.velverix.analytics.appkey");
            api_key = bundle.getString("com.velverix.analytics.apikey");
            app_id = bundle.getString("com.velverix.analytics.appid");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }

        JSONObject obj = new JSONObject();
        try {
            // getOffset returns milliseconds at the current instant, including daylight saving,
            // and the division turns them into whole seconds. For example, UTC+5:30 gives 19800000
            // ms, which becomes "tz":19800.
            obj.put("tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        }
        catch (Exception ex){
        }

        String args = CampaignDisplay.encode(obj.toString());
        String url = "https://api.sdk.example/i/apps/updateDeviceMetaData?args=" + args + "&app_id=" + app_id + "&api_key=" + api_key;
        HttpRequestHandler req = new HttpRequestHandler(registrar.context);
        String response = req.get(url, true);
        // Success needs HTTP 200, a body longer than two characters and a "result" of "Success" in
        // any case. Every other outcome, including a JSON error, leaves the flag unset so the
        // upload can be tried again.
        if(req.getStatusCode() == HttpStatus.SC_OK)
        {
            if(response != null && response.length() > 2)
            {
                JSONObject resobj;
                try {
                    resobj = new JSONObject(response);
                    String result = resobj.getString("result");
                    if(result != null && result.length() > 0)
                        if(result.equalsIgnoreCase("Success"))
                            CommonPrefs.saveBoolean("userMetaDataUploaded", true, registrar.context);
                }
                catch (Exception ex){

                }
            }
        }
        return null;
    }
}
