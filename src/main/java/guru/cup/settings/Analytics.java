/*
 * Sends usage events to Firebase Analytics unless the user has opted out. Each public method first
 * asks optedOut, which reads the tracking flag from shared preferences, and returns without
 * logging when it is true. Otherwise it either sets the current screen name or fills a Bundle with
 * parameters and logs it under the name carried by an Event constant. Shop visits take their
 * country from Settings.getCountryCode.
 */
package guru.cup.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import guru.cup.db.model.RecipeModel;
import guru.cup.helper.Constants;
import guru.cup.helper.SharedPreferencesHelper;

public class Analytics {

    /**
     * True once the user has turned reports off in DiagnosticAndUsageActivity; nothing is sent
     * then.
     */
    private static boolean optedOut(Context context) {
        return SharedPreferencesHelper.getBoolean(context, Constants.TRACKING_PREF_KEY, false);
    }

    public static void setScreenName(Activity activity, String screenName) {
        if (optedOut(activity)) {
            return;
        }
        // Every occurrence of "Activity" is removed, so "RecipeActivity" is reported as "Recipe";
        // screenName must not be null because replace is called on it.
        FirebaseAnalytics.getInstance(activity)
                .setCurrentScreen(activity, screenName.replace("Activity", ""), null);
    }

    @SuppressWarnings("unused")
    public static void trackEvent(Context context, Event event, RecipeModel recipeModel) {
        if (optedOut(context)) {
            return;
        }
        Bundle bundle = new Bundle();
        // A null recipe sends the event with an empty bundle; otherwise the brew method is always
        // added, but the recipe id only for recipes where isMine() is false.
        if (recipeModel != null) {
            String recipeId = recipeModel.getId();
            String method = recipeModel.getMethod();
            if (!recipeModel.isMine()) {
                bundle.putString("item_id", recipeId);
            }
            bundle.putString("method", method);
        }

        FirebaseAnalytics.getInstance(context)
                .logEvent(event.code, bundle);
    }

    public static void trackSettingsEvent(Context context, Event event, String changedSettingName, String value) {
        if (optedOut(context)) {
            return;
        }
        Bundle bundle = new Bundle();
        // Name and value are joined into one parameter, e.g. "units" and "oz" give "units = oz".
        bundle.putString("item_name", changedSettingName + " = " + value);

        FirebaseAnalytics.getInstance(context)
                .logEvent(event.code, bundle);
    }

    public static void trackShopVisited(Context context, String brand, String promotion) {
        if (optedOut(context)) {
            return;
        }
        Bundle bundle = new Bundle();
        // Both ids end in the upper-cased country, so brand "X" and promotion "Y" with country
        // "de" give group_id "X-DE" and item_id "Y-DE"; an empty country code leaves a trailing
        // dash.
        String countryCode = Settings.getCountryCode(context).toUpperCase();
        String ccgItemId = brand + "-" + countryCode;
        String internalItemId = promotion + "-" + countryCode;

        bundle.putString("group_id", ccgItemId);
        bundle.putString("item_id", internalItemId);

        FirebaseAnalytics.getInstance(context)
                .logEvent(Event.SHOP_VISITED.code, bundle);
    }

    public enum Event {
        RECIPE_FAVORITE_ADDED("ccg_recipe_liked"),
        RECIPE_FAVORITE_REMOVED("ccg_recipe_unliked"),
        RECIPE_STARTED("ccg_recipe_started"),
        RECIPE_FINISHED("ccg_recipe_finished"),
        RECIPE_CREATED("ccg_recipe_created"),
        RECIPE_UPDATED("ccg_recipe_updated"),
        RECIPE_DELETED("ccg_recipe_deleted"),
        LOG_CREATED("ccg_log_entry_created"),
        LOG_UPDATED("ccg_log_entry_updated"),
        LOG_DELETED("ccg_log_entry_deleted"),
        LOG_CLEARED("ccg_log_cleared"),
        APP_SETTINGS_UPDATED("ccg_setting_updated"),
        SHOP_VISITED("ccg_shop_visited");

        /**
         * Event name handed to logEvent.
         */
        String code;
        Event(String code) {
            this.code = code;
        }
    }
}
