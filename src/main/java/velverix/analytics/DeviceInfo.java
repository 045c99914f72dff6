/*
 * Gathers device, locale, app-version, memory and storage details and shapes them into three
 * payloads. buildAnalyticsJson returns a URL-encoded JSON string with underscore keys plus the
 * AnalyticsCustomData preferences. buildTrackingJson returns a flat object with short keys that
 * also carries the device id, and buildPayload returns an object split into sections chosen by its
 * flags. Each builder calls the small getters above it, so changing one getter's format changes
 * every payload that uses it.
 */
package velverix.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.CampaignDisplay;

public class DeviceInfo {
	public static String getOsName() {
		return "Android";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getPlatformVersion() {
		// Dots become colons behind a leading a, e.g. release 4.4.2 gives a4:4:2.
		return "a" + Build.VERSION.RELEASE.replaceAll("\\.", ":");
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * Width and height in pixels of the default display, e.g. 1080x1920.
	 */
	public static String getResolution(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	/**
	 * Only a NullPointerException, such as one from a missing telephony service, is turned into an
	 * empty name.
	 */
	public static String getCarrierName(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return manager.getNetworkOperatorName();
		} catch (NullPointerException e) {
			return "";
		}
	}

	public static String getLocale() {
		Locale locale = Locale.getDefault();

		// Language and country joined by an underscore, e.g. en_US; a locale with no country gives
		// en_.
		return locale.getLanguage() + "_" + locale.getCountry();
	}

	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public static String getAppVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (NameNotFoundException e) {
			return "1.0";
		}
	}

	/**
	 * Same lookup as getAppVersionName but with dots turned into colons, e.g. 2.1.0 becomes 2:1:0;
	 * a null or empty versionName is returned unchanged.
	 */
	public static String getAppVersionNormalized(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String v = packageInfo.versionName;
			if (v != null && v.length() > 0) {
				v = v.replaceAll("\\.", ":");
			}
			return v;
		} catch (NameNotFoundException e) {
			return "1.0";
		}
	}

	public static String getAppVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The integer code as a string, or 0 when the package is not found.
			return packageInfo.versionCode + "";
		} catch (NameNotFoundException e) {
			return 0 + "";
		}
	}

	public static String getAppPackageName(Context context) {
		try {
			return context.getPackageName();
		} catch (Exception e) {
			return "1.0";
		}
	}

	public static String buildAnalyticsJson(Context context) {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("_device", DeviceInfo.getDeviceModel());
			jsonObj.put("_os", DeviceInfo.getOsName());
			jsonObj.put("_os_version", DeviceInfo.getOsVersion());
			jsonObj.put("_carrier", DeviceInfo.getCarrierName(context));
			jsonObj.put("_resolution", DeviceInfo.getResolution(context));
			jsonObj.put("_locale", DeviceInfo.getLocale());
			// The zone offset at the current instant, so daylight saving is included, converted
			// from milliseconds to seconds; e.g. UTC+5:30 gives 19800000 / 1000 = 19800.
			jsonObj.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 + "");

			jsonObj.put("_app_version", DeviceInfo.getAppVersionName(context));
			jsonObj.put("_app_code", DeviceInfo.getAppVersionCode(context));
			jsonObj.put("_app_package", DeviceInfo.getAppPackageName(context));

			SharedPreferences analyticsPrefs = context.getSharedPreferences("AnalyticsCustomData",
					Context.MODE_PRIVATE);
			// Every stored custom entry is copied in. Keys that already start with an underscore
			// keep their name and can replace a fixed key such as _device, while other keys get a
			// _custom_ prefix, e.g. plan becomes _custom_plan.
			Map<String, ?> customData = analyticsPrefs.getAll();
			if (customData != null && customData.entrySet() != null && customData.entrySet().size() > 0) {
				for (Map.Entry<String, ?> entry : customData.entrySet()) {
					if (entry.getKey().startsWith("_")) {
						jsonObj.put(entry.getKey(), entry.getValue());
					} else {
						jsonObj.put("_custom_" + entry.getKey(), entry.getValue());
					}
				}
			}
		} catch (JSONException e) {
			// A JSON failure keeps the fields put so far, and that partial object is still encoded
			// below.
			e.printStackTrace();
		}

		String payLoad = jsonObj.toString();
		// URL-encoded as UTF-8; the raw JSON is returned if that encoding is unavailable.
		try {
			return URLEncoder.encode(payLoad, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return payLoad;
		}
	}

	/**
	 * Any exception stops filling at the failing key, and the keys put so far are returned; did
	 * can be empty while the device id is still being fetched.
	 */
	public static JSONObject buildTrackingJson(Context context) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("did", Api.getDeviceId(context));
			jsonObj.put("d", DeviceInfo.getDeviceModel());
			jsonObj.put("p", DeviceInfo.getOsName());
			jsonObj.put("pv", DeviceInfo.getPlatformVersion());
			jsonObj.put("c", DeviceInfo.getCarrierName(context));
			jsonObj.put("r", DeviceInfo.getResolution(context));
			jsonObj.put("cc", DeviceInfo.getCountryCode());
			jsonObj.put("l", DeviceInfo.getLocale());
			jsonObj.put("tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 + "");
			jsonObj.put("av", DeviceInfo.getAppVersionNormalized(context));
			jsonObj.put("ac", DeviceInfo.getAppVersionCode(context));
			jsonObj.put("ap", DeviceInfo.getAppPackageName(context));
			jsonObj.put("rf", CampaignDisplay.getRamInfo(0));
			jsonObj.put("rt", CampaignDisplay.getRamInfo(1));
			jsonObj.put("sif", CampaignDisplay.getFreeSpace(true));
			jsonObj.put("sit", CampaignDisplay.getTotalSpace(true));
			jsonObj.put("sef", CampaignDisplay.getFreeSpace(false));
			jsonObj.put("set", CampaignDisplay.getTotalSpace(false));

		} catch (Exception e) {

		}

		return jsonObj;
	}

	/**
	 * deviceinfo and appinfo are added only when their flags ask for them, while places, ram and
	 * space are always tried. Each section has its own try, so a failing section is left out and
	 * the others are kept.
	 */
	public static JSONObject buildPayload(Context context, boolean appInfoRequired, boolean deviceInfoRequired) {
		JSONObject jsonObj = new JSONObject();

		if (deviceInfoRequired) {
			try {
				JSONObject jsonDeviceInfo = new JSONObject();
				jsonDeviceInfo.put("_d", DeviceInfo.getDeviceModel());
				jsonDeviceInfo.put("_p", DeviceInfo.getOsName());
				jsonDeviceInfo.put("_pv", DeviceInfo.getOsVersion());
				jsonDeviceInfo.put("_c", DeviceInfo.getCarrierName(context));
				jsonDeviceInfo.put("_r", DeviceInfo.getResolution(context));
				jsonDeviceInfo.put("_cc", DeviceInfo.getCountryCode());
				jsonDeviceInfo.put("_l", DeviceInfo.getLocale());
				jsonDeviceInfo.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 + "");

				jsonObj.put("deviceinfo", jsonDeviceInfo);
			} catch (Exception e) {
			}
		}

		if (appInfoRequired) {
			try {
				JSONObject jsonAppInfo = new JSONObject();
				jsonAppInfo.put("_av", DeviceInfo.getAppVersionName(context));
				jsonAppInfo.put("_ac", DeviceInfo.getAppVersionCode(context));
				jsonAppInfo.put("_ap", DeviceInfo.getAppPackageName(context));

				jsonObj.put("appinfo", jsonAppInfo);
			} catch (Exception e) {
			}
		}

		try {
			// Only JSONException is caught here, so any other exception from getCurrentContext or
			// getLocationType reaches the caller.
			ContextData cd = new ContextSdk(context).getCurrentContext();
			JSONObject jsonPlaces = new JSONObject();
			jsonPlaces.put("_t", cd.getLocationType().toString());
			jsonObj.put("places", jsonPlaces);
		} catch (JSONException e) {
		}

		try {
			JSONObject jsonRam = new JSONObject();
			// Values are stored as strings by prefixing the empty string.
			jsonRam.put("_f", "" + CampaignDisplay.getRamInfo(0));
			jsonRam.put("_t", "" + CampaignDisplay.getRamInfo(1));
			jsonObj.put("ram", jsonRam);
		} catch (Exception e) {
		}

		try {
			JSONObject jsonSpace = new JSONObject();
			jsonSpace.put("_i_f", "" + CampaignDisplay.getFreeSpace(true));
			jsonSpace.put("_i_t", "" + CampaignDisplay.getTotalSpace(true));
			jsonSpace.put("_e_f", "" + CampaignDisplay.getFreeSpace(false));
			jsonSpace.put("_e_t", "" + CampaignDisplay.getTotalSpace(false));
			jsonObj.put("space", jsonSpace);
		} catch (Exception e) {
		}

		return jsonObj;
	}
}
