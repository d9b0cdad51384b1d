package guru.cup.helper;

import android.content.Context;
import android.content.SharedPreferences;

import guru.cup.settings.Settings;

/**
 * Reads and writes the app's preferences file.
 */
public class SharedPreferencesHelper {

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(Settings.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defValue) {
        return get(context).getFloat(key, defValue);
    }

    public static void putFloat(Context context, String key, float value) {
        get(context).edit().putFloat(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static void removeInt(Context context, String key) {
        get(context).edit().remove(key).apply();
    }

    public static void removeFloat(Context context, String key) {
        get(context).edit().remove(key).apply();
    }

    public static void removeString(Context context, String key) {
        get(context).edit().remove(key).apply();
    }
}
