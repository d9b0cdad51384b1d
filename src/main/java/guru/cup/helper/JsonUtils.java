/*
 * Edits JSON arrays of objects by copying their object elements into a list, changing the list,
 * and building a new JSONArray; the input array is left as it was.
 */
package guru.cup.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
    public static JSONArray remove(int pos, JSONArray from) {
        List<JSONObject> rest = asList(from);
        // Positions refer to the filtered list, so an out-of-range position throws
        // IndexOutOfBoundsException.
        rest.remove(pos);
        return new JSONArray(rest);
    }

    public static JSONArray swap(int position, int newPosition, JSONArray from) {
        List<JSONObject> rest = asList(from);
        Collections.swap(rest, position, newPosition);
        return new JSONArray(rest);
    }

    public static List<JSONObject> asList(final JSONArray ja) {
        final int len = ja.length();
        final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            // optJSONObject returns null for elements that are not objects, so these are dropped:
            // [obj, 5, obj2] becomes a list of 2, and remove(1) removes obj2.
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }
}
