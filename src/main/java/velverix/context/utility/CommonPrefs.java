/*
 * Reads and writes single string, int, long and boolean values in one private SharedPreferences
 * file, keyed by the caller's key. All eight methods open the same file. Each save call writes one
 * value and commits before returning, so a load that follows sees it. Each load returns a fixed
 * default when the key is absent: an empty string, -1 or false.
 */
package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/*
 An implemenation for common access of shared preferences and methods.

 */
public class CommonPrefs {

    /**
     * commit() writes to storage synchronously on the calling thread, unlike apply(), so this call
     * blocks until the write finishes.
     */
    public static void saveString(String key, String value, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "CommonSharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String loadString(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "CommonSharedPrefs", Context.MODE_PRIVATE);
        // The "" default means a stored empty string and a missing key return the same value.
        return pref.getString(key, "");
    }

    /**
     * Same write path as saveString, using putInt.
     */
    public static void saveInt(String key, int value, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "CommonSharedPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();

    }

    public static int loadInt(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "CommonSharedPrefs", Context.MODE_PRIVATE);
        // The -1 default means a stored -1 cannot be told apart from a missing key.
        return pref.getInt(key, -1);
    }

    public static void saveLong(String key, long value, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "CommonSharedPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();

    }

    public static long loadLong(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "CommonSharedPrefs", Context.MODE_PRIVATE);
        // As with loadInt, -1 doubles as the "absent" result.
        return pref.getLong(key, -1);
    }

    public static void saveBoolean(String key, boolean value, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "CommonSharedPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean loadBoolean(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "CommonSharedPrefs", Context.MODE_PRIVATE);
        // A missing key reads as false, the same as a stored false.
        return pref.getBoolean(key, false);
    }

}
