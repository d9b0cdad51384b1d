/*
 * On each resume, the splash screen records a screen view and syncs the public methods, step
 * templates and recipes in the database with the bundled data.json asset. On the first run only,
 * it also stores default measurement units chosen from the device locale. A background thread then
 * waits about 1.5 seconds and opens either the what's-new screen or the method screen, depending
 * on whether the stored version number matches the one built from the hard-coded version string.
 * The three prepare methods turn one JSON entry into column values for an insert or an update,
 * using the small string helpers for booleans and resource-style names.
 */
package guru.cup.coffee;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import guru.cup.db.MethodsContract;
import guru.cup.db.RecipesContract;
import guru.cup.db.StepTemplatesContract;
import guru.cup.helper.JSONHelper;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analitics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends ActivityState {

    /**
     * Asset name that upgradeDB loads through JSONHelper.loadJSONFromAsset.
     */
    private String jsonFile = "data.json";
    /**
     * Log tag used when optional recipe fields are absent.
     */
    private String TAG = ActivitySplash.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analitics.trackAppScreen(((CoffeeApplication) getApplication()).getDefaultTracker(), ActivitySplash.class.getName());

        // Runs on the UI thread on every resume, before the delay thread starts, so the sync is
        // finished before navigation can happen.
        upgradeDB();

        // The flag defaults to true, so on a fresh install this branch runs once; it is set to
        // false before initMeasure, so later resumes skip it.
        if(SharedPreferencesHelper.getBoolean(this, "initedMeasures", true)) {
            Analitics.trackAppEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.APP_FIRST_START);
            SharedPreferencesHelper.putBoolean(this, "initedMeasures", false);
            initMeasure();
        }

        // The wait happens on a separate thread so the splash layout stays on screen; 15 sleeps of
        // 100 ms give about 1500 ms.
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    while (waited < 1500) {
                        sleep(100);
                        waited += 100;
                    }
                } catch(InterruptedException ex) {
                    // interrupted: open the next screen right away
                } finally {
                    // Placed in finally so the next screen opens whether the wait finished or was
                    // interrupted.
                    int savedVersion = SharedPreferencesHelper.getInt(ActivitySplash.this, "currentVersion", -1);
                    String currentVersion = "1.1.8";
                    String[] currentVersionArray = currentVersion.split("\\.");
                    Intent intent;

                    try{
                        // The first two parts are joined as text, not added: "1.1.8" gives "1" +
                        // "1" = "11", so 11 is compared with the stored value; -1 (nothing stored)
                        // or any other value opens the what's-new screen, which then stores 11.
                        if(savedVersion != Integer.valueOf(currentVersionArray[0] + currentVersionArray[1])) {
                            intent = new Intent(ActivitySplash.this, ActivityWhatsNew.class);
                        } else {
                            intent = new Intent(ActivitySplash.this, ActivityMethod.class);
                        }
                    } catch (NumberFormatException nfe)
                    {
                        // A version part that is not a number falls back to the method screen.
                        intent = new Intent(ActivitySplash.this, ActivityMethod.class);
                    }

                    startActivity(intent);
                    // Finishing removes the splash from the back stack, so Back never returns to
                    // it.
                    finish();
                }
            }
        };
        splashThread.start();
    }

    /**
     * Syncs the methods, steps and recipes tables against data.json, touching only rows whose
     * owner is "public". Each section works the same way. A stored row found by id in the JSON is
     * rewritten when the JSON lastUpdatedAt is greater, and its JSON index is then marked as
     * present. A row whose id is no longer in the JSON, or whose JSON read throws JSONException, is
     * queued for deletion. Every JSON entry not marked present is inserted.
     */
    private void upgradeDB() {
        try {
            // Any JSONException from parsing, from a missing section array or from an entry
            // without an id jumps to the outer catch and skips every later section, so a bad steps
            // array also leaves recipes unsynced.
            JSONObject jsonObject = new JSONObject(JSONHelper.loadJSONFromAsset(this, jsonFile));
            JSONArray methods = jsonObject.getJSONArray("methods");
            // Maps each JSON id to its array position; with duplicate ids the later position wins,
            // so only that entry can be matched or inserted.
            HashMap<String, Integer> methodIndexes = new HashMap<>();
            for(int j = 0; j < methods.length(); j++){
                methodIndexes.put(((JSONObject)methods.get(j)).getString("id"), j);
            }
            ArrayList<String> methodsToDelete = new ArrayList<>();
            ArrayList<Integer> methodsToCreate = new ArrayList<>();
            // Holds the positions of JSON entries that already have a stored row, whether or not
            // the row was rewritten; these positions are excluded from insertion.
            ArrayList<Integer> methodsModified = new ArrayList<>();
            String mSelection = "owner = ?";
            String[] mArgs = {
                    "public"
            };

            // Only public rows are read, so rows with any other owner are never updated or deleted
            // here.
            Cursor c = db.query(
                    "methods",  // The table to query
                    MethodsContract.Methods.defaultProjections,                             // The array of columns to return (pass null to get all)
                    mSelection,                              // The columns for the WHERE clause
                    mArgs,                          // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null                                 // The sort order
            );
            int i;
            if(c != null) {
                if (c.moveToFirst()) {
                    do {
                        // Worked case: JSON ids A, B and C at positions 0 to 2, and stored public
                        // rows A and D; D is queued for deletion, A is compared and position 0 is
                        // marked modified, so positions 1 and 2 are inserted.
                        int columnIndexMethodId = c.getColumnIndex("_id");
                        int columnIndexUpdatedAt = c.getColumnIndex("lastUpdatedAt");
                        // In this loop only JSONException is caught; the steps and recipes loops
                        // also catch other exceptions.
                        try {
                            // A row whose id is no longer in the JSON is queued for deletion.
                            if (!methodIndexes.containsKey(c.getString(columnIndexMethodId))) {
                                methodsToDelete.add(c.getString(columnIndexMethodId));
                                continue;
                            }
                            JSONObject method = methods.getJSONObject(methodIndexes.get(c.getString(columnIndexMethodId)));
                            // Only a strictly newer JSON timestamp rewrites the row: 5 over 3
                            // updates it, while 5 over 5 leaves it unchanged, yet both count as
                            // present.
                            if(method.getInt("lastUpdatedAt") > c.getInt(columnIndexUpdatedAt)){
                                ContentValues values = new ContentValues();
                                // With isNew false, createdAt is left out, so the stored creation
                                // time survives the update.
                                values = prepareMethod(values, method, false);
                                String mSectionUpdate = "_id = ?";
                                String[] mArgsUpdate = {c.getString(columnIndexMethodId)};
                                db.update("methods", values, mSectionUpdate, mArgsUpdate);
                            }
                            methodsModified.add(methodIndexes.get(c.getString(columnIndexMethodId)));
                        } catch(JSONException ex) {
                            // Every read here comes after the id was found in the JSON, so the
                            // entry exists; because the row is not marked modified, the insert
                            // pass then tries that entry again as a new row.
                            methodsToDelete.add(c.getString(columnIndexMethodId));
                        }
                    } while(c.moveToNext());
                    // Deletes run after the cursor has been fully walked, one statement per id,
                    // with that id bound as the single argument.
                    if(methodsToDelete.size() > 0){
                        String mDelete = "_id IN (?)";
                        for (String id : methodsToDelete) db.delete("methods", mDelete, new String[]{id});
                    }
                }
                // When at least one stored row matched, only the JSON positions missing from the
                // modified list are inserted; contains scans the list once per entry.
                if(methodsModified.size() > 0)
                {
                    for (Map.Entry<String, Integer> entry : methodIndexes.entrySet()) {
                        if(!methodsModified.contains(entry.getValue())){
                            methodsToCreate.add(entry.getValue());
                        }
                    }
                } else {
                    // Covers an empty table and a table with no matching rows: every JSON position
                    // is inserted.
                    methodsToCreate = new ArrayList<>(methodIndexes.values());
                }
                // Insertion order follows HashMap iteration, not JSON order.
                if(methodsToCreate.size() > 0) {
                    //create this methods
                    for (i = 0; i< methodsToCreate.size(); i++) {
                        try {
                            JSONObject method = methods.getJSONObject(methodsToCreate.get(i));
                            ContentValues values = new ContentValues();
                            // The JSON id becomes the row key, which is how later runs find the
                            // row again by _id.
                            values.put("_id", method.getString("id"));
                            values = prepareMethod(values, method, true);
                            db.insert("methods", null, values);
                        } catch (JSONException ex) {
                            // An entry missing a required field is skipped, and the loop goes on
                            // with the next one.
                            Log.d("Start", "uups");
                        }
                    }
                }
                // Closed only after the deletes and inserts for this table, and only when the
                // query returned a cursor; a null cursor skips deletes and inserts alike.
                c.close();
            }
            // Step templates go through the same match, update, delete and insert passes as
            // methods, using the steps table.
            JSONArray steps = jsonObject.getJSONArray("stepTemplates");
            HashMap<String, Integer> stepIndexes = new HashMap<>();
            for(int j = 0; j < steps.length(); j++){
                stepIndexes.put(((JSONObject)steps.get(j)).getString("id"), j);
            }
            ArrayList<String> stepsToDelete = new ArrayList<>();
            ArrayList<Integer> stepsToCreate = new ArrayList<>();
            ArrayList<Integer> stepsModified = new ArrayList<>();
            mSelection = "owner = ?";
            mArgs = new String[] {
                    "public"
            };

            c = db.query(
                    "steps",  // The table to query
                    StepTemplatesContract.StepTemplate.defaultProjections,                             // The array of columns to return (pass null to get all)
                    mSelection,                              // The columns for the WHERE clause
                    mArgs,                          // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null                                 // The sort order
            );
            if(c != null) {
                if (c.moveToFirst()) {
                    do {
                        int columnIndexStepId = c.getColumnIndex("_id");
                        int columnIndexUpdatedAt = c.getColumnIndex("lastUpdatedAt");
                        try {
                            if (!stepIndexes.containsKey(c.getString(columnIndexStepId))) {
                                stepsToDelete.add(c.getString(columnIndexStepId));
                                continue;
                            }
                            JSONObject step = steps.getJSONObject(stepIndexes.get(c.getString(columnIndexStepId)));
                            if(step.getInt("lastUpdatedAt") > c.getInt(columnIndexUpdatedAt)){
                                ContentValues values = new ContentValues();
                                values = prepareStep(values, step, false);
                                String mSectionUpdate = "_id = ?";
                                String[] mArgsUpdate = {c.getString(columnIndexStepId)};
                                db.update("steps", values, mSectionUpdate, mArgsUpdate);
                            }
                            stepsModified.add(stepIndexes.get(c.getString(columnIndexStepId)));
                        } catch(JSONException ex) {
                            stepsToDelete.add(c.getString(columnIndexStepId));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } while(c.moveToNext());
                    if(stepsToDelete.size() > 0){
                        String mDelete = "_id IN (?)";
                        for (String id : stepsToDelete) db.delete("steps", mDelete, new String[]{id});
                    }
                }
                if(stepsModified.size() > 0)
                {
                    for (Map.Entry<String, Integer> entry : stepIndexes.entrySet()) {
                        if(!stepsModified.contains(entry.getValue())){
                            stepsToCreate.add(entry.getValue());
                        }
                    }
                } else {
                    stepsToCreate = new ArrayList<>(stepIndexes.values());
                }
                if(stepsToCreate.size() > 0) {
                    //create this steps
                    for (i = 0; i< stepsToCreate.size(); i++) {
                        try {
                            JSONObject step = steps.getJSONObject(stepsToCreate.get(i));
                            ContentValues values = new ContentValues();
                            values.put("_id", step.getString("id"));
                            values = prepareStep(values, step, true);
                            db.insert("steps", null, values);
                        } catch (JSONException ex) {
                            Log.d("Start", "step uups" + i);
                        }
                    }
                }
                c.close();
            }

            // Recipes follow the same passes; prepareRecipe takes an int flag, 0 on update and 1
            // on insert, which is also stored in the isNew column.
            JSONArray recipes = jsonObject.getJSONArray("recipes");
            HashMap<String, Integer> recipeIndexes = new HashMap<>();
            for(int j = 0; j < recipes.length(); j++){
                recipeIndexes.put(((JSONObject)recipes.get(j)).getString("id"), j);
            }
            ArrayList<String> recipesToDelete = new ArrayList<>();
            ArrayList<Integer> recipesToCreate = new ArrayList<>();
            ArrayList<Integer> recipesModified = new ArrayList<>();
            mSelection = "owner = ?";
            mArgs = new String[] {
                    "public"
            };

            c = db.query(
                    "recipes",  // The table to query
                    RecipesContract.Recipes.defaultProjections,                             // The array of columns to return (pass null to get all)
                    mSelection,                              // The columns for the WHERE clause
                    mArgs,                          // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null                                 // The sort order
            );
            if(c != null) {
                if (c.moveToFirst()) {
                    do {
                        int columnIndexRecipeId = c.getColumnIndex("_id");
                        int columnIndexUpdatedAt = c.getColumnIndex("lastUpdatedAt");
                        try {
                            if (!recipeIndexes.containsKey(c.getString(columnIndexRecipeId))) {
                                recipesToDelete.add(c.getString(columnIndexRecipeId));
                                continue;
                            }
                            JSONObject recipe = recipes.getJSONObject(recipeIndexes.get(c.getString(columnIndexRecipeId)));
                            if(recipe.getInt("lastUpdatedAt") > c.getInt(columnIndexUpdatedAt)){
                                ContentValues values = new ContentValues();
                                // Flag 0 stores isNew as 0 and leaves createdAt untouched.
                                values = prepareRecipe(values, recipe, 0);
                                String mSectionUpdate = "_id = ?";
                                String[] mArgsUpdate = {c.getString(columnIndexRecipeId)};
                                db.update("recipes", values, mSectionUpdate, mArgsUpdate);
                            }
                            recipesModified.add(recipeIndexes.get(c.getString(columnIndexRecipeId)));
                        } catch(JSONException ex) {
                            recipesToDelete.add(c.getString(columnIndexRecipeId));
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    } while(c.moveToNext());
                    if(recipesToDelete.size() > 0){
                        String mDelete = "_id IN (?)";
                        for (String id : recipesToDelete) db.delete("recipes", mDelete, new String[]{id});
                    }
                }
                if(recipesModified.size() > 0)
                {
                    for (Map.Entry<String, Integer> entry : recipeIndexes.entrySet()) {
                        if(!recipesModified.contains(entry.getValue())){
                            recipesToCreate.add(entry.getValue());
                        }
                    }
                } else {
                    recipesToCreate = new ArrayList<>(recipeIndexes.values());
                }
                if(recipesToCreate.size() > 0) {
                    //create this recipes
                    for (i = 0; i< recipesToCreate.size(); i++) {
                        try {
                            JSONObject recipe = recipes.getJSONObject(recipesToCreate.get(i));
                            ContentValues values = new ContentValues();
                            values.put("_id", recipe.getString("id"));
                            // Flag 1 marks the inserted recipe as new and adds createdAt.
                            values = prepareRecipe(values, recipe, 1);
                            db.insert("recipes", null, values);
                        } catch (JSONException ex) {
                            Log.d("Start", "uups");
                        }
                    }
                }
                c.close();
            }
        } catch (JSONException ex) {
            // A JSON failure is only printed, so the splash still navigates with whatever rows the
            // earlier sections wrote.
            ex.printStackTrace();
        }
    }

    /**
     * Writes default units on first start: a locale whose three-letter country code is USA gets
     * ounces and Fahrenheit, and every other locale gets grams, millilitres, grams for ice and
     * Celsius.
     */
    private void initMeasure() {
        Locale current;
        // Before Android N the single configuration locale is read; from N on, the first entry of
        // the locale list is used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            current = getResources().getConfiguration().locale;
        } else {
            current = getResources().getConfiguration().getLocales().get(0);
        }
        if(current.getISO3Country().equals("USA")) {
            SharedPreferencesHelper.putString(this, getResources().getString(R.string.pref_key_measure_coffee), getResources().getString(R.string.fragment_preferences_oz));
            SharedPreferencesHelper.putString(this, getResources().getString(R.string.pref_key_measure_water), getResources().getString(R.string.fragment_preferences_oz));
            SharedPreferencesHelper.putString(this, getResources().getString(R.string.pref_key_measure_ice), getResources().getString(R.string.fragment_preferences_oz));
            SharedPreferencesHelper.putString(this, getResources().getString(R.string.pref_key_measure_temperature), getResources().getString(R.string.fragment_preferences_f));
        } else {
            SharedPreferencesHelper.putString(this, getResources().getString(R.string.pref_key_measure_coffee), getResources().getString(R.string.fragment_preferences_g));
            SharedPreferencesHelper.putString(this, getResources().getString(R.string.pref_key_measure_water), getResources().getString(R.string.fragment_preferences_ml));
            SharedPreferencesHelper.putString(this, getResources().getString(R.string.pref_key_measure_ice), getResources().getString(R.string.fragment_preferences_g));
            SharedPreferencesHelper.putString(this, getResources().getString(R.string.pref_key_measure_temperature), getResources().getString(R.string.fragment_preferences_c));
        }
        // Cup size and sound get the same defaults for every locale.
        SharedPreferencesHelper.putString(this, getResources().getString(R.string.pref_key_measure_cup), getResources().getString(R.string.fragment_preferences_cup_0));
        SharedPreferencesHelper.putBoolean(this, getResources().getString(R.string.pref_key_measure_sound), true);
    }

    /**
     * Example: "Bloom" gives "step_bloom"; hyphens are kept as they are.
     */
    private String prepareVideoId(String videoId){
        return "step_" + videoId.toLowerCase();
    }

    /**
     * Turns hyphens into underscores and lowers the case, so "Pour-Icon" gives "pour_icon".
     */
    private String prepareImageId(String imageId){
        return imageId.replace("-", "_").toLowerCase();
    }

    /**
     * The comparison ignores case: "True" and "TRUE" give 1, and any other text, including "yes"
     * or "1", gives 0.
     */
    private int boolFromString(String value){
         return value.toLowerCase().equals("true") ? 1 : 0;
    }

    /**
     * Fills the given values from a recipe entry and returns the same object; a missing required
     * key throws JSONException to the caller, while author and methodVariant are optional and are
     * left unset when absent.
     */
    private ContentValues prepareRecipe(ContentValues values, JSONObject recipe, int isNew) throws JSONException {
        values.put("owner", recipe.getString("owner"));
        values.put("alive", boolFromString(recipe.getString("alive")));
        values.put("lastUpdatedAt", recipe.getInt("lastUpdatedAt"));
        // name stores only the English text, while JSON_name stores the name value as getString
        // returns it.
        values.put("name", recipe.getJSONObject("name").getString("en"));
        values.put("JSON_name", recipe.getString("name"));
        values.put("methodId", recipe.getString("methodId"));
        values.put("ingredients", recipe.getString("ingredients"));
        values.put("steps", recipe.getString("steps"));
        values.put("totalTime", recipe.getInt("totalTime"));
        values.put("isNew", isNew);
        // createdAt is written only for inserts, so an update keeps the stored value.
        if(isNew > 0) {
            values.put("createdAt", recipe.getString("createdAt"));
        }
        try {
            String author = recipe.getString("author");
            values.put("author", author);
        } catch (JSONException ex){
            Log.d(TAG, " There is no author");
        }

        try {
            String methodVariant = recipe.getString("methodVariant");
            values.put("methodVariant", methodVariant);
        } catch (JSONException ex){
            Log.d(TAG, " There is no method variant");
        }

        return values;
    }

    /**
     * Works like prepareRecipe for methods, except that every key here is required and a missing
     * one throws JSONException.
     */
    private ContentValues prepareMethod(ContentValues values, JSONObject method, boolean isNew) throws JSONException {
        values.put("owner", method.getString("owner"));
        values.put("lastUpdatedAt", method.getString("lastUpdatedAt"));
        values.put("alive", boolFromString(method.getString("alive")));
        values.put("name", method.getJSONObject("name").getString("en"));
        values.put("json_name", method.getString("name"));
        values.put("smallIconId", method.getString("smallIconId"));
        values.put("largeIconId", method.getString("largeIconId"));
        values.put("imageId", method.getString("imageId"));
        values.put("textureId", method.getString("textureId"));
        values.put("maxCupsPerRecipe", method.getString("maxCupsPerRecipe"));
        values.put("dosage", method.getString("dosage"));
        // Only inserts pass true, so updates never overwrite createdAt.
        if(isNew) {
            values.put("createdAt", method.getString("createdAt"));
        }
        return values;
    }

    /**
     * Icon and video names are normalised through prepareImageId and prepareVideoId before they
     * are stored.
     */
    private ContentValues prepareStep(ContentValues values, JSONObject step, boolean isNew) throws JSONException {
        values.put("owner", step.getString("owner"));
        values.put("alive", boolFromString(step.getString("alive")));
        values.put("lastUpdatedAt", step.getInt("lastUpdatedAt"));
        values.put("iconId", prepareImageId(step.getString("iconId")));
        values.put("videoId", prepareVideoId(step.getString("videoId")));
        values.put("text", step.getString("text"));
        String parameters = JSONHelper.getString("parameters", step);
        values.put("parameters", parameters);
        // As with methods, createdAt is set only on insert.
        if(isNew) {
            values.put("createdAt", step.getString("createdAt"));
        }
        return values;
    }

}
