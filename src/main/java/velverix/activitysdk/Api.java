/*
 * Runs the SDK as a sticky Android service that owns five modules (session tracking, push
 * registration, rule evaluation, counting and app-session analytics) and hands them out through a
 * static singleton. Callers start it with startContext, which saves the config to shared
 * preferences before starting the service. onStartCommand then builds the modules and reads the
 * saved flags back to decide which modules run and whether debug output is on. stopContext,
 * onDestroy and handlePhoneRestartState use the isDevRunActive preference to end the modules or
 * bring them back after a restart, and device and Android ids are cached in static fields backed
 * by preferences.
 */
package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings.Secure;

import velverix.analytics.AppSessionTracker;
import velverix.analytics.FeedbackReceiver;
import velverix.context.rules.EventDatabase;
import velverix.context.session.SessionTracker;
import velverix.context.counthandler.CountHandler;
import velverix.context.utility.CampaignDisplay;
import velverix.context.utility.CommonPrefs;
import velverix.http.HttpRequestHandler;
import velverix.ruleengine.campaign.RuleEvaluator;
import velverix.ruleengine.pushmanager.GcmRegistrar;

public class Api extends Service {

	private static String logTag = "Api";
	/**
	 * Mirrors the saved debug flag; it is written only by applyDebugFlag and read by applyConfig.
	 */
	public static boolean DEBUG = false;
	/**
	 * Set by onCreate, onStartCommand and startContext; getInstance attaches it as the base
	 * context of an Api it builds itself, and isIdle reads preferences through it, so one of those
	 * setters must run first.
	 */
	private static Context appContext = null;
	/**
	 * The current Api, set by the service callbacks or built by getInstance and cleared by
	 * releaseModules; every module getter reads through it.
	 */
	private static Api instance = null;
	private SessionTracker sessionTracker = null;
	private GcmRegistrar pushManager = null;
	private RuleEvaluator ruleEngine = null;
	private CountHandler countHandler = null;
	private AppSessionTracker analyticsManager = null;
	/**
	 * Becomes false only when a start command finishes or getInstance finds an existing instance;
	 * stopContext, stopIfIdle, releaseModules and a freshly built getInstance set it back to true.
	 */
	public static boolean isApiServiceStopped = true;
	static String deviceId = "";
	private static String androidId = "";
	/**
	 * Read by onStartCommand to decide whether the count handler is started.
	 */
	static boolean limitedTracking = false;
	public static boolean isLimitedTrackingFound = false;

	/**
	 * Returns the static field, else the sdkDeviceId preference (which also sets
	 * GcmRegistrar.gcmReady), else starts a DeviceIdFetchTask and returns the field as it stands,
	 * which on a first call is the empty string.
	 */
	public static String getDeviceId(Context context) {

		if ((deviceId == null || deviceId.length() <= 0)) {
			String deviceIdCached = CommonPrefs.loadString("sdkDeviceId", context);
			if (deviceIdCached != null && deviceIdCached.length() > 0) {
				deviceId = deviceIdCached;
				GcmRegistrar.gcmReady = true;
			} else {
				new DeviceIdFetchTask(context).execute();
			}
		}

		return deviceId;
	}

	/**
	 * Resolves in order: static field, the sdkAndroidId preference, then the system ANDROID_ID
	 * setting; a system value is saved to the preference only when non-empty, and a failed read
	 * leaves the field empty so the next call tries again.
	 */
	public static String getAndroidId(Context context) {

		if ((androidId == null || androidId.length() <= 0)) {
			String androidIdCached = CommonPrefs.loadString("sdkAndroidId", context);
			if (androidIdCached != null && androidIdCached.length() > 0) {
				androidId = androidIdCached;
			} else {
				if (androidId == null || androidId.length() <= 0) {
					try {
						androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
					} catch (Exception e) {
					}
				}

				if (androidId != null && androidId.length() > 0) {
					CommonPrefs.saveString("sdkAndroidId", androidId, context);
				}
			}
		}

		return androidId;
	}

	/**
	 * Starts a LimitedTrackingTask, then returns limitedTracking as it stands once execute
	 * returns.
	 */
	public static boolean getIsLimitedTracking(Context context) {
		new LimitedTrackingTask(context).execute();
		return limitedTracking;
	}

	/**
	 * Returning null means the service cannot be bound; callers reach it through the static
	 * methods and getInstance instead.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void onCreate() {
		appContext = getApplicationContext();
		instance = this;
	}

	/**
	 * The first three modules are built once per Api object, while the rule engine and analytics
	 * tracker are replaced on every start command so that changed preferences take effect.
	 * START_STICKY lets the system recreate the service after it is killed and call this again
	 * with a null intent, which the method never reads.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {

		appContext = getApplicationContext();
		instance = this;

		if (sessionTracker == null) {
			sessionTracker = new SessionTracker(appContext);
			sessionTracker.setDebug(false);
			sessionTracker.start();
		}

		if (pushManager == null) {
			pushManager = GcmRegistrar.getInstance(appContext);
			pushManager.setDebug(false);
			pushManager.registerGcm();
			pushManager.uploadAppMetaData();
			pushManager.uploadUserMetaData();
			pushManager.fetchRulesWhenReady();
		}

		if (countHandler == null) {
			countHandler = new CountHandler(appContext);
			// Called before the limitedTracking check; when tracking is limited the handler is
			// built but not started, and later start commands on this object skip it because it is
			// no longer null.
			getDeviceId(appContext);
			if (!limitedTracking) {
				countHandler.setDebug(false);
				countHandler.start();
			}
		}

		// These flags are written by applyConfig from startContext, so reading them on each start
		// picks up a newly applied config.
		boolean debuggingStateAllowed = CommonPrefs.loadBoolean("debugallowedstate", appContext);

		// Built anew on every start, then started or stopped according to the ruleallowedstate
		// preference.
		ruleEngine = new RuleEvaluator(appContext);
		boolean isRulesEngineAllowed = CommonPrefs.loadBoolean("ruleallowedstate", appContext);
		if (isRulesEngineAllowed == true) {
			ruleEngine.setDebug(debuggingStateAllowed);
			ruleEngine.start();
		} else {
			ruleEngine.setDebug(debuggingStateAllowed);
			ruleEngine.stop();
		}

		// A session that an earlier start command began is ended before its tracker is replaced.
		if (analyticsManager != null) {
			analyticsManager.stopTracking();
		}
		analyticsManager = new AppSessionTracker(appContext);
		boolean isAnalyticsAllowed = CommonPrefs.loadBoolean("analyticsallowedstate", appContext);
		if (isAnalyticsAllowed) {
			analyticsManager.setDebugMode(debuggingStateAllowed);
			analyticsManager.startTracking();
		} else {
			analyticsManager.setDebugMode(debuggingStateAllowed);
			analyticsManager.stopTracking();
		}

		HttpRequestHandler.setDebugEnabled(debuggingStateAllowed);
		CampaignDisplay.setDebug(debuggingStateAllowed);
		EventDatabase.setDebug(debuggingStateAllowed);
		// Needs all five module fields to be non-null, which the steps above ensure before it
		// runs.
		applyDebugFlag(debuggingStateAllowed);

		// Marked running only after every module has been set up.
		isApiServiceStopped = false;
		return START_STICKY;
	}

	private void applyDebugFlag(boolean debuggingStateAllowed) {
		DEBUG = debuggingStateAllowed;
		sessionTracker.setDebug(debuggingStateAllowed);
		pushManager.setDebug(debuggingStateAllowed);
		ruleEngine.setDebug(debuggingStateAllowed);
		countHandler.setDebug(debuggingStateAllowed);
		analyticsManager.setDebugMode(debuggingStateAllowed);
		HttpRequestHandler.setDebugEnabled(debuggingStateAllowed);
		CampaignDisplay.setDebug(debuggingStateAllowed);
		EventDatabase.setDebug(debuggingStateAllowed);
	}

	/**
	 * Matches both the class name and the package, so a service with the same class name in
	 * another app does not count; Integer.MAX_VALUE asks for every running service.
	 */
	public static boolean isServiceRunning(String cls, Context context) {
		String packageName = context.getApplicationContext().getPackageName();

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (cls.equals(service.service.getClassName()) && packageName.equals(service.service.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Persists the config to the preference keys that onStartCommand and getSdkConfigInfo read
	 * back, so the keys here must match theirs.
	 */
	private static void applyConfig(SdkConfig config, Context context) {

		if (DEBUG) {
		}
		CommonPrefs.saveBoolean("analyticsallowedstate", config.getAnalyticsTrackingStateAllowed(), context);
		CommonPrefs.saveBoolean("ruleallowedstate", config.getRuleEngineEventAllowedState(), context);
		CommonPrefs.saveBoolean("debugallowedstate", config.getDebuggingStateAllowed(), context);
		CommonPrefs.saveString("gcmsenderid", config.getGcmSenderId(), context);
	}

	/**
	 * Rebuilds an SdkConfig from the saved preferences, the inverse of applyConfig, so a restart
	 * can reuse the last applied config.
	 */
	public static SdkConfig getSdkConfigInfo(Context context) {
		SdkConfig config = new SdkConfig();
		config.setAnalyticsTrackingAllowedState(CommonPrefs.loadBoolean("analyticsallowedstate", context));
		config.setRuleEngineEventStateAllowed(CommonPrefs.loadBoolean("ruleallowedstate", context));
		config.setDebuggingStateAllowed(CommonPrefs.loadBoolean("debugallowedstate", context));
		config.setGcmSenderId(CommonPrefs.loadString("gcmsenderid", context));
		return config;
	}

	/**
	 * The config is saved before startService so the service's onStartCommand reads the new flags;
	 * a null config keeps whatever was saved before.
	 */
	public static void startContext(Context context, SdkConfig config) {
		appContext = context;

		if (config != null) {
			applyConfig(config, context);
		}

		FeedbackReceiver.checkFeedbackCampaign(context);

		Intent service = new Intent(context, Api.class);
		context.startService(service);

		// Sets the _ref custom variable to self only when none is stored, so an existing referrer
		// is kept; any failure is ignored.
		try {
			String referrer = (String) ContextSdk.getCustomVariable("_ref", context);
			if (referrer == null || referrer.length() <= 0) {
				ContextSdk.setCustomVariable("_ref", "self", context);
			}
		} catch (Exception e) {

		}

		// Records the installer package once; when the package manager reports none, self is
		// stored instead.
		try {
			String installPackage = (String) ContextSdk.getCustomVariable("_installer", context);
			if (installPackage == null || installPackage.length() <= 0) {
				String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
				if (installer == null || installer.length() <= 0) {
					ContextSdk.setCustomVariable("_installer", "self", context);
				} else {
					ContextSdk.setCustomVariable("_installer", installer, context);
				}
			}
		} catch (Exception e) {

		}

		// Marks the SDK as started; handlePhoneRestartState and isIdle read this flag and
		// stopContext clears it.
		CommonPrefs.saveBoolean("isDevRunActive", true, context);
	}

	/**
	 * With no instance, builds an Api outside the system service lifecycle, attaches appContext
	 * and runs onStartCommand with a null intent to create the modules, then marks the service
	 * stopped; an existing instance is marked running.
	 */
	public static Api getInstance() {
		if (instance == null) {
			instance = new Api();
			instance.attachBaseContext(appContext);
			instance.onStartCommand(null, 0, 0);
			isApiServiceStopped = true;
		} else {
			isApiServiceStopped = false;
		}
		return instance;
	}

	/**
	 * The getters read Api.instance rather than this, so any Api object returns the current
	 * singleton's modules, and a call fails when instance is null.
	 */
	public SessionTracker getSessionTracker() {
		return Api.instance.sessionTracker;
	}

	public GcmRegistrar getPushManager() {
		return Api.instance.pushManager;
	}

	public RuleEvaluator getRuleEngine() {
		return Api.instance.ruleEngine;
	}

	public CountHandler getCountHandler() {
		return Api.instance.countHandler;
	}

	public AppSessionTracker getAnalyticsManager() {
		return Api.instance.analyticsManager;
	}

	/**
	 * Idle only when all three flags, isDemoCacheFull, isRulesActive and isDevRunActive, are
	 * false.
	 */
	public boolean isIdle() {
		boolean isAnyRunning = CommonPrefs.loadBoolean("isDemoCacheFull", appContext)
				|| CommonPrefs.loadBoolean("isRulesActive", appContext)
				|| CommonPrefs.loadBoolean("isDevRunActive", appContext);

		return !isAnyRunning;
	}

	/**
	 * Clears isDevRunActive first so a later restart check does not bring the SDK back. If no
	 * instance exists, getInstance builds and starts one whose modules releaseModules then stops.
	 * With a null appContext nothing happens.
	 */
	public static void stopContext() {
		isApiServiceStopped = true;
		if (appContext != null) {
			CommonPrefs.saveBoolean("isDevRunActive", false, appContext);
			Api api = getInstance();
			api.releaseModules();
		}
	}

	/**
	 * Restarts only when the SDK was left started and its service is not running, reusing the
	 * saved config.
	 */
	public static void handlePhoneRestartState(Context context) {
		if (CommonPrefs.loadBoolean("isDevRunActive", context) && !isServiceRunning(Api.class.getName(), context)) {
			startContext(context, getSdkConfigInfo(context));
		}
	}

	/**
	 * Runs from onDestroy; modules are released only when isIdle finds no flag keeping the SDK
	 * active, for example after stopContext has cleared isDevRunActive and the other two flags are
	 * false.
	 */
	private void stopIfIdle() {
		if (instance != null) {

			isApiServiceStopped = true;
			Api api = getInstance();
			boolean isIdle = api.isIdle();

			if (isIdle) {
				releaseModules();
			}
		}
	}

	/**
	 * Each module stop has its own try, so one failure does not skip the rest. instance is cleared
	 * last so the getInstance calls above reuse it instead of building a new one; those calls mark
	 * the service running, so it is marked stopped again at the end.
	 */
	private void releaseModules() {
		try {
			Api.getInstance().getAnalyticsManager().stopTracking();
		} catch (Exception e) {
		}

		try {
			Api.getInstance().getSessionTracker().stop();
		} catch (Exception e) {
		}

		try {
			Api.getInstance().getPushManager().onAppUpdate();
		} catch (Exception e) {
		}

		try {
			Api.getInstance().getCountHandler().stop();
		} catch (Exception e) {
		}

		try {
			Api.getInstance().getRuleEngine().stop();
		} catch (Exception e) {
		}

		stopSelf();
		instance = null;
		isApiServiceStopped = true;
	}

	public void onDestroy() {
		stopIfIdle();
	}

	/**
	 * Routes by event id, ignoring case; unknown ids are dropped and a null eventId throws. Voting
	 * events go to the session tracker, and context changes trigger rule evaluation.
	 */
	public void dispatchEvent(String eventId, String sourceId, String eventPayload) {
		if (eventId.equalsIgnoreCase("votingmgr_start_voting")) {
			getSessionTracker().onStartVoting(eventPayload);
		} else if (eventId.equalsIgnoreCase("votingmgr_already_voted")) {
			getSessionTracker().onAlreadyVoted(eventPayload);
		} else if (eventId.equalsIgnoreCase("rulemgr_context_change_event")) {
			// fire on rule engine
			getRuleEngine().evaluateRules(eventPayload);
		}
	}
}
