/*
 * Splash screen that, on each resume, brings the bundled data.json asset into the methods, steps
 * and recipes tables, runs measurement setup once, then waits about a second before opening either
 * the What's New screen or the main screen. upgradeDB handles all three arrays the same way: it
 * maps file ids to array indexes, walks the table rows, updates rows whose file copy is newer and
 * collects rows to delete, then inserts file entries that matched no row. The navigation thread
 * compares a stored version number with the one derived from the app version string and then saves
 * the new number.
 */
package guru.cup.coffee.introduction;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import guru.cup.coffee.MainActivity;
import guru.cup.coffee.R;
import guru.cup.db.MethodsContract;
import guru.cup.db.RecipesContract;
import guru.cup.db.StepTemplatesContract;
import guru.cup.helper.JSONHelper;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.layout.ActivityState;
import guru.cup.helper.layout.DBHelper;
import guru.cup.settings.Analytics;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends ActivityState {
    /**
     * Asset name read by JSONHelper.loadJSONFromAsset in upgradeDB.
     */
    private String jsonFile = "data.json";
    private String TAG = SplashActivity.class.getName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.setScreenName(this, SplashActivity.class.getSimpleName());


        // Runs synchronously on the main thread before the timer starts, so the sync has finished
        // before the next screen opens.
        upgradeDB();

        // Defaults to true when the key has never been written, so measurements are set up on the
        // first run and the flag is then stored as false.
        final boolean initedMeasures = SharedPreferencesHelper.getBoolean(this, "initedMeasures", true);
        if (initedMeasures) {
            SharedPreferencesHelper.putBoolean(this, "initedMeasures", false);
            initMeasure();
        }

        // The wait runs on a separate thread so the splash layout stays drawn; navigation happens
        // in finally, so it runs even after an interrupt.
        final Thread timerThread = new Thread() {
            public void run() {
                try {
                    int waited = 0;
                    // Ten sleeps of 100 ms give about one second in total.
                    while (waited < 1000) {
                        sleep(100);
                        waited += 100;
                    }
                } catch (InterruptedException e) {
                    // an interrupted wait still continues to the main screen
                } finally {
                    // -1 means no version has been stored yet, as on a first launch.
                    final int version = SharedPreferencesHelper.getInt(SplashActivity.this, "currentVersion", -1);

                    final String[] s = "2.1.14".split("\\.");
                    int currentVersion = Integer.valueOf(s[0] + s[1]); // 2.1.14 -> 21

                    Intent intent = null;
                    try {
                        // For example, a stored 20 with a current 21 opens WhatsNewActivity. A
                        // stored -1 (first launch) or a stored 21 opens MainActivity.
                        intent = new Intent(SplashActivity.this, version != -1 && version != currentVersion ? WhatsNewActivity.class : MainActivity.class);
                    } catch (NumberFormatException e) {
                        intent = new Intent(SplashActivity.this, MainActivity.class);
                    }
                    // Saved after the choice is made, so later launches with the same version go
                    // straight to the main screen.
                    SharedPreferencesHelper.putInt(SplashActivity.this, "currentVersion", currentVersion);
                    startActivity(intent);
                    // finish removes the splash, so Back from the next screen does not return to
                    // it.
                    finish();
                }
            }
        };

        timerThread.start();
    }

    /**
     * Any table row whose id is missing from the file is deleted. This applies to methods and
     * steps, and to recipes only through a JSONException.
     */
    private void upgradeDB(){

        final String LOG_ME = "Start";

        JSONObject obj = null;

        try {
            obj = new JSONObject(JSONHelper.loadJSONFromAsset(this, jsonFile));
            JSONArray m = obj.getJSONArray("methods");
            // Maps each file id to its array index; if an id appears twice, the later index wins.
            HashMap<String, Integer> fileIds = new HashMap<>();
            int length = m.length();
            for(int i = 0; i < length; i++){
                JSONObject jsonObject = (JSONObject) m.get(i);
                String id = jsonObject.getString("id");
                fileIds.put(id, i);
            }
            List<String> inDbButNotInFile = new ArrayList<String>();
            List<Integer> inFileButNotInDb = new ArrayList<Integer>();
            List<Integer> matched = new ArrayList<Integer>();


            Cursor sqlCursor = null;
            sqlCursor = db.query("methods", MethodsContract.Methods.defaultProjections, null, null, null, null, null);

            if(sqlCursor != null){
                if(sqlCursor.moveToFirst()) {
                    do {
                        // Looked up on each row, although the indexes are the same for the whole
                        // cursor.
                        final int indexId = sqlCursor.getColumnIndex("_id");
                        final int indexLastUpdatedAt = sqlCursor.getColumnIndex("lastUpdatedAt");
                        try {
                            // A method whose id is no longer in the file is listed for deletion.
                            if (!fileIds.containsKey(sqlCursor.getString(indexId))) {
                                inDbButNotInFile.add(sqlCursor.getString(indexId));
                                // Inside a do-while loop, continue jumps to the moveToNext()
                                // check, so the cursor still advances.
                                continue;
                            }
                            int jsonObjectId = fileIds.get(sqlCursor.getString(indexId));
                            JSONObject oldMethod = m.getJSONObject(jsonObjectId);

                            try {
                                // A missing or non-integer lastUpdatedAt in the file lands in the
                                // inner catch, and the row is scheduled for deletion.
                                final int lastUpdateFile = oldMethod.getInt("lastUpdatedAt");
                                final int lastUpdateDB = sqlCursor.getInt(indexLastUpdatedAt);

                                // For example, a file value of 1500 against a stored 1400 rewrites
                                // the row; equal or older file values leave it as it is.
                                if (lastUpdateFile > lastUpdateDB) {
                                    // update all
                                    final ContentValues methodValues = DBHelper.prepareMethod(oldMethod, false);
                                    String[] args = new String[]{sqlCursor.getString(indexId)};
                                    db.update("methods", methodValues, "_id = ?", args);
                                }
                                // Records the file index so the insert pass below skips this
                                // entry.
                                matched.add(fileIds.get(sqlCursor.getString(indexId)));
                            }catch (JSONException e){
                                inDbButNotInFile.add(sqlCursor.getString(indexId));
                            }
                        } catch (JSONException e){
                            inDbButNotInFile.add(sqlCursor.getString(indexId));
                        }

                    } while (sqlCursor.moveToNext());
                    if (inDbButNotInFile.size() > 0) {
                        // Deletions run after the walk, one bound id at a time, so the cursor
                        // being read is not changed during iteration.
                        for (String id : inDbButNotInFile) db.delete("methods", "_id IN (?)", new String[]{id});
                    }
                }

                // When nothing matched, for example with an empty table, every file entry is
                // inserted.
                if (matched.size() > 0) {
                    // Find difference beetween version in JSONArray adn in matched
                    // for create new Methods
                    for (Map.Entry<String, Integer> entry : fileIds.entrySet()) {
                        if (!matched.contains(entry.getValue())) {
                            inFileButNotInDb.add(entry.getValue());
                        }
                    }
                } else {
                    inFileButNotInDb = new ArrayList<Integer>(fileIds.values());
                }
                if (inFileButNotInDb.size() > 0) {
                    for (int i = 0; i < inFileButNotInDb.size(); i++){
                        try {
                            final JSONObject method = m.getJSONObject(inFileButNotInDb.get(i));
                            final ContentValues methodValues = DBHelper.prepareMethod(method, true);
                            // The stored _id is the file id, so later syncs can match the row
                            // through fileIds.
                            methodValues.put("_id",method.getString("id"));
                            db.insert("methods", null, methodValues);

                        } catch (JSONException j) {
                            Log.d(LOG_ME, "uups");
                        }
                    }
                }
                // The cursor is closed only inside this null check, after both the delete and
                // insert passes.
                sqlCursor.close();
            }


            // Steps follow the same flow as methods, except that a bad lastUpdatedAt is caught by
            // the same handler that catches a bad lookup.
            JSONArray s = obj.getJSONArray("stepTemplates");
            HashMap<String, Integer> stepFileIds = new HashMap<>();
            for(int i = 0; i < s.length(); i++){
                JSONObject jsonObject = (JSONObject) s.get(i);
                String id = jsonObject.getString("id");
                stepFileIds.put(id, i);
            }
            List<String> inDbButNotInFileSteps = new ArrayList<String>();
            List<Integer> inFileButNotInDbSteps = new ArrayList<Integer>();
            List<Integer> matchedSteps = new ArrayList<Integer>();


            sqlCursor = null;
            sqlCursor = db.query("steps", StepTemplatesContract.StepTemplate.defaultProjections, null, null, null, null, null);

            if(sqlCursor != null){
                if(sqlCursor.moveToFirst()) {
                    do {
                        final int indexId = sqlCursor.getColumnIndex("_id");
                        final int indexLastUpdatedAt = sqlCursor.getColumnIndex("lastUpdatedAt");
                        try {
                            if (!stepFileIds.containsKey(sqlCursor.getString(indexId))) {
                                inDbButNotInFileSteps.add(sqlCursor.getString(indexId));
                                continue;
                            }
                            int jsonObjectId = stepFileIds.get(sqlCursor.getString(indexId));
                            JSONObject oldStepTemplate = s.getJSONObject(jsonObjectId);

                            final int lastUpdateFile = oldStepTemplate.getInt("lastUpdatedAt");
                            final int lastUpdateDB = sqlCursor.getInt(indexLastUpdatedAt);

                            if (lastUpdateFile > lastUpdateDB){
                                // update all
                                final ContentValues stepsValues = DBHelper.prepareStep(oldStepTemplate, false);
                                String[] args = new String[] {sqlCursor.getString(indexId)};
                                db.update("steps", stepsValues, "_id = ?", args);
                            }
                            matchedSteps.add(stepFileIds.get(sqlCursor.getString(indexId)));
                        } catch (JSONException e){
                            inDbButNotInFileSteps.add(sqlCursor.getString(indexId));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }while (sqlCursor.moveToNext());
                    if (inDbButNotInFileSteps.size() > 0) {
                        for (String id : inDbButNotInFileSteps) db.delete("steps", "_id IN (?)", new String[]{id});
                    }
                }

                if (matchedSteps.size() > 0){
                    // Find difference beetween version in JSONArray adn in matched
                    // for create new Steps
                    for (Map.Entry<String, Integer> entry : stepFileIds.entrySet()){
                        if (!matchedSteps.contains(entry.getValue())){
                            inFileButNotInDbSteps.add(entry.getValue());
                        }
                    }
                } else {
                    inFileButNotInDbSteps = new ArrayList<Integer>(stepFileIds.values());
                }
                if(inFileButNotInDbSteps.size() > 0){
                    for (int i = 0; i < inFileButNotInDbSteps.size(); i++){
                        try {
                            final JSONObject step = s.getJSONObject(inFileButNotInDbSteps.get(i));
                            final ContentValues stepValues = DBHelper.prepareStep(step, true);
                            final String id = step.getString("id");
                            stepValues.put("_id", id);
                            db.insert("steps", null, stepValues);

                        } catch(JSONException j) {
                            Log.d(LOG_ME, "step uups" + i);

                        }
                    }
                }
                sqlCursor.close();
            }
            //recipe reinit DB
            JSONArray r = obj.getJSONArray("recipes");
            HashMap<String, Integer> recipeFileIds = new HashMap<>();
            for(int i = 0; i < r.length(); i++){
                JSONObject jsonObject = (JSONObject) r.get(i);
                String id = jsonObject.getString("id");
                recipeFileIds.put(id, i);
            }
            List<String> inDbButNotInFileRecipe = new ArrayList<String>();
            List<Integer> inFileButNotInDbRecipe = new ArrayList<Integer>();
            List<Integer> matchedRecipe = new ArrayList<Integer>();


            Cursor sqlRecipeCursor = null;
            sqlRecipeCursor = db.query("recipes", RecipesContract.Recipes.defaultProjections, null, null, null, null, null);

            if(sqlRecipeCursor != null){
                if(sqlRecipeCursor.moveToFirst()) {
                    do {
                        final int indexId = sqlRecipeCursor.getColumnIndex("_id");
                        final int indexLastUpdatedAt = sqlRecipeCursor.getColumnIndex("lastUpdatedAt");
                        try {
                            // For an id not in the file, get returns null and unboxing it throws a
                            // NullPointerException. That is caught by the generic handler below,
                            // so such recipes are neither deleted nor matched and stay in the
                            // table.
                            int jsonObjectId = recipeFileIds.get(sqlRecipeCursor.getString(indexId));
                            JSONObject oldRecipes = r.getJSONObject(jsonObjectId);

                            final int lastUpdateFile = oldRecipes.getInt("lastUpdatedAt");
                            final int lastUpdateDB = sqlRecipeCursor.getInt(indexLastUpdatedAt);

                            if (lastUpdateFile > lastUpdateDB) {
                                // update all
                                final ContentValues recipeValues = DBHelper.prepareRecipe(oldRecipes, 0, 0);
                                String[] args = new String[]{sqlRecipeCursor.getString(indexId)};
                                db.update("recipes", recipeValues, "_id = ?", args);
                            }
                            matchedRecipe.add(recipeFileIds.get(sqlRecipeCursor.getString(indexId)));
                        } catch (JSONException e){
                            inDbButNotInFileRecipe.add(sqlRecipeCursor.getString(indexId));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }while (sqlRecipeCursor.moveToNext());
                    if (inDbButNotInFileRecipe.size() > 0) {
                        for (String id : inDbButNotInFileRecipe) db.delete("recipes", "_id IN (?)", new String[]{id});
                    }
                }

                if (matchedRecipe.size() > 0){
                    // Find difference beetween version in JSONArray adn in matchedRecipe
                    // for create new matchedRecipe
                    for (Map.Entry<String, Integer> entry : recipeFileIds.entrySet()){
                        if (!matchedRecipe.contains(entry.getValue())){
                            inFileButNotInDbRecipe.add(entry.getValue());
                        }
                    }
                } else {
                    inFileButNotInDbRecipe = new ArrayList<Integer>(recipeFileIds.values());
                }
                if(inFileButNotInDbRecipe.size() > 0){
                    for (int i = 0; i < inFileButNotInDbRecipe.size(); i++){
                        try {
                            final JSONObject recipe = r.getJSONObject(inFileButNotInDbRecipe.get(i));
                            // Passes 1 when at least one stored recipe matched the file, and 0
                            // when none did, as when the table starts empty.
                            int userContent = matchedRecipe.size()> 0 ? 1:0;
                            final ContentValues recipeValues = DBHelper.prepareRecipe(recipe, userContent, 0);
                            final String id = recipe.getString("id");
                            recipeValues.put("_id", id);
                            db.insert("recipes", null, recipeValues);

                        } catch(JSONException j) {
                            Log.d(LOG_ME, "uups");

                        }
                    }
                }
                sqlRecipeCursor.close();
            }

        } catch (JSONException e) {
            // A JSONException at this level, such as a missing top-level array, stops the rest of
            // the sync; changes already written to earlier tables remain.
            e.printStackTrace();
        }
    }

    private void initMeasure(){
        Settings.initMeasurements(this);
    }

    private String prepareVideoId(final String id) {
        // For example, "Intro" becomes "step_intro".
        return "step_" + id.toLowerCase();
    }

    private String prepareImageId(final String id) {
        // For example, "Pour-Over" becomes "pour_over".
        return id.replace("-", "_").toLowerCase();
    }

    private int boolFromString(final String value) {
        // Case is ignored, so "TRUE" gives 1; any other text gives 0.
        return value.toLowerCase().equals("true") ? 1 : 0;
    }
}
