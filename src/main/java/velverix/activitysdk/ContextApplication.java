/*
 * An Application subclass whose onCreate calls initSdk, which stores the application context,
 * installs a CrashReporter as the default uncaught-exception handler and registers an
 * ActivityLifecycleTracker. handleUncaughtException reports a crash as an _app_crash event and
 * then ends the process.
 */
package velverix.activitysdk;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

public class ContextApplication extends Application {

	static Context appContext = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		initSdk(getApplicationContext(), ContextApplication.this);
	}
	
	/**
	 * The stack trace goes under the stack key only when it could be rendered to a non-empty
	 * string; System.exit(1) ends the process right after, so no other handler runs.
	 */
	public static void handleUncaughtException(Thread thread, Throwable e) {
		
		String stacktrace = null;
		try {
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			stacktrace = result.toString();
		} catch(Exception ex) {
			
		}
		
		HashMap<String, String> param = new HashMap<String, String>();
		if(stacktrace != null && stacktrace.length() > 0) {
			param.put("stack", stacktrace);
		}
		ContextSdk.tagEvent("_app_crash", param);
		
		try {
			e.printStackTrace();
		} catch(Exception ex) {
			
		}
		System.exit(1);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void initSdk(Context context, Application application) {
		
		appContext = application.getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
		
		// registerActivityLifecycleCallbacks exists only from API level 14, so older devices get
		// crash reporting without lifecycle tracking.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
		}
	}
}
