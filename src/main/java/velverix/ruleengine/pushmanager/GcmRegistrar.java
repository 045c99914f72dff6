/*
 * Process-wide entry point for push setup: it gets a GCM registration token, triggers one-time
 * metadata uploads and starts rule fetches. A single lazily created instance holds the latest
 * Context and the current registration id, and the task classes in this package read and write
 * both fields directly. registerGcm checks Play Services and reuses a token saved for the current
 * app version. Otherwise it polls every three seconds until the static gcmReady flag is true, then
 * runs GcmRegistrationTask. Its static flags are shared by all callers in the process.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Timer;

import velverix.activitysdk.Api;
import velverix.context.utility.CommonPrefs;
import velverix.ruleengine.campaign.CampaignFetchTask;

public class GcmRegistrar
{
    /**
     * This field is replaced on every getInstance call, so running tasks use whichever Context was
     * passed most recently.
     */
    Context context = null;
    /**
     * registerGcm fills this from preferences, and GcmRegistrationTask overwrites it with a fresh
     * token. GcmUpdateTask persists it only after the server accepts it.
     */
    String registrationId = "";
    /**
     * This flag is static, so the Play Services error broadcast goes out at most once per process.
     */
    public static boolean errorSent = false;
    /**
     * GcmRegistrationTask uses this default only when the "gcmsenderid" preference is null or
     * empty.
     */
    public static String gcmSenderId = "YOUR_GCM_SENDER_ID";
    public static boolean debug = false;
    /**
     * Other code must set this flag to true before a new token is requested; until then
     * registerGcm keeps rescheduling itself.
     */
    public static boolean gcmReady = false;

    private static GcmRegistrar instance = null;

    private GcmRegistrar(){}

    /**
     * The instance is created on the first call, without synchronization, and the call then swaps
     * in the given context.
     */
    public static GcmRegistrar getInstance(Context context)
    {
        if(instance == null)
            instance = new GcmRegistrar();
        instance.context = context;
        return instance;
    }

    public void setDebug(boolean debug){
        GcmRegistrar.debug = debug;
    }

    public void registerGcm()
    {
        if (!checkPlayServices()){
            return;
        }

        // An empty result means either no id is stored or the app version changed since the id was
        // saved, and in both cases a new token is requested.
        registrationId = getSavedRegistrationId(context);
        if (registrationId.isEmpty())
        {
            if(!gcmReady) {
                // Each wait creates a new Timer with a one-shot task 3000 ms out, and that task
                // calls registerGcm again.
                Timer timer = new Timer();
                DelayedRegistrationTask task = new DelayedRegistrationTask(this);
                timer.schedule(task, 3000);
                return;
            }
            GcmRegistrationTask task = new GcmRegistrationTask(this);
            task.execute();
        }
    }

    public void uploadAppMetaData()
    {
        boolean uploaded = CommonPrefs.loadBoolean("appMetaDataUploaded", context);
        if(!uploaded) {
            AppMetaDataUploadTask task = new AppMetaDataUploadTask(this);
            task.execute();
        }
    }

    public void uploadUserMetaData()
    {
        boolean uploaded = CommonPrefs.loadBoolean("userMetaDataUploaded", context);
        if(!uploaded) {
            DeviceMetaDataUploadTask task = new DeviceMetaDataUploadTask(this);
            task.execute();
        }
    }

    /**
     * The device id comes from Api. If it is null or empty, a RuleFetchTask runs fetchRules after
     * 2000 ms without checking the id a second time.
     */
    public void fetchRulesWhenReady(){
        String deviceId = Api.getDeviceId(context);
        if(deviceId == null || deviceId.length() <= 0){
            Timer timer = new Timer();
            RuleFetchTask task = new RuleFetchTask(this);
            timer.schedule(task, 2000);
            return;
        }
        fetchRules();
    }

    /**
     * Unlike the push-driven fetch in PushMessageProcessor, this call passes Forced "true". Any
     * exception raised while building or starting the fetch is swallowed.
     */
    final void fetchRules() {
        try {
            Intent intent = new Intent();
            intent.putExtra("RuleId", "");
            intent.putExtra("RuleAction", "");
            intent.putExtra("Forced", "true");
            CampaignFetchTask task = new CampaignFetchTask(intent, context);
            task.execute();
        } catch (Exception e) {
        }
    }

    public void onAppUpdate() {
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Four user-resolvable codes set an event
     * value and broadcast it. Every other failure returns false without a broadcast.
     */
    private boolean checkPlayServices() {
        boolean send = false;
        String eventVal = "";

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                if(resultCode == ConnectionResult.SERVICE_MISSING)
                {
                    send = true;
                    eventVal = "InstallRequired";
                }
                else if(resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
                {
                    send = true;
                    eventVal = "UpdateRequired";
                }
                else if(resultCode == ConnectionResult.SERVICE_DISABLED)
                {
                    send = true;
                    eventVal = "EnableRequired";
                }
                else if(resultCode == ConnectionResult.SERVICE_INVALID)
                {
                    send = true;
                    eventVal = "ReInstallRequired";
                }
            }
            if(send)
            {
                // report the Play Services problem only once
                if(errorSent)
                    return false;

                errorSent = true;
                Intent intent = new Intent();
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that
                // are in the stopped state.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.setAction("com.velverix.ErrorEvent");
                intent.putExtra("EventType", "PlayService");
                intent.putExtra("EventVal", eventVal);
                context.sendBroadcast(intent);
            }
            return false;
        }
        return true;
    }

    /**
     * When the package lookup fails, this returns 0, so that case is compared as version 0.
     */
    static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Preferences are read through the registrar's own context, while the parameter is used for
     * the version lookup. For example, a saved id "abc" with saved version 7 and a current
     * versionCode of 8 returns "", which forces re-registration.
     */
    private String getSavedRegistrationId(Context context)
    {
        String regId = CommonPrefs.loadString("lastGCMRegisterId", this.context);
        if (regId.isEmpty()) {
            return "";
        }

        int registeredVersion = CommonPrefs.loadInt("lastGCMAppVersion", this.context);
        int currentVersion = getVersionCode(context);
        if (registeredVersion != currentVersion)
            return "";

        return regId;
    }
}
