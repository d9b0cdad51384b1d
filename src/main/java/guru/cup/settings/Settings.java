/*
 * Holds shared constants and app-wide settings as static state. JSON key and unit-symbol constants
 * name fields and units used elsewhere. The measurement getters read a unit string from shared
 * preferences and, when it is missing, have initMeasurements write a default chosen from the
 * locale country before reading it again. Promotion country and promotion file name live only in
 * static fields, so they last for the process and the Context arguments of their accessors are not
 * used. Video lookups pick a size-prefixed raw resource from the display's smaller side and cache
 * that prefix after the first call.
 */
package guru.cup.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import guru.cup.coffee.R;
import guru.cup.helper.SharedPreferencesHelper;

import java.util.HashMap;

public class Settings {

    public static final String SHARED_PREFERENCES_FILE = "coffee.cup.guru";

    public static final String JSON_KEY_TUTORIALS = "tutorials";

    public static final String JSON_KEY_METHODS = "methods";

    public static final String JSON_KEY_METHOD_AEROPRESS = "aeropress";
    public static final String JSON_KEY_METHOD_CHEMEX = "chemex";
    public static final String JSON_KEY_METHOD_CUPPING = "cupping";
    public static final String JSON_KEY_METHOD_HARIVO = "hariov60";
    public static final String JSON_KEY_METHOD_FRENCHPRESS = "frenchpress";

    public static final String JSON_KEY_RECIPES = "recipes";

    public static final String JSON_KEY_STEPS = "stepTemplates";
    public static final String JSON_KEY_STEPS_TEMPLATE_ID = "templateId";
    public static final String JSON_KEY_STEPS_PARAMS = "parameters";
    public static final String JSON_KEY_STEPS_PARAMS_UNIT = "unit";
    public static final String JSON_KEY_STEPS_PARAMS_VALUE = "value";
    public static final String JSON_KEY_STEPS_NOTE = "note";
    public static final String JSON_KEY_STEPS_DURATION = "duration";

    public static final String JSON_KEY_INGREDIENT_COFFEE = "coffee";
    public static final String JSON_KEY_INGREDIENT_TIME = "t";
    public static final String JSON_KEY_INGREDIENT_TEMPERATURE = "T";
    public static final String JSON_KEY_INGREDIENT_WATER = "water";
    public static final String JSON_KEY_INGREDIENT_ICE = "ice";
    public static final String JSON_KEY_INGREDIENT_QTY = "qty";
    public static final String JSON_KEY_INGREDIENT_AUTHOR = "author";
    public static final String JSON_KEY_INGREDIENT_GRIND = "grinder";
    public static final String JSON_KEY_INGREDIENT_GRIND_SIZE = "grind-size";
    public static final String JSON_KEY_INGREDIENT_METHOD = "method";

    /**
     * Maps grind-size levels 1 through 8 to display labels, filled once by the static block below;
     * a level outside 1..8 gives null from get.
     */
    public static final HashMap<Integer, String> JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE = new HashMap<>();

    static {
        JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE.put(1, "Extra Fine");
        JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE.put(2, "Fine");
        JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE.put(3, "Medium-Fine");
        JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE.put(4, "Medium");
        JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE.put(5, "Medium-Coarse");
        JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE.put(6, "Coarse");
        JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE.put(7, "Extra Coarse");
        JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE.put(8, "No Grind");
    }

    public static final String DEFAULT_PROMOTION_FILE_NAME = "shops";
    /**
     * Step parameter name for water, the same string as the water ingredient key.
     */
    public static final String STEP_PARAM_WATER = JSON_KEY_INGREDIENT_WATER;

    public static final String MEASURE_GRAM = "g";
    public static final String MEASURE_MILLILITER = "ml";
    public static final String MEASURE_OUNCE = "oz";
    public static final String MEASURE_PERCENT = "%";
    public static final String MEASURE_FRACTION = MEASURE_PERCENT; // synonyms
    public static final String MEASURE_PART = "/";
    public static final String MEASURE_CELSIUS = "C";
    public static final String MEASURE_FAHRENHEIT = "F";
    public static final String MEASURE_SECOND = "s";
    public static final String MEASURE_MINUTE = "min";
    public static final String MEASURE_MULTIPLE = "x";
    public static final String MEASURE_TBSP = "tbsp";

    /**
     * Before LOLLIPOP_MR1 the theme-less overload is used; from that level on the drawable is
     * resolved against the context's theme.
     */
    public static Drawable getDrawable(Context context, int resourseId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            //noinspection deprecation
            return context.getResources().getDrawable(resourseId);
        } else {
            return context.getResources().getDrawable(resourseId, context.getTheme());
        }
    }

    /**
     * Null until savePromotionCountry stores a value; null or empty makes getCountryCode fall back
     * to the device lookup.
     */
    private static String promotionCountry;

    /**
     * Tries the SIM country ISO, then the network country ISO, then the country of the first
     * configured locale, stopping at the first non-empty one; returns an empty string when the
     * telephony service is unavailable. Nothing is cached, so each call repeats the lookup.
     */
    private static String getDeviceCountryCode(Context ctx) {
        TelephonyManager tm;
        tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String countryCode = tm.getSimCountryIso();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(countryCode)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                countryCode = ctx.getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                countryCode = ctx.getResources().getConfiguration().locale.getCountry();
            }
        }
        return countryCode;
    }

    public static String getCountryCode(Context ctx) {
        // A saved promotion country takes precedence; otherwise the device country is looked up
        // afresh on each call.
        return TextUtils.isEmpty(promotionCountry) ? getDeviceCountryCode(ctx) : promotionCountry;
    }

    public static void savePromotionCountry(Context ctx, String country) {
        promotionCountry = country;
    }

    /**
     * Starts as "shops" and is only replaced through savePromotionFileName, which maps null or
     * empty back to "shops", so the getter never returns null or empty.
     */
    private static String promotionFileName = DEFAULT_PROMOTION_FILE_NAME;

    public static String getPromotionFileName(Context ctx) {
        return promotionFileName;
    }
    public static void savePromotionFileName(Context ctx, String fileName) {
        promotionFileName = TextUtils.isEmpty(fileName) ? DEFAULT_PROMOTION_FILE_NAME : fileName;
    }

    public static float getCupSize(Context ctx) {

        // Reading the water unit may first write its default, so the switch below sees a stored
        // unit string.
        String cupSizeMeasure = Settings.getWatterMeasure(ctx);

        String cupSize = SharedPreferencesHelper.getString(ctx,
                ctx.getResources().getString(R.string.pref_key_measure_cup),
                ctx.getString(R.string.fragment_preferences_cup_0));
        // The stored cup string is split on spaces: for an ounce water unit the second token is
        // used with its comma turned into a dot and "oz" removed, otherwise the first token with
        // "g" and "ml" removed. A value shaped like "250ml 8,5oz" gives 8.5 in ounces and 250
        // otherwise; the ounce branch needs at least two tokens, and leftover non-numeric text
        // makes Float.valueOf throw NumberFormatException.
        String[] partsofString = cupSize.split(" ");
        switch (cupSizeMeasure) {
            case Settings.MEASURE_OUNCE:
                return Float.valueOf(partsofString[1].replace(",", ".").replace("oz", ""));
            case Settings.MEASURE_GRAM:
            default:
                return Float.valueOf(partsofString[0].replace("g", "").replace("ml", ""));
        }
    }

    /**
     * Returns the raw stored text, or the first cup choice resource when none is stored, without
     * writing that default.
     */
    public static String getCupSizeString(Context ctx) {

        return SharedPreferencesHelper.getString(ctx,
                ctx.getResources().getString(R.string.pref_key_measure_cup),
                ctx.getString(R.string.fragment_preferences_cup_0));
    }

    /**
     * Stored as given with no check; getCupSize later parses it, so it must follow the
     * space-separated format described there.
     */
    public static void saveCupSize(Context ctx, String size) {

        SharedPreferencesHelper.putString(ctx,
                ctx.getResources().getString(R.string.pref_key_measure_cup),
                size);
    }

    public static String getCoffeeMeasure(Context ctx) {

        // Reading with a null default is how a missing unit is detected; only the coffee entry is
        // then initialised, and the value is read again so the freshly written default is
        // returned. The water, temperature and ice getters below follow the same pattern.
        if (SharedPreferencesHelper.getString(ctx,
                ctx.getResources().getString(R.string.pref_key_measure_coffee), null)
                == null) {
            initMeasurements(ctx, InitElement.COFFEE);
        }

        return SharedPreferencesHelper.getString(ctx,
                ctx.getResources().getString(R.string.pref_key_measure_coffee), null);
    }

    public static String getWatterMeasure(Context ctx) {

        if (SharedPreferencesHelper.getString(ctx,
                ctx.getResources().getString(R.string.pref_key_measure_water), null)
                == null) {
            initMeasurements(ctx, InitElement.WATER);
        }

        return  SharedPreferencesHelper.getString(ctx,
                ctx.getResources().getString(R.string.pref_key_measure_water), null);
    }

    public static String getTemperatureMeasure(Context ctx) {

        if (SharedPreferencesHelper.getString(ctx,
                ctx.getResources().getString(R.string.pref_key_measure_temperature), null)
                == null) {
            initMeasurements(ctx, InitElement.TEMPERATURE);
        }

        return SharedPreferencesHelper.getString(ctx,
                ctx.getResources().getString(R.string.pref_key_measure_temperature), null);
    }

    public static String getIceMeasure(Context ctx) {

        if (SharedPreferencesHelper.getString(ctx,
                ctx.getResources().getString(R.string.pref_key_measure_ice), null)
                == null) {
            initMeasurements(ctx, InitElement.ICE);
        }

        return SharedPreferencesHelper.getString(ctx,
                ctx.getResources().getString(R.string.pref_key_measure_ice), null);
    }

    /**
     * Builds a comma-separated list of len question marks, e.g. 3 gives "?,?,?"; len * 2 - 1 is
     * exactly the final length, here 5.
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Size prefix of the video resource names, computed on the first getVideoPath call and kept
     * for the rest of the process, so later display changes do not alter it.
     */
    private static String _videoFolder;
    private static void videoFolder(Context ctx) {

        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Using the smaller side keeps the choice the same in portrait and landscape: a 1080x1920
        // screen gives 1080 and therefore "v1200_", a 720x1280 screen gives 720 and "v750_".
        int width = (metrics.widthPixels < metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;

        if(width < 600) {
            _videoFolder = "v350_";
        } else
        if(width < 1000) {
            _videoFolder = "v750_";
        } else {
            _videoFolder = "v1200_";
        }
    }

    public static String getVideoPath(Context ctx, String fileName) throws NullPointerException {

        String path;

        if(ctx == null) {
            throw new NullPointerException("Context is empty");
        }

        if(_videoFolder == null) {
            videoFolder(ctx);
        }

        Log.d("Video file", _videoFolder + fileName);

        // getIdentifier returns 0 when no raw resource has that name, in which case the returned
        // URI ends in "/0"; otherwise the URI addresses the resource by its numeric id in this
        // package.
        int resourceId = ctx.getResources().getIdentifier(_videoFolder + fileName, "raw", ctx.getPackageName());
        path = "android.resource://" + ctx.getPackageName() + "/" + resourceId;

        return path;
    }

    /**
     * Writes every default unconditionally, overwriting any units, cup size and sound setting the
     * user already chose.
     */
    public static void initMeasurements(Context ctx) {
        initMeasurements(ctx, InitElement.ALL);
    }

    private static void initMeasurements (Context ctx, InitElement el) {

        Resources resources = ctx.getResources();
        // Imperial units are picked only when the first configuration locale's country is US; this
        // uses the locale alone, not the SIM or network country used by getDeviceCountryCode.
        String country = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                ? resources.getConfiguration().locale.getCountry()
                : resources.getConfiguration().getLocales().get(0).getCountry();
        boolean isImperialSystem = country.toUpperCase().equals("US");

        // Each block writes one preference when el is ALL or its own element: coffee and ice
        // become ounces or grams, water ounces or milliliters, temperature Fahrenheit or Celsius.
        if (el.equals(InitElement.ALL) || el.equals(InitElement.COFFEE)) {
            SharedPreferencesHelper.putString(ctx,
                    resources.getString(R.string.pref_key_measure_coffee),
                    isImperialSystem ?
                            resources.getString(R.string.fragment_preferences_oz) :
                            resources.getString(R.string.fragment_preferences_g));
        }

        if (el.equals(InitElement.ALL) || el.equals(InitElement.WATER)) {
            SharedPreferencesHelper.putString(ctx,
                    resources.getString(R.string.pref_key_measure_water),
                    isImperialSystem ?
                            resources.getString(R.string.fragment_preferences_oz) :
                            resources.getString(R.string.fragment_preferences_ml));
        }

        if (el.equals(InitElement.ALL) || el.equals(InitElement.TEMPERATURE)) {
            SharedPreferencesHelper.putString(ctx,
                    resources.getString(R.string.pref_key_measure_temperature),
                    isImperialSystem ?
                            resources.getString(R.string.fragment_preferences_f) :
                            resources.getString(R.string.fragment_preferences_c));
        }

        if (el.equals(InitElement.ALL) || el.equals(InitElement.ICE)) {
            SharedPreferencesHelper.putString(ctx,
                    resources.getString(R.string.pref_key_measure_ice),
                    isImperialSystem ?
                            resources.getString(R.string.fragment_preferences_oz) :
                            resources.getString(R.string.fragment_preferences_g));
        }

        // Cup size and sound do not depend on the locale: the cup always becomes the first cup
        // choice and sound is switched on.
        if (el.equals(InitElement.ALL) || el.equals(InitElement.CUP)) {
            SharedPreferencesHelper.putString(ctx,
                    resources.getString(R.string.pref_key_measure_cup),
                    resources.getString(R.string.fragment_preferences_cup_0));
        }
        if (el.equals(InitElement.ALL) || el.equals(InitElement.SOUND)) {
            SharedPreferencesHelper.putBoolean(ctx,
                    resources.getString(R.string.pref_key_measure_sound),
                    true);
        }
    }

    /**
     * Selects which preference initMeasurements writes; ALL writes all six.
     */
    enum InitElement {
        ALL,
        COFFEE,
        WATER,
        TEMPERATURE,
        ICE,
        CUP,
        SOUND
    }

}
