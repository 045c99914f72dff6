package velverix.activitysdk;

/**
 * The settings an app passes to Api.startContext. Api keeps them in CommonPrefs, so a restart
 * after a reboot uses the same values.
 */
public class SdkConfig {

	private boolean analyticsTrackingAllowed = false;
	private boolean ruleEngineEventAllowed = false;
	private boolean debuggingAllowed = false;
	private String gcmSenderId = "";

	public boolean getAnalyticsTrackingStateAllowed() {
		return analyticsTrackingAllowed;
	}

	public void setAnalyticsTrackingAllowedState(boolean allowed) {
		this.analyticsTrackingAllowed = allowed;
	}

	public boolean getRuleEngineEventAllowedState() {
		return ruleEngineEventAllowed;
	}

	public void setRuleEngineEventStateAllowed(boolean allowed) {
		this.ruleEngineEventAllowed = allowed;
	}

	public boolean getDebuggingStateAllowed() {
		return debuggingAllowed;
	}

	public void setDebuggingStateAllowed(boolean allowed) {
		this.debuggingAllowed = allowed;
	}

	public String getGcmSenderId() {
		return gcmSenderId;
	}

	public void setGcmSenderId(String gcmSenderId) {
		this.gcmSenderId = gcmSenderId;
	}
}
