/*
 * Static helpers that turn server JSON objects, or a RecipeModel, into ContentValues for method,
 * step and recipe rows. Fields are read with org.json getters, so a missing required key throws
 * JSONException to the caller, while methodId on steps and author and methodVariant on JSON
 * recipes are optional. createdAt is only included when the create flag is set, which is true for
 * methods and steps and greater than zero for recipes. The recipe builders also store their flags
 * as isNew and isUpdated. Step icon and video ids are normalised into lower-case resource-style
 * names before they are stored.
 */
package guru.cup.helper.layout;

import android.content.ContentValues;
import android.util.Log;

import guru.cup.db.model.RecipeModel;
import guru.cup.helper.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private DBHelper() {
        
    }

    public static ContentValues prepareMethod(JSONObject jsonMethod, boolean createFlag) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("lastUpdatedAt", jsonMethod.getString("lastUpdatedAt"));
        // name is an object of localized strings: its en entry fills the name column and the whole
        // name value, as text, goes to json_name.
        contentValues.put("name", jsonMethod.getJSONObject("name").getString("en"));
        contentValues.put("json_name", jsonMethod.getString("name"));
        contentValues.put("smallIconId", jsonMethod.getString("smallIconId"));
        contentValues.put("largeIconId", jsonMethod.getString("largeIconId"));
        contentValues.put("maxCupsPerRecipe", jsonMethod.getString("maxCupsPerRecipe"));
        contentValues.put("dosage", jsonMethod.getString("dosage"));

        if (createFlag) {
            contentValues.put("createdAt", jsonMethod.getString("createdAt"));
        }
        return contentValues;
    }

    public static ContentValues prepareStep(JSONObject jsonStep, boolean createFlag) throws JSONException {
        ContentValues contentValues = new ContentValues();
        // Steps and recipes read lastUpdatedAt with getInt while methods use getString, so here
        // the value must be numeric.
        contentValues.put("lastUpdatedAt", jsonStep.getInt("lastUpdatedAt"));

        // A missing methodId stores an explicit SQL NULL instead of failing the whole step.
        try {
            contentValues.put("methodId", jsonStep.getString("methodId"));
        } catch (JSONException e) {
            contentValues.putNull("methodId");
            e.printStackTrace();
        }

        contentValues.put("iconId", prepareImageId(jsonStep.getString("iconId")));
        contentValues.put("videoId", prepareVideoId(jsonStep.getString("videoId")));
        contentValues.put("text", jsonStep.getString("text"));
        contentValues.put("parameters", JSONHelper.getString("parameters", jsonStep));

        if (createFlag) {
            contentValues.put("createdAt", jsonStep.getString("createdAt"));
        }

        return contentValues;
    }

    public static ContentValues prepareRecipe(JSONObject jsonObject, int createFlag, int updateFlag) throws JSONException {
        ContentValues contentValues = new ContentValues();

        contentValues.put("owner", jsonObject.getString("owner"));
        contentValues.put("lastUpdatedAt", jsonObject.getInt("lastUpdatedAt"));

        // name and json name

        contentValues.put("name", jsonObject.getJSONObject("name").getString("en"));
        // Recipes use the column name JSON_name, unlike json_name for methods.
        contentValues.put("JSON_name", jsonObject.getString("name"));

        contentValues.put("methodId", jsonObject.getString("methodId"));
        contentValues.put("ingredients", jsonObject.getString("ingredients"));
        contentValues.put("steps", jsonObject.getString("steps"));
        contentValues.put("totalTime", jsonObject.getInt("totalTime"));
        // Both flags are stored as given; e.g. (1, 0) marks a new recipe and copies its createdAt,
        // while (0, 1) marks an updated one and leaves createdAt out.
        contentValues.put("isNew", createFlag);
        contentValues.put("isUpdated", updateFlag);

        if (createFlag > 0) {
            contentValues.put("createdAt", jsonObject.getString("createdAt"));
        }

        // author and methodVariant are optional: when absent the column is simply left out and
        // only a debug log records it.
        try {
            contentValues.put("author", jsonObject.getString("author"));
        } catch (JSONException e) {
            Log.d(DBHelper.class.getName(), " There is no author");
        }
        try {
            contentValues.put("methodVariant", jsonObject.getString("methodVariant"));
        } catch (JSONException e) {
            Log.d(DBHelper.class.getName(), " There is no method variant");
        }

        return contentValues;
    }

    /**
     * Same columns as the JSON overload but taken from a RecipeModel; here author and
     * methodVariant are always put, and no JSONException can arise.
     */
    public static ContentValues prepareRecipe(RecipeModel recipeModel, int createFlag, int updateFlag) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("owner", recipeModel.getOwner());
        contentValues.put("lastUpdatedAt", recipeModel.getUpdated());

        // name and json name
        contentValues.put("name", recipeModel.getName());
        // getJsonName, getIngridients and getSteps are turned into text with toString, so none of
        // them may be null here.
        contentValues.put("JSON_name", recipeModel.getJsonName().toString());

        contentValues.put("methodId", recipeModel.getMethod());
        contentValues.put("ingredients", recipeModel.getIngridients().toString());
        contentValues.put("steps", recipeModel.getSteps().toString());
        contentValues.put("totalTime", recipeModel.getTime());

        contentValues.put("author", recipeModel.getAuthor());
        contentValues.put("methodVariant", recipeModel.getMethodVariant());

        contentValues.put("isNew", createFlag);
        contentValues.put("isUpdated", updateFlag);

        if (createFlag > 0) {
            contentValues.put("createdAt", recipeModel.getCreated());
        }

        return contentValues;
    }

    private static String prepareVideoId(String videoId) {
        // Lower-cases and prefixes the id; e.g. "Bloom" becomes "step_bloom".
        return "step_" + videoId.toLowerCase();
    }

    private static String prepareImageId(String iconId) {
        // Hyphens become underscores before lower-casing; e.g. "Grind-Fine" becomes "grind_fine".
        return iconId.replace("-", "_").toLowerCase();
    }


}
