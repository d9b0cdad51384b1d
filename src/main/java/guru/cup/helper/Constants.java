/*
 * Shared constants: contact and policy strings, language defaults, a count, preference and lookup
 * key names, and the brew-method identifier strings.
 */
package guru.cup.helper;

public class Constants {

    public static final String email = "contact@brewapp.example";
    public static final String website = "http://brewapp.example";
    public static final String policy = "https://www.iubenda.com/privacy-policy/POLICY_ID";


    public static final String DEFAULT_LANGUAGE = "en";
    /**
     * The second language default is the wildcard "*", while the first is the "en" code.
     */
    public static final String DEFAULT_LANGUAGE_SECOND = "*";
    public static final int REVIEW_FINISHED_COUNT = 3;

    public static final String LOG_COFFEE_VALUE = "logCoffeeValue";
    public static final String LOG_COFFEE_MEASURE = "logCoffeeMeasure";
    public static final String LAST_CHECK_KEY = "lastCheckKey";

    public static final String QUERY_KEY = "queryKey";
    /**
     * The stored key string differs in spelling from what the constant name suggests, so code
     * matching on the raw string must use it exactly as written.
     */
    public static final String TRACKING_PREF_KEY = "google_analitics_check";


    public static final String INGREDIENTS_KEY = "ingredientsKey";


    /**
     * METHOD_KEY holds "categoryId", not a method-named string, so the raw key and the constant
     * name differ; the five METHOD_ values below are plain identifier strings.
     */
    public final static String METHOD_KEY = "categoryId";
    public final static String METHOD_AEROPRESS = "aeropress";
    public final static String METHOD_CUPPING = "cupping";
    public final static String METHOD_CHEMAX = "chemex";
    public final static String METHOD_FRENCHPRESS = "frenchpress";
    public final static String METHOD_HARIVO = "hariov60";
    public final static String RECIPE_KEY = "recipeId";
    public final static String LOG_KEY = "logId";
    public final static String STEP_KEY = "stepKey";
}
