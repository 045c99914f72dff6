package velverix.context.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;

/**
 * Device facts for the payloads, and the start of the campaign screen.
 */
public class CampaignDisplay {

	private static boolean debug = false;

	public static void setDebug(boolean enabled) {
		debug = enabled;
	}

	/**
	 * URL-encodes the text as UTF-8, so it can travel as a query value.
	 */
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 0 gives the free and 1 the total memory in bytes, read from /proc/meminfo; 0 if unreadable.
	 */
	public static long getRamInfo(int type) {
		String key = type == 0 ? "MemFree:" : "MemTotal:";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(key)) {
					return Long.parseLong(line.substring(key.length()).replace("kB", "").trim()) * 1024;
				}
			}
		} catch (Exception e) {
		} finally {
			FileUtils.closeQuietly(reader);
		}
		return 0;
	}

	/**
	 * Internal storage is the data directory, the other the external storage; sizes in bytes.
	 */
	public static long getFreeSpace(boolean internal) {
		return storage(internal).getFreeSpace();
	}

	public static long getTotalSpace(boolean internal) {
		return storage(internal).getTotalSpace();
	}

	private static File storage(boolean internal) {
		return internal ? Environment.getDataDirectory() : Environment.getExternalStorageDirectory();
	}

	/**
	 * Reads an analytics key ("com.velverix.analytics." + name) from the app's manifest meta-data;
	 * "" when it is missing.
	 */
	public static String getMetaData(Context context, String name) {
		try {
			String value = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("com.velverix.analytics." + name);
			return value == null ? "" : value;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Starts UIEeventsHandler on the named layout with the campaign's id and data.
	 */
	public static void showCampaign(Context context, String layoutName, String cmpId, String cmpData) {
		Intent intent = new Intent(context, UIEeventsHandler.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("resid", NotificationHelper.getResourceId(context, "layout", layoutName));
		intent.putExtra("cmpid", cmpId);
		intent.putExtra("cmpdata", cmpData);
		context.startActivity(intent);
	}
}
