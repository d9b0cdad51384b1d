/*
 * Reads JSON text from app assets and offers typed getters that never throw: each returns a
 * default when the key is missing, the value has the wrong type, or the object is null. The
 * two-argument overloads pass a fixed default to the three-argument ones. merge combines two
 * objects key by key.
 */
package guru.cup.helper;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {


    public static String loadJSONFromAsset(Context c, String filename) {

        String json = null;
        try {

            InputStream is = c.getAssets().open(filename);

            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            // Callers get null, not an empty string, when the asset cannot be opened or read.
            return null;
        }
        return json;

    }


    /** String **/
    public static String getString(String key, JSONObject object) {
        // The default is the empty string, so a missing key and an empty value look the same to
        // callers.
        return getString(key, object, "");
    }

    public static String getString(String key, JSONObject object, String def) {
        String val = def;
        try {

            // JSONException covers a missing key or a value the library cannot coerce;
            // NullPointerException covers a null object. Both leave the default in place.
            val = object.getString(key);

        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }
        return val;
    }


    /** Integer **/
    public static Integer getInt(String key, JSONObject object) {
        // The default is 0, so a missing key and a stored 0 cannot be told apart.
        return getInt(key, object, 0);
    }

    public static Integer getInt(String key, JSONObject object, Integer def) {
        Integer val = def;
        try {

            val = object.getInt(key);

        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }
        return val;
    }


    /** Double **/
    public static Double getDouble(String key, JSONObject object) {
        return getDouble(key, object, 0.0);
    }

    public static Double getDouble(String key, JSONObject object, Double def) {
        Double val = def;
        try {

            val = object.getDouble(key);

        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }
        return val;
    }



    /** Boolean **/
    public static Boolean getBoolean(String key, JSONObject object) {
        // The default is false, so a missing key reads as false.
        return getBoolean(key, object, false);
    }

    public static Boolean getBoolean(String key, JSONObject object, Boolean def) {
        Boolean val = def;
        try {

            val = object.getBoolean(key);

        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }
        return val;
    }



    /** JsonObject **/
    public static JSONObject getJsonObject(String key, JSONObject object) {
        // A new empty JSONObject is built on each call, so callers can change the returned object
        // without affecting any other call.
        return getJsonObject(key, object, new JSONObject());
    }

    public static JSONObject getJsonObject(String key, JSONObject object, JSONObject def) {
        JSONObject val = def;
        try {

            val = object.getJSONObject(key);

        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }
        return val;
    }


    /** JsonArray **/
    public static JSONArray getJsonArray(String key, JSONObject object) {
        // A new empty JSONArray is built on each call, as for getJsonObject.
        return getJsonArray(key, object, new JSONArray());
    }

    public static JSONArray getJsonArray(String key, JSONObject object, JSONArray def) {
        JSONArray val = def;
        try {

            val = object.getJSONArray(key);

        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }
        return val;
    }


    /**
     * {a:1, b:2} merged with {b:3} gives {a:1, b:3}. A null argument throws NullPointerException
     * when its keys are read.
     */
    public static JSONObject merge(JSONObject obj1, JSONObject obj2) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject[] sources = new JSONObject[] { obj1, obj2 };
        // later objects overwrite keys of earlier ones
        for (JSONObject source : sources) {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, source.get(key));
            }
        }
        return result;
    }
}
