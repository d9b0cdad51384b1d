/*
 * Sends Google Analytics event and screen-view hits through a Tracker the caller supplies. Each
 * event method uses one fixed category (APP, RECIPE, LOG or METHOD), sends the Event code as the
 * action and builds the label from the Event's readable name plus recipe, method or free-text
 * details. The shorter overloads forward to the fullest method of their group.
 */
package guru.cup.settings;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;

public class Analitics {
    /**
     * Each constant pairs a readable name that starts the label with a code sent as the action;
     * names are concatenated as they are, so a trailing colon or space shows up in the label.
     */
    public enum Event {
        APP_FIRST_START ("App first start", "APP_FIRST_START"),
        APP_SHARED ("App shared", "APP_SHARED"),
        APP_FEEDBACK_PROVIDED ("Feedback provided", "APP_FEEDBACK_PROVIDED"),
        APP_REVIEW_ACCEPTED ("Review accepted", "APP_REVIEW_ACCEPTED"),
        APP_REVIEW_DECLINED ("Review declined", "APP_REVIEW_DECLINED"),
        APP_REVIEW_POSTPONED ("Review postponed", "APP_REVIEW_POSTPONED"),
        APP_WEV_VISITED ("Web visited ", "APP_WEV_VISITED"),
        APP_SETTINGS_UPDATED("Settings updated:", "APP_SETTINGS_UPDATED"),
        APP_TUTORIAL_CLOSED("Tutorial closed", "APP_TUTORIAL_CLOSED"),
        METHOD_SELECTED ("Method selected:", "METHOD_SELECTED"),
        RECIPE_SELECTED ("Recipe selected:", "RECIPE_SELECTED"),
        RECIPE_FAVORITE_ADDED ("Recipe added favorite:", "RECIPE_FAVORITE_ADDED"),
        RECIPE_FAVORITE_REMOVED ("Recipe removed favorite:", "RECIPE_FAVORITE_REMOVED"),
        RECIPE_STARTED ("Recipe started prepare:", "RECIPE_STARTED"),
        RECIPE_STEP_DONE ("Recipe step done: ", "RECIPE_STEP_DONE"),
        RECIPE_CANCELED ("Recipe canceled:", "RECIPE_CANCELED"),
        RECIPE_FINISHED ("Recipe finished:", "RECIPE_FINISHED"),
        LOG_PHOTO_TAKEN ("Log photo taken:", "LOG_PHOTO_TAKEN"),
        LOG_PHOTO_VIEWED ("Log photo viewed:", "LOG_PHOTO_VIEWED"),
        LOG_CREATED ("Log created:", "LOG_CREATED"),
        LOG_UPDATED ("Log updated:", "LOG_UPDATED"),
        LOG_DELETED ("Log deleted:", "LOG_DELETED"),
        LOG_CLEARED ("Log cleared", "LOG_CLEARED");

        String name = "";
        String code = "";

        Event(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

    }

    public static void trackAppEvent(Tracker tracker, Event action) {
        trackAppEvent(tracker, action, "");
    }
    /**
     * The value is appended after " : " only when non-empty, e.g. APP_SETTINGS_UPDATED with
     * "units" gives "Settings updated: : units", while null or "" gives "Settings updated:".
     */
    public static void trackAppEvent(Tracker tracker, Event action, String value) {
        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("APP")
                        .setAction(action.getCode())
                        .setLabel(action.getName() + ((value != null && value.length() > 0) ? " : " + value : ""))
                        .build()
        );
    }


    /**
     * String.replace removes every "Activity" occurrence, e.g. "ActivityCreateLog" becomes
     * "CreateLog"; the name is set on the tracker before the screen-view hit is sent.
     */
    public static void trackAppScreen(Tracker tracker, String screen) {
        // Set screen name without the "Activity" part.
        tracker.setScreenName(screen.replace("Activity",""));

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackRecipeEvent(Tracker tracker, Analitics.Event action, RecipeModel recipe) {
        trackRecipeEvent(tracker, action, recipe, null);
    }

    /**
     * recipe is dereferenced, so it must not be null; the value is appended with no separator,
     * e.g. RECIPE_STARTED, recipe "Drip" with id 7 and value "x" give "Recipe started prepare: :
     * Drip (7)x".
     */
    public static void trackRecipeEvent(Tracker tracker, Analitics.Event action, RecipeModel recipe, String value) {
        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("RECIPE")
                        .setAction(action.getCode())
                        .setLabel(action.getName() + " : " + recipe.getName() + " ("+recipe.getId()+")" + ((value != null && value.length() > 0) ? value : ""))
                        .build()
        );
    }

    public static void trackLogEvent(Tracker tracker, Analitics.Event action, RecipeModel recipe) {
        trackLogEvent(tracker, action, recipe, "");
    }

    public static void trackLogEvent(Tracker tracker, Analitics.Event action, String value) {
        trackLogEvent(tracker, action, null, value);
    }

    /**
     * A null recipe adds nothing to the label, e.g. LOG_CLEARED with no recipe and no value gives
     * "Log cleared : ".
     */
    public static void trackLogEvent(Tracker tracker, Analitics.Event action, RecipeModel recipe, String value) {
        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("LOG")
                        .setAction(action.getCode())
                        .setLabel(action.getName() + " : " + (recipe != null ? recipe.getName() + " ("+recipe.getId()+")" : "") + ((value != null && value.length() > 0) ? value : ""))
                        .build()
        );
    }

    /**
     * method is dereferenced, so it must not be null; e.g. METHOD_SELECTED with method "Drip" and
     * id 3 gives "Method selected: : Drip (3)".
     */
    public static void trackMethodEvent(Tracker tracker, Event action, MethodModel method) {
        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("METHOD")
                .setAction(action.getCode())
                .setLabel(action.getName() + " : " + method.getName() + " (" + method.getId() + ")")
                .build()
        );
    }

}
