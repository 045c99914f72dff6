package velverix.activitysdk;

/**
 * Installed by ContextApplication.initSdk as the default handler, so every uncaught exception is
 * reported before the process ends.
 */
class CrashReporter implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		ContextApplication.handleUncaughtException(thread, e);
	}
}
