/*
 * Holds one coffee recipe and moves it between the "recipes" SQLite table, Android parcels and a
 * compact share JSON string. Rows are read through a Cursor, with an optional column prefix, or by
 * querying one id; setFavorite and setAsSeen write flag changes back to that row. Ingredients and
 * steps stay as JSON arrays throughout: getIngredientForStep turns one step into display strings,
 * and copy and createNew build editable recipes owned by the user. getJsonForShare and the String
 * constructor are inverses that rename fields to and from one-letter keys. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package guru.cup.db.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.data.StepHelper;
import guru.cup.coffee.recipes.edit.process.detail.StepDetailFragment;
import guru.cup.db.RecipesContract;
import guru.cup.helper.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every constructor and factory fills the same fields, but each sets only some of them; the rest
 * stay null until a setter runs.
 */
public class RecipeModel implements Parcelable {
    /**
     * Compared exactly, case-sensitive, with the stored method variant by isInverted; createNew
     * gives aeropress recipes TYPE_STANDARD instead.
     */
    private static final String TYPE_INVERTED = "inverted";
    private static final String TYPE_STANDARD  = "standard";
    /**
     * isMine checks the owner against OWNER_PRIVATE, so this value alone decides canBeEdited and
     * canBeDeleted; setAuthorAndOwnerAsMe sets it together with AUTHOR_ME.
     */
    private static final String OWNER_PRIVATE  = "private";
    private static final String AUTHOR_ME  = "me";

    /**
     * Lets Parcelable unpacking rebuild instances through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public RecipeModel createFromParcel(Parcel in) {
            return new RecipeModel(in);
        }

        @Override
        public RecipeModel[] newArray(int size) {
            return new RecipeModel[size];
        }
    };

    /**
     * Row key used in the "_id= ?" where clauses of setFavorite and setAsSeen; canBeCopied calls
     * equals on it, so it must be set before that call.
     */
    public String _ID;
    private String _OWNER;
    /**
     * Both timestamps are whole seconds since the epoch, from Date.getTime() / 1000; new, copied
     * and imported recipes start with _UPDATED at 0.
     */
    private Integer _CREATED;
    private Integer _UPDATED;
    private String _METHOD_ID;
    private String _AUTHOR;
    private String _METHOD_VARIANT;
    private String _NAME;
    /**
     * Boxed flags: isNew, isUpdated and isFavorite unbox them, so they depend on a constructor or
     * factory having assigned them.
     */
    private Boolean _NEW;
    private Boolean _IS_UPDATED;
    /**
     * Maps a language key to the recipe name; createNewJsonName and copy write only "en", while
     * share import also accepts "*".
     */
    private JSONObject _JSON_NAME;
    /**
     * Ingredients are objects with "measure", "value" and an optional "unit"; steps are objects
     * with "templateId" and optional "parameters" (each with "unit" and "value"), "duration" and
     * "note".
     */
    private JSONArray _INGREDIENTS, _STEPS;
    private Integer _TOTAL_TIME_IN_SECONDS;
    private Boolean _FAVORITE;

    /**
     * Never read from or written to the database; only the setters, getters and the parcel carry
     * these two values, with defaults "" and 1.
     */
    private String countOfCoffee = "";
    private double countOfCups = 1;

    /**
     * Used only by the factories, which then assign the fields they need.
     */
    private RecipeModel() {}

    public boolean isFavorite() {
        return _FAVORITE;
    }
    public boolean isNew() {return _NEW;}
    public boolean isUpdated() {return _IS_UPDATED;}
    /**
     * True only for method ids "aeropress" and "cupping"; all other methods return false.
     */
    public boolean hasNoCups() {
        return _METHOD_ID.equals("aeropress") || _METHOD_ID.equals("cupping");
    }



    /**
     * Changes the in-memory flag first, then stores 1 or 0 in the row whose _id matches; if no row
     * matches, the table is left as it was.
     */
    public void setFavorite(SQLiteDatabase database, boolean isFavorite) {
        _FAVORITE = isFavorite;
        ContentValues values = new ContentValues();
        values.put("favorite", _FAVORITE ? 1 : 0);
        database.update("recipes",
                values,
                "_id= ?",
                new String[]{_ID});
    }

    /**
     * Clears both flags in memory and in the row with a single update, so the two columns always
     * change together.
     */
    public void setAsSeen(SQLiteDatabase database) {
        _NEW = false;
        _IS_UPDATED = false;
        ContentValues values = new ContentValues();
        values.put("isNew", 0);
        values.put("isUpdated", 0);
        database.update("recipes",
                values,
                "_id= ?",
                new String[]{_ID});
    }


    public void setCountOfCups(double countOfCups) {
        this.countOfCups = countOfCups;
    }

    public void setCountOfCoffee(String countOfCoffee) {
        this.countOfCoffee = countOfCoffee;
    }

    /**
     * Reads the row the cursor is already on; the caller must position it. The prefix goes before
     * every column name, so aliased columns can be read, for example prefix "r_" reads "r_name"
     * and "r__id". A null prefix counts as empty.
     */
    public RecipeModel(Cursor cursor, String prefix) {
        if (prefix == null)
            prefix = "";

        // A null or closed cursor returns at once and leaves every field null.
        if (cursor == null || cursor.isClosed())
            return;
        try {
            _ID = cursor.getString(cursor.getColumnIndex(prefix + "_id"));
            _OWNER = cursor.getString(cursor.getColumnIndex(prefix + "owner"));
            _AUTHOR = cursor.getString(cursor.getColumnIndex(prefix + "author"));
            _METHOD_VARIANT = cursor.getString(cursor.getColumnIndex(prefix + "methodVariant"));
            // Any stored integer of 1 or more counts as true; 0 and negative values count as
            // false.
            _NEW = cursor.getInt(cursor.getColumnIndex(prefix + "isNew")) >= 1;
            _IS_UPDATED = cursor.getInt(cursor.getColumnIndex(prefix + "isUpdated")) >= 1;
            _CREATED =  cursor.getInt(cursor.getColumnIndex(prefix + "createdAt"));
            _UPDATED =  cursor.getInt(cursor.getColumnIndex(prefix + "lastUpdatedAt"));
            _NAME =  cursor.getString(cursor.getColumnIndex(prefix + "name"));
            // Malformed name, ingredients or steps JSON becomes an empty object or array, so later
            // getters get an empty result instead of an exception.
            try {
                _JSON_NAME = new JSONObject(
                        cursor.getString(cursor.getColumnIndex(prefix + "JSON_name")));
            } catch (JSONException e) {
                _JSON_NAME = new JSONObject();
            }
            _METHOD_ID = cursor.getString(cursor.getColumnIndex(prefix + "methodId"));
            try {
                _INGREDIENTS = new JSONArray(
                        cursor.getString(cursor.getColumnIndex(prefix + "ingredients")));
            } catch (JSONException e) {
                _INGREDIENTS = new JSONArray();
            }
            try {
                _STEPS = new JSONArray(
                        cursor.getString(cursor.getColumnIndex(prefix + "steps")));
            } catch (JSONException e) {
                _STEPS = new JSONArray();
            }
            _TOTAL_TIME_IN_SECONDS = cursor.getInt(cursor.getColumnIndex(prefix + "totalTime"));
            _FAVORITE = cursor.getInt(cursor.getColumnIndex(prefix + "favorite")) >= 1;
        } catch (IllegalStateException | StaleDataException e) {
           e.printStackTrace();
        }
    }

    /**
     * Loads one row by id with the contract's default projection and closes its own cursor. When
     * no row matches, every field stays null. Unlike the cursor constructor, no prefix is used and
     * only IllegalStateException is caught.
     */
    public RecipeModel(SQLiteDatabase database, String id) {
        String selection = "_id = ?  ";
        String[] selectionArgs = new String[]{id};

        Cursor cursor = database.query("recipes", RecipesContract.Recipes.defaultProjections, selection, selectionArgs, null, null,
                "_id  ASC ");

        if (cursor != null && cursor.moveToFirst()) {
            try {
                _ID = cursor.getString(cursor.getColumnIndex("_id"));
                _OWNER = cursor.getString(cursor.getColumnIndex("owner"));
                _AUTHOR = cursor.getString(cursor.getColumnIndex("author"));
                _METHOD_VARIANT = cursor.getString(cursor.getColumnIndex("methodVariant"));
                _NEW = cursor.getInt(cursor.getColumnIndex("isNew")) >= 1;
                _IS_UPDATED = cursor.getInt(cursor.getColumnIndex("isUpdated")) >= 1;
                _CREATED = cursor.getInt(cursor.getColumnIndex("createdAt"));
                _UPDATED = cursor.getInt(cursor.getColumnIndex("lastUpdatedAt"));
                _NAME = cursor.getString(cursor.getColumnIndex("name"));
                try {
                    _JSON_NAME = new JSONObject(
                            cursor.getString(cursor.getColumnIndex("JSON_name")));
                } catch (JSONException e) {
                    _JSON_NAME = new JSONObject();
                }
                _METHOD_ID = cursor.getString(cursor.getColumnIndex("methodId"));
                try {
                    _INGREDIENTS = new JSONArray(
                            cursor.getString(cursor.getColumnIndex("ingredients")));
                } catch (JSONException e) {
                    _INGREDIENTS = new JSONArray();
                }
                try {
                    _STEPS = new JSONArray(
                            cursor.getString(cursor.getColumnIndex("steps")));
                } catch (JSONException e) {
                    _STEPS = new JSONArray();
                }
                _TOTAL_TIME_IN_SECONDS = cursor.getInt(cursor.getColumnIndex("totalTime"));
                _FAVORITE = cursor.getInt(cursor.getColumnIndex("favorite")) >= 1;
            } catch (IllegalStateException e) { }

        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null)
            cursor.close();
    }

    /**
     * Same as reading with an empty column prefix.
     */
    public RecipeModel(Cursor cursor) {
       this(cursor, "");
    }



    /**
     * These setters only change memory; nothing reaches the database until other code saves the
     * recipe.
     */
    public void setMetodId(String metodId) {
        _METHOD_ID = metodId;
    }
    public void setMetodVariant(String variant) {
        _METHOD_VARIANT = variant;
    }

    public void setTotalTimeInSeconds(int seconds) {
        _TOTAL_TIME_IN_SECONDS = seconds;
    }

    public void setSteps(JSONArray steps) {
        _STEPS = steps;
    }
    public void setAuthorAndOwnerAsMe() {
        _AUTHOR = AUTHOR_ME;
        _OWNER = OWNER_PRIVATE;
    }

    /**
     * Stamps the current time in epoch seconds; for example 1,700,000,000,123 ms becomes
     * 1700000000.
     */
    public void setUpdated() {
        _UPDATED = (int) (new Date().getTime() / 1000);
    }

    public String getName() {
        return _NAME;
    }
    public String getAuthor() {
        return _AUTHOR;
    }

    public String getMethodVariant() {
        return _METHOD_VARIANT;
    }

    /**
     * Formats the variant as a suffix for display. "inverted" becomes " - Inverted", and a variant
     * that starts with "+", such as "+milk", becomes " + Milk". A null or empty variant gives "".
     */
    public String getMethodVariantPostfix() {
        String variant = getMethodVariant();
       if (TextUtils.isEmpty(variant))
           return "";
        if (variant.substring(0, 1).equals("+"))
            return " " + variant.substring(0, 1)
                    + " " + variant.substring(1, 2).toUpperCase()
                    + variant.substring(2).toLowerCase();
        else
            return " - " + variant.substring(0, 1).toUpperCase()
                    + variant.substring(1).toLowerCase();
    }

    public Integer getUpdated() {
        return _UPDATED;
    }

    public Integer getCreated() {
        return _CREATED;
    }
    public String getOwner() {
        return _OWNER;
    }

    /**
     * Builds the name map from _NAME under "en" when it has not been set; otherwise it returns the
     * existing map.
     */
    public JSONObject getJsonName() {
        if (_JSON_NAME == null)
            createNewJsonName();
        return _JSON_NAME;
    }

    /**
     * Replaces the whole map, so any other language entries are dropped and only "en" remains.
     */
    public void createNewJsonName() {
        _JSON_NAME = new JSONObject();
        try {
            _JSON_NAME
                    .put("en", _NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * A null variant counts as not inverted.
     */
    public boolean isInverted() {
        if (_METHOD_VARIANT != null)
            return _METHOD_VARIANT.equals(TYPE_INVERTED);
        return false;
    }

    /**
     * A missing language key returns "" instead of throwing.
     */
    public String getName(String lang) {
        try {
            return _JSON_NAME
                    .getString(lang);
        } catch (JSONException e) {
            return "";
        }
    }



    public String getMethod() {
        return _METHOD_ID;
    }

    public JSONArray getIngridients() {
        return _INGREDIENTS;
    }

    public JSONArray getSteps() {
        return _STEPS;
    }

    public Integer getTime() {
        return _TOTAL_TIME_IN_SECONDS;
    }

    public String getId() {
        return _ID;
    }

    public String getCountOfCoffee() {
        return countOfCoffee;
    }

    public double getCountOfCups() {
        return countOfCups;
    }

    /**
     * Builds the display strings for the step at index position, but only when that step's
     * templateId equals step.getId(); otherwise the list stays empty. Strings are added in this
     * order: one per parameter, then the remaining-water label, the formatted duration and the
     * note label. A JSONException, such as a step without "templateId" reached before position,
     * ends the scan and returns whatever was collected so far.
     */
    public List<String> getIngredientForStep(StepModel step, Context context,
                                             int position) {
        List<String> finalValues = new ArrayList<>();
        try {
            for(int i = 0; i< _STEPS.length(); i++) {
                JSONObject stepJSONObject = _STEPS.getJSONObject(i);

                String recipeFkStepId = stepJSONObject.getString("templateId");

                // Both checks are needed: the index picks the step, and the template id confirms
                // it is the expected kind of step.
                if (position == i && recipeFkStepId.equals(step.getId()))
                {
                    if (stepJSONObject.has("parameters")) {
                        JSONArray stepParamJSONArray = stepJSONObject.getJSONArray("parameters");
                        for(int y = 0; y< stepParamJSONArray.length(); y++) {
                            JSONObject parametrJSONObject = stepParamJSONArray.getJSONObject(y);
                            String unit = parametrJSONObject.getString("unit");
                            double paramValue = parametrJSONObject.getDouble("value");
                            // The parameter's unit decides how its value is shown: temperatures
                            // get a degree sign before the unit, percentages and fractions become
                            // text from FractionData, and other units are shown as the pretty
                            // value, a space and the unit.
                            switch (unit) {
                                case "C":
                                case "F":
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(step.getPrettyValue((float) paramValue, unit))
                                            .append("\u00b0")
                                            .append(unit);
                                    finalValues.add(builder.toString());
                                    break;
                                case "%":
                                    // The remaining-water option from StepHelper decides which
                                    // fraction text FractionData produces for this method and
                                    // step; the value is cut to an int first, so 33.7 becomes 33.
                                    StepDetailFragment.FractionData data =
                                            StepDetailFragment.FractionData
                                                    .getForPercentValue((int) paramValue, context,
                                                            StepHelper.isStepWithOptionRemainingWater(_METHOD_ID, step.getId()));
                                    finalValues.add(data.getText());
                                    break;
                                case "/":
                                    StepDetailFragment.FractionData fractionData =
                                            StepDetailFragment.FractionData
                                                    .getForFractionValue((int) paramValue, context,
                                                            StepHelper.isStepWithOptionRemainingWater(_METHOD_ID, step.getId()));
                                    finalValues.add(fractionData.getText());
                                    break;
                                case "x":
                                    // A value of zero or less adds an empty string instead of
                                    // skipping, so the parameter still produces one entry.
                                    if (paramValue <= 0)
                                        finalValues.add("");
                                    else
                                        finalValues.add(step.getPrettyValue((float) (paramValue), unit) + " " + unit);
                                    break;
                                default:
                                    finalValues.add(step.getPrettyValue((float) paramValue, unit) + " " + unit);
                                    break;
                            }
                        }
                    }
                    // Added after all parameter strings, so this label always comes after them in
                    // the list.
                    if (StepHelper.isRemainingWaterStep(_METHOD_ID, step.getId()))
                    {
                        finalValues.add(context.getString(R.string.detail_step_fraction_remaining_water));
                    }

                    // The duration is read as an int and formatted by Formatter.formatDuration.
                    if (stepJSONObject.has("duration")) {
                        finalValues.add( Formatter.formatDuration(stepJSONObject.getInt("duration")));
                    }
                    // Only a localized "note" label is added, not the note text itself.
                    if (stepJSONObject.has("note")) {
                        finalValues.add(context.getString(R.string.common_note));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finalValues;
    }


    /**
     * Returns false for exactly five fixed recipe ids and true for any other id.
     */
    public boolean canBeCopied() {
        return !_ID.equals("aeropress_11") && !_ID.equals("hario_5") && !_ID.equals("frenchpress_6") && !_ID.equals("frenchpress_7") && !_ID.equals("chemex_3");
    }

    /**
     * Editing and deleting are both allowed exactly when the recipe is owned as private.
     */
    public boolean canBeEdited() {
        return isMine();
    }
    public boolean isMine() {
        return OWNER_PRIVATE.equals(getOwner());
    }

    public boolean canBeDeleted() {
        return isMine();
    }

    /**
     * Builds a user-owned copy that keeps the source _ID, method, variant and total time. The name
     * goes through the localized copy_of format string, and the name map holds only "en".
     * Ingredients and steps are copied by serializing and reparsing, so editing the copy leaves
     * the source arrays unchanged. Favorite, new and updated are cleared; _CREATED is now and
     * _UPDATED is 0.
     */
    public static RecipeModel copy(Context context, RecipeModel recipe) {
        RecipeModel copyRecipe = new RecipeModel();
        copyRecipe._ID = recipe._ID;
        copyRecipe._METHOD_ID = recipe._METHOD_ID;
        copyRecipe._TOTAL_TIME_IN_SECONDS = recipe._TOTAL_TIME_IN_SECONDS;
        copyRecipe._UPDATED =  0;
        copyRecipe._CREATED = (int) (new Date().getTime() / 1000);
        copyRecipe._FAVORITE = false;
        copyRecipe._NEW = false;
        copyRecipe._AUTHOR = AUTHOR_ME;
        copyRecipe._IS_UPDATED = false;
        copyRecipe._NAME = context.getString(R.string.copy_of, recipe._NAME);
        copyRecipe._OWNER = OWNER_PRIVATE;
        copyRecipe._METHOD_VARIANT =  recipe._METHOD_VARIANT;
        try {
            JSONObject nameJSON = new JSONObject();
            nameJSON.put("en", copyRecipe._NAME);
            copyRecipe._JSON_NAME = nameJSON;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            copyRecipe._INGREDIENTS = new JSONArray(recipe._INGREDIENTS.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            copyRecipe._STEPS =  new JSONArray(recipe._STEPS.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Replace step template ids that have a replacement
        try {
            JSONArray copySteps = copyRecipe._STEPS;
            for(int i = 0; i < copySteps.length(); i++){
                JSONObject step = copySteps.getJSONObject(i);
                String originalId = step.getString("templateId");
                String replacementId = StepHelper.getReplacementStepId(originalId);
                if (!TextUtils.isEmpty(replacementId)) {
                    step.put("templateId", replacementId);
                }
            }
        } catch (Exception e) {}
        return copyRecipe;
    }

    /**
     * Starts from the generic defaults of createNew(), then sets the method, its default steps
     * and, for aeropress only, the standard variant.
     */
    public static RecipeModel createNew(MethodModel method) {
        RecipeModel recipe = RecipeModel.createNew();
        recipe._METHOD_ID = method.getId();
        recipe._STEPS = createDefaultSteps(method);
        if (recipe._METHOD_ID.equals("aeropress"))
            recipe.setMetodVariant(TYPE_STANDARD);

        recipe.setAuthorAndOwnerAsMe();
        return recipe;
    }


    /**
     * Default opening steps for each method type: every listed type begins with grinding, and
     * aeropress, chemex and hario add a filter-rinse step. A type with no case gets an empty
     * array.
     */
    public static JSONArray createDefaultSteps(MethodModel method) {
        MethodModel.MethodType methodType = MethodModel.MethodType.get(method.getId());
        JSONArray steps = new JSONArray();
        try {
            switch (methodType) {
                case AEROPRESS:
                    steps.put(0, createStep("grind_coffee_to_size"));
                    steps.put(1, createStep("aeropress_rinse_filter"));
                    break;
                case CHEMEX:
                    steps.put(0, createStep("grind_coffee_to_size"));
                    steps.put(1, createStep("chemex_rinse_filter"));
                    break;
                case CUPPING:
                    steps.put(0, createStep("grind_coffee_to_size"));
                    break;
                case FRENCH_PRESS:
                    steps.put(0, createStep("grind_coffee_to_size"));
                    break;
                case HARIO:
                    steps.put(0, createStep("grind_coffee_to_size"));
                    steps.put(1, createStep("hario_rinse_filter"));
                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return steps;
    }

    /**
     * A default step holds only its templateId, with no parameters, duration or note.
     */
    private static JSONObject createStep(String templateId) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("templateId", templateId);
        return result;
    }

    /**
     * Creates an unsaved recipe with four default ingredients and zeroed times, owned by the user.
     * _ID, method, name, variant and steps stay null for the caller or createNew(MethodModel) to
     * fill.
     */
    public static RecipeModel createNew() {
        RecipeModel recipe = new RecipeModel();

        JSONArray ingridients = new JSONArray();
        try {
            ingridients.put(createDefaultIngredient("coffee", 7, "g"));
            ingridients.put(createDefaultIngredient("water", 100, "g"));
            ingridients.put(createDefaultIngredient("T", 93, "C"));
            // The grind-size entry is stored without a "unit" key because its unit argument is
            // null.
            ingridients.put(createDefaultIngredient("grind-size", 4, null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recipe._CREATED = (int) (new Date().getTime() / 1000);
        recipe._UPDATED =  0;
        recipe._TOTAL_TIME_IN_SECONDS = 0;
        recipe._INGREDIENTS = ingridients;
        recipe._NEW = false;
        recipe._IS_UPDATED = false;
        recipe._FAVORITE = false;
        recipe.setAuthorAndOwnerAsMe();
        return recipe;
    }

    /**
     * The value is stored as a float, and a null unit leaves the "unit" key out.
     */
    private static JSONObject createDefaultIngredient(String measure, float value, String unit) throws JSONException {
        JSONObject ingredient = new JSONObject();
        ingredient.put("measure", measure);
        ingredient.put("value", value);
        if (unit != null)
            ingredient.put("unit", unit);
        return ingredient;
    }

    /**
     * Turns the recipe into the compact share JSON that the String constructor reads back, for
     * example
     * {"m":"chemex","n":{"en":"X"},"g":[{"m":"coffee","u":"g","v":7.0}],"s":[{"t":"grind_coffee_to_size"}],"t":0}.
     * Only the listed step fields are copied; any other keys are dropped. Any exception returns
     * null instead of a string.
     */
    public String getJsonForShare() {
        try {
            JSONObject recipe = new JSONObject();
            recipe.put(ShareJsonFields.METHOD, getMethod());
            // getJsonName may build the name map from _NAME at this point, so the share always
            // carries a name object when _NAME is set.
            recipe.put(ShareJsonFields.NAME, getJsonName());
            JSONArray ingredients = new JSONArray();
            for (int i = 0; i < getIngridients().length(); i++) {
                JSONObject ingredientObject = getIngridients().getJSONObject(i);
                IngredientModel ingredientModel = new IngredientModel(ingredientObject);
                Float value = ingredientModel.getValue();
                // Ingredients whose IngredientModel value is null are left out; empty measures and
                // units are left out of the entry.
                if (value != null) {
                    String unit = ingredientModel.getUnit();
                    String measure = ingredientModel.getMeasure();
                    JSONObject ingredient = new JSONObject();
                    if (!TextUtils.isEmpty(measure))
                        ingredient.put(ShareJsonFields.INGREDIENT_MEASURE, measure);
                    if (!TextUtils.isEmpty(unit))
                        ingredient.put(ShareJsonFields.INGREDIENT_UNIT, unit);
                    ingredient.put(ShareJsonFields.INGREDIENT_VALUE, value);
                    ingredients.put(ingredient);
                }
            }
            recipe.put(ShareJsonFields.INGREDIENTS, ingredients);

            JSONArray supportStepsJSON = new JSONArray();
            for (int i = 0; i < getSteps().length(); i++) {

                JSONObject rootJSONObject = getSteps().getJSONObject(i);
                JSONObject supportStepJSON = new JSONObject();
                if (rootJSONObject.has("templateId")) {
                    supportStepJSON.put(ShareJsonFields.STEP_TEMPLATE, rootJSONObject.get("templateId"));
                }
                if (rootJSONObject.has("duration")) {
                    supportStepJSON.put(ShareJsonFields.STEP_DURATION, rootJSONObject.get("duration"));
                }
                if (rootJSONObject.has("note")) {
                    supportStepJSON.put(ShareJsonFields.STEP_NOTE, rootJSONObject.get("note"));
                }

                if (rootJSONObject.has("parameters")) {
                    final JSONArray params = rootJSONObject.getJSONArray("parameters");
                    JSONArray supportParametrsJSON = new JSONArray();
                    for (int y = 0; y < params.length(); y++) {
                        JSONObject parametr = (JSONObject) params.get(y);
                        JSONObject supportParametrJSON = new JSONObject();

                        if (parametr.has("unit")) {
                            supportParametrJSON.put(ShareJsonFields.STEP_PARAMS_UNIT, parametr.get("unit"));
                        }
                        if (parametr.has("value")) {
                            supportParametrJSON.put(ShareJsonFields.STEP_PARAMS_VALUE, parametr.get("value"));
                        }
                        supportParametrsJSON.put(supportParametrJSON);
                    }
                    supportStepJSON.put(ShareJsonFields.STEP_PARAMS, supportParametrsJSON);
                }
                supportStepsJSON.put(supportStepJSON);
            }
            recipe.put(ShareJsonFields.STEPS, supportStepsJSON);
            // With org.json, putting a null value removes the key, so a recipe without a variant
            // is shared without "v"; the import checks for it with has.
            recipe.put(ShareJsonFields.METHOD_VARIANT, getMethodVariant());
            recipe.put(ShareJsonFields.TIME, getTime());

            return recipe.toString();
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    // ---------------------JSON for SHARE--------------------------------------------------------
    public RecipeModel(String json) throws Exception {
        _CREATED = (int) (new Date().getTime() / 1000);
        _UPDATED = 0;
        _TOTAL_TIME_IN_SECONDS = 0;
        _NEW = false;
        _IS_UPDATED = false;
        _FAVORITE = false;
        setAuthorAndOwnerAsMe();

        // Each rename copies the value to the long key and then removes the short key; doing it
        // the other way round would lose the value.
        JSONObject supportJsonObject = new JSONObject(json);
        JSONArray ingridientsArray = supportJsonObject.getJSONArray(ShareJsonFields.INGREDIENTS);
        for(int i = 0; i < ingridientsArray.length(); i++) {
            JSONObject ingredientObject = (JSONObject) ingridientsArray.get(i);
            if (ingredientObject.has(ShareJsonFields.INGREDIENT_MEASURE)) {
                ingredientObject.put("measure", ingredientObject.get(ShareJsonFields.INGREDIENT_MEASURE));
                ingredientObject.remove(ShareJsonFields.INGREDIENT_MEASURE);
            }
            if (ingredientObject.has(ShareJsonFields.INGREDIENT_VALUE)) {
                ingredientObject.put("value", ingredientObject.get(ShareJsonFields.INGREDIENT_VALUE));
                ingredientObject.remove(ShareJsonFields.INGREDIENT_VALUE);
            }
            if (ingredientObject.has(ShareJsonFields.INGREDIENT_UNIT)) {
                ingredientObject.put("unit", ingredientObject.get(ShareJsonFields.INGREDIENT_UNIT));
                ingredientObject.remove(ShareJsonFields.INGREDIENT_UNIT);
            }
        }
        _INGREDIENTS = ingridientsArray;

        JSONArray supportStepsJSON = supportJsonObject.getJSONArray(ShareJsonFields.STEPS);
        for(int i = 0; i < supportStepsJSON.length(); i++) {
            JSONObject rootJSONObject = (JSONObject) supportStepsJSON.get(i);
            if (rootJSONObject.has(ShareJsonFields.STEP_TEMPLATE)) {
                rootJSONObject.put("templateId", rootJSONObject.get(ShareJsonFields.STEP_TEMPLATE));
                rootJSONObject.remove(ShareJsonFields.STEP_TEMPLATE);
            }
            if (rootJSONObject.has(ShareJsonFields.STEP_DURATION)) {
                rootJSONObject.put("duration", rootJSONObject.get(ShareJsonFields.STEP_DURATION));
                rootJSONObject.remove(ShareJsonFields.STEP_DURATION);
            }
            if (rootJSONObject.has(ShareJsonFields.STEP_NOTE)) {
                rootJSONObject.put("note", rootJSONObject.get(ShareJsonFields.STEP_NOTE));
                rootJSONObject.remove(ShareJsonFields.STEP_NOTE);
            }
            if (rootJSONObject.has(ShareJsonFields.STEP_PARAMS)) {
                final JSONArray params = rootJSONObject.getJSONArray(ShareJsonFields.STEP_PARAMS);
                for(int y = 0; y < params.length(); y++) {
                    JSONObject parametr = (JSONObject) params.get(y);
                    if (parametr.has(ShareJsonFields.STEP_PARAMS_VALUE)) {
                        parametr.put("value", parametr.get(ShareJsonFields.STEP_PARAMS_VALUE));
                        parametr.remove(ShareJsonFields.STEP_PARAMS_VALUE);
                    }
                    if (parametr.has(ShareJsonFields.STEP_PARAMS_UNIT)) {
                        parametr.put("unit", parametr.get(ShareJsonFields.STEP_PARAMS_UNIT));
                        parametr.remove(ShareJsonFields.STEP_PARAMS_UNIT);
                    }
                }
                // The renamed parameter array moves from "p" to "parameters"; its objects were
                // already changed in place.
                rootJSONObject.put("parameters", params);
                rootJSONObject.remove(ShareJsonFields.STEP_PARAMS);
            }
        }
        // Reads the same array that the loop above changed in place, so the steps already have
        // their long keys.
        _STEPS = supportJsonObject.getJSONArray(ShareJsonFields.STEPS);
        _METHOD_ID = supportJsonObject.getString(ShareJsonFields.METHOD);
        if (supportJsonObject.has(ShareJsonFields.METHOD_VARIANT)) {
            _METHOD_VARIANT = supportJsonObject.getString(ShareJsonFields.METHOD_VARIANT);
        }
        _TOTAL_TIME_IN_SECONDS = supportJsonObject.getInt(ShareJsonFields.TIME);
        _JSON_NAME = supportJsonObject.getJSONObject(ShareJsonFields.NAME);
        // "en" wins over "*"; if neither key exists, _NAME stays null while the name map is kept.
        if (_JSON_NAME.has("en"))
            _NAME = _JSON_NAME
                    .getString("en");
        else if (_JSON_NAME.has("*"))
            _NAME = _JSON_NAME
                    .getString("*");
    }

    /**
     * Short keys are reused across nesting levels, for example "m" is the method at the top and
     * the measure inside an ingredient, and "t" is the total time at the top and the template
     * inside a step; each key is only looked up at its own level.
     */
    public static class ShareJsonFields {
         static final String METHOD = "m";
         static final String METHOD_VARIANT = "v";
         static final String TIME = "t";
         private static final String INGREDIENTS = "g";
         private static final String STEPS = "s";
         static final String NAME = "n";
         static final String INGREDIENT_MEASURE = "m";
         static final String INGREDIENT_UNIT = "u";
         static final String INGREDIENT_VALUE = "v";
         static final String STEP_TEMPLATE = "t";
         static final String STEP_DURATION = "d";
         static final String STEP_NOTE = "n";
         static final String STEP_PARAMS_VALUE = "v";
         static final String STEP_PARAMS_UNIT = "u";
         static final String STEP_PARAMS = "p";
    }

    // ---------------------JSON for SHARE--------------------------------------------------------

    // ---------------------Parcel----------------------------------------------------------------

    public RecipeModel(Parcel in) {
        _ID = in.readString();
        _OWNER = in.readString();
        _CREATED = in.readInt();
        _UPDATED = in.readInt();
        _METHOD_ID = in.readString();
        _METHOD_VARIANT = in.readString();
        _NAME = in.readString();
        _NEW = in.readInt() >= 1;
        countOfCoffee = in.readString();
        countOfCups = in.readDouble();

        try {
            _JSON_NAME =  new JSONObject(in.readString());
        } catch (JSONException e) {
        } catch (NullPointerException e) {}

        try {
            _INGREDIENTS = new JSONArray(in.readString());
        } catch (JSONException e) { }
        try {
            _STEPS = new JSONArray(in.readString());
        } catch (JSONException e) { }

        _TOTAL_TIME_IN_SECONDS = in.readInt();
        _FAVORITE = in.readByte() != 0;
        _AUTHOR = in.readString();
        // Matches writeValue in writeToParcel, which can also carry a null Boolean.
        _IS_UPDATED = (Boolean) in.readValue(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null JSON fields are written as empty JSON so the reader always gets a parsable string. The
     * three flags use three encodings: _NEW as an int, _FAVORITE as a byte and _IS_UPDATED through
     * writeValue, and the reader must use the matching read call for each. _CREATED, _UPDATED and
     * the total time are unboxed to ints.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_ID);
        dest.writeString(_OWNER);
        dest.writeInt(_CREATED);
        dest.writeInt(_UPDATED);
        dest.writeString(_METHOD_ID);
        dest.writeString(_METHOD_VARIANT);
        dest.writeString(_NAME);
        dest.writeInt(_NEW ? 1 : 0);
        dest.writeString(countOfCoffee);
        dest.writeDouble(countOfCups);
        dest.writeString((_JSON_NAME == null ? new JSONObject() : _JSON_NAME).toString());
        dest.writeString((_INGREDIENTS == null ? new JSONArray() : _INGREDIENTS).toString());
        dest.writeString((_STEPS == null ? new JSONArray() : _STEPS).toString());
        dest.writeInt(_TOTAL_TIME_IN_SECONDS);
        dest.writeByte((byte) (_FAVORITE ? 1 : 0));
        dest.writeString(_AUTHOR);
        dest.writeValue(_IS_UPDATED);
    }

    /**
     * Rebuilding the JSON name keeps it in step with _NAME, and it also drops every translation
     * except "en".
     */
    public void setName(String name) {
        _NAME = name;
        createNewJsonName();
    }

    // ---------------------Parcel----------------------------------------------------------------

}
