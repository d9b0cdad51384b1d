/*
 * Holds one recipe step, loaded from the "steps" table by id or from a positioned cursor, with its
 * per-language text and its parameter codes kept as JSON. Extra data passed to setAdditional
 * supplies each parameter's value and unit, the duration and the note. getPrettyText fills the
 * text's placeholders from that data and an ingredient map, and convertValues rewrites parameter
 * units in place to match the user's settings. setAdditional must run before getPrettyText,
 * convertValues or getAdditionalParameter, because all three read the "parameters" array from it.
 * Parcelling writes the fields in a fixed order that the Parcel constructor reads back in the same
 * order.
 */
package guru.cup.db.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import guru.cup.db.StepTemplatesContract;
import guru.cup.helper.Convertor;
import guru.cup.helper.Formatter;
import guru.cup.settings.Settings;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepModel implements Parcelable {

    /**
     * Maps the short codes stored in the parameters array to types. get scans the values in order
     * and throws IllegalStateException for any code that matches none of them.
     */
    public enum ParameterType {
        WATER("water"),
        TEMPERATURE("T"),
        QUANTITY("qty");

        private final String value;

        ParameterType(String value) {
            this.value = value;
        }

        public static ParameterType get(String value) {
            for (ParameterType it : values()) {
                if (it.value.equals(value)) {
                    return it;
                }
            }
            throw new IllegalStateException("Unknown parameter value: " + value);
        }
    }

    /**
     * _TEXT maps a language code to a text template, and _PARAMETERS holds one code per position.
     * The "parameters" array inside _ADDITIONAL is read with the same index, so position i in both
     * describes the same parameter.
     */
    private String _ID;
    private Integer _CREATED;
    private Integer _UPDATED;
    private String _ICON_ID;
    private String _METHOD_ID;
    private String _VIDEO_ID;
    private JSONObject _TEXT;
    private JSONArray _PARAMETERS;
    private JSONObject _ADDITIONAL;

    /**
     * Copies references only, so both steps share the same JSON objects. A convertValues call on
     * either step changes the values the other one sees.
     */
    public StepModel(StepModel step) {
        _ID = step._ID;
        _CREATED = step._CREATED;
        _UPDATED = step._UPDATED;
        _ICON_ID = step._ICON_ID;
        _METHOD_ID = step._METHOD_ID;
        _VIDEO_ID = step._VIDEO_ID;
        _TEXT = step._TEXT;
        _PARAMETERS = step._PARAMETERS;
        _ADDITIONAL = step._ADDITIONAL;
    }

    /**
     * If no row matches the id, every field stays null. Text or parameters that are not valid JSON
     * become an empty object or array. The cursor is closed here, and _ADDITIONAL is not read from
     * the database.
     */
    public StepModel(SQLiteDatabase database, String id) {

        String selection = "_id = ?  ";
        String[] selectionArgs = new String[]{id};
        Cursor cursor = database.query(
                "steps",  // The table to query
                StepTemplatesContract.StepTemplate.defaultProjections,            // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                "_id  ASC "                  // The sort order
        );
        if (cursor != null && cursor.moveToFirst()) {
            _ID = cursor.getString(cursor.getColumnIndex("_id"));
            _CREATED = cursor.getInt(cursor.getColumnIndex("createdAt"));
            _UPDATED = cursor.getInt(cursor.getColumnIndex("lastUpdatedAt"));
            _ICON_ID = cursor.getString(cursor.getColumnIndex("iconId"));
            _METHOD_ID = cursor.getString(cursor.getColumnIndex("methodId"));
            _VIDEO_ID = cursor.getString(cursor.getColumnIndex("videoId"));
            try {
                _TEXT = new JSONObject(cursor.getString(cursor.getColumnIndex("text")));
            } catch (JSONException ignore) {
                _TEXT = new JSONObject();
            }
            try {
                _PARAMETERS = new JSONArray(cursor.getString(cursor.getColumnIndex("parameters")));
            } catch (JSONException ignore) {
                _PARAMETERS = new JSONArray();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reads the row the cursor already points at without moving it, so the caller must position
     * the cursor and close it. A null cursor leaves every field null.
     */
    public StepModel(Cursor cursor) {

        if (cursor != null) {
            _ID = cursor.getString(cursor.getColumnIndex("_id"));
            _CREATED = cursor.getInt(cursor.getColumnIndex("createdAt"));
            _UPDATED = cursor.getInt(cursor.getColumnIndex("lastUpdatedAt"));
            _METHOD_ID = cursor.getString(cursor.getColumnIndex("methodId"));
            _ICON_ID = cursor.getString(cursor.getColumnIndex("iconId"));
            _VIDEO_ID = cursor.getString(cursor.getColumnIndex("videoId"));
            try {
                _TEXT = new JSONObject(cursor.getString(cursor.getColumnIndex("text")));
            } catch (JSONException ignore) {
                _TEXT = new JSONObject();
            }
            try {
                _PARAMETERS = new JSONArray(cursor.getString(cursor.getColumnIndex("parameters")));
            } catch (JSONException ignore) {
                _PARAMETERS = new JSONArray();
            }
        }
    }

    public void setAdditional(JSONObject additional) {
        _ADDITIONAL = additional;
    }

    public String getId() {
        return _ID;
    }

    public String getText() {
        return getText("en");
    }

    /**
     * A missing language returns "" and does not fall back to another language.
     */
    public String getText(String lang) {
        try {
            return _TEXT.getString(lang);
        } catch (JSONException ignore) {
            return "";
        }
    }

    public String getPrettyText(HashMap<String, IngredientModel> ingredients, String remainingwater) {
        return getPrettyText("en", ingredients, 1F, 1, remainingwater);
    }

    public String getPrettyText(HashMap<String, IngredientModel> ingredients, float ratio, double scale, String remainingwater) {
        return getPrettyText("en", ingredients, ratio, scale, remainingwater);
    }

    /**
     * Works in two passes. First, each parameter index i replaces the token "$" followed by i+1
     * with text built from additional parameter i. Then ${...} keys are replaced from
     * remainingwater, the duration or the ingredients. The water ingredient's value is changed for
     * some units and then put back after each parameter, so the caller's map keeps its original
     * amount.
     */
    public String getPrettyText(String lang, HashMap<String, IngredientModel> ingredients, float ratio, double scale, String remainingwater) {
        try {
            String text = _TEXT.getString(lang);
            if (_PARAMETERS != null && _PARAMETERS.length() > 0) {
                for (int i = 0; i < _PARAMETERS.length(); i++) {
                    JSONObject additional = _ADDITIONAL.getJSONArray("parameters").getJSONObject(i);
                    IngredientModel water = ingredients.get("water");
                    float ml = water.getValue();

                    // Units "/" and "%" are shares of the water ingredient. "g", "ml" and "oz" are
                    // fixed amounts scaled by ratio and scale. Any other unit prints its raw
                    // value, or whole degrees when it is F or C.
                    switch (additional.getString("unit")) {
                        case "/":
                            // Example: with water at 300 and a value of "3", water becomes 100 and
                            // the token becomes "1/3 (" followed by the formatted 100 and ")".
                            water.setValue(ml / Integer.valueOf(additional.getString("value")));
                            String sWatter = water.getPrettyValue(ratio, scale);
                            text = text.replace("$" + (i + 1), "1" + additional.getString("unit") + additional.getString("value") + " (" + sWatter + ")");
                            break;
                        case "%": {
                            int value = Integer.valueOf(additional.getString("value")).intValue();
                            // A value of 100 leaves water untouched. Otherwise, with water at 300
                            // and a value of 50, water becomes 150 before it is formatted.
                            if (value != 100) {
                                water.setValue((float) (ml / 100.0 * value));
                            }
                            String pWatter = water.getPrettyValue(ratio, scale);
                            text = text.replace("$" + (i + 1), pWatter);
                            break;
                        }
                        case "g":
                        case "ml": {
                            Double dValue = additional.getDouble("value");
                            // No decimals, using the default locale. Example: a value of 12.5 with
                            // ratio 2 and scale 1 gives "25 g".
                            text = text.replace("$" + (i + 1), new StringBuilder().append(String.format(Locale.getDefault(), "%.0f", dValue * ratio * scale)).append(" ").append(additional.getString("unit")).toString());
                            break;
                        }

                        case "oz": {
                            Double dValue = additional.getDouble("value");
                            // Ounces keep two decimals. Example: 0.5 with ratio 1 and scale 1.5
                            // gives "0.75 oz" in a locale whose decimal mark is a dot.
                            text = text.replace("$" + (i + 1), new StringBuilder().append(String.format(Locale.getDefault(), "%.2f", dValue * ratio * scale)).append(" ").append(additional.getString("unit")).toString());
                            break;
                        }
                        default:
                            String unit = additional.getString("unit");
                            String value = additional.getString("value");
                            if (unit.equals("F") || unit.equals("C")) {
                                // Whole degrees, as the recipe's header shows a temperature.
                                value = getPrettyValue((float) additional.getDouble("value"), unit);
                                // Example: a value of 93.6 with unit C becomes "94 °C".
                                unit = "°" + unit;
                            }
                            text = text.replace("$" + (i + 1), value + " " + unit);
                            break;
                    }
                    water.setValue(ml);
                }
            }

            // Lower-cases this one key so that the all-lowercase pattern below can match it.
            text = text.replace("remainingWater", "remainingwater");
            // Matches keys made only of lowercase letters, underscores, dots and hyphens inside
            // ${}, such as ${recipe.coffee}. A key containing uppercase letters or digits is left
            // in the text unchanged.
            Pattern pattern = Pattern.compile("\\$\\{[a-z_.-]+\\}");
            Matcher m = pattern.matcher(text);
            List<String> find = new ArrayList<>();
            while (m.find()) {
                find.add(m.group());
            }
            if (find.size() > 0) {
                for (String key : find) {
                    if (key.contains("recipe.remainingwater")) {
                        text = text.replace(key, remainingwater);
                    } else if (key.contains("step.duration")) {
                        // A duration that is missing or null is formatted as 0.
                        String time = Formatter.formatDuration(_ADDITIONAL.isNull("duration") ? 0 : _ADDITIONAL.getInt("duration"));
                        text = text.replace(key, time);
                    } else {
                        // Strips the braces, the dollar sign and the "recipe." prefix to get the
                        // map key. Example: "${recipe.coffee}" looks up "coffee".
                        IngredientModel ingredient = ingredients.get(key.replace("{", "").replace("}", "").replace("$", "").replace("recipe.", ""));
                        text = text.replace(key, ingredient.getPrettyValue(ratio, scale));
                    }
                }
            }
            return text;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Get number string value based on given unit.
     */
    public String getPrettyValue(Float value, String unit) {

        DecimalFormat decimalFormat;
        switch (unit) {

            case "C":
            case "F":
            case "g":
            case "ml":
                decimalFormat = new DecimalFormat("#");
                break;
            default:
                decimalFormat = new DecimalFormat("#.##");
                break;
        }
        return decimalFormat.format(value);
    }

    /**
     * Prefers the "en" note and falls back to the "*" note. A missing "note" key throws a
     * JSONException, which is caught here, so the result is "".
     */
    public String getNote() {
        String note = "";
        try {

            JSONObject noteObject = _ADDITIONAL.getJSONObject("note");
            if ((noteObject != null) && (noteObject.has("en"))) {
                note = noteObject.getString("en");
            } else if ((noteObject != null) && (noteObject.has("*"))) {
                note = noteObject.getString("*");
            }
        } catch (JSONException ignore) {
        }
        return note;
    }

    public String getIconId() {
        // Turns hyphens into underscores, so "a-b" becomes "a_b". A null icon id gives "".
        return _ICON_ID != null ? _ICON_ID.replace("-", "_") : "";
    }

    public String getVideo() {
        return _VIDEO_ID;
    }

    /**
     * Returns the index of the first parameter whose code is "t", or null if there is none.
     */
    public Integer getTimeParameterIndex() {
        Integer i = null;
        try {
            for (int j = 0; j < _PARAMETERS.length(); j++) {
                if (_PARAMETERS.getString(j).equals("t")) {
                    i = j;
                    break;
                }
            }
        } catch (JSONException ignore) {
        }
        return i;
    }

    /**
     * Matching is case-sensitive, so "T" is looked up separately from the "t" code used above.
     */
    public Integer getTempParameterIndex() {
        Integer i = null;
        try {
            for (int j = 0; j < _PARAMETERS.length(); j++) {
                if (_PARAMETERS.getString(j).equals("T")) {
                    i = j;
                    break;
                }
            }
        } catch (JSONException ignore) {
        }
        return i;
    }

    /**
     * Returns a new empty object if the entry is missing. Otherwise it returns the stored object
     * itself, so edits to it change this step.
     */
    public JSONObject getAdditionalParameter(int i) {

        JSONObject parameter = new JSONObject();

        try {
            parameter = _ADDITIONAL.getJSONArray("parameters").getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parameter;
    }

    /**
     * Entries that throw a JSONException are logged and skipped, so the list can be shorter than
     * the parameters array.
     */
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = new ArrayList<>();
        for (int i = 0; i < _PARAMETERS.length(); i++) {
            try {
                parameterTypes.add(ParameterType.get((String) _PARAMETERS.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parameterTypes;
    }

    /**
     * Returns null when there is no additional data or the duration is absent or null. A duration
     * that cannot be read as an integer is logged and also gives null.
     */
    public Integer getDuration() {
        Integer val = null;

        if (_ADDITIONAL != null && !_ADDITIONAL.isNull("duration")) {
            try {
                val = _ADDITIONAL.getInt("duration");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    /**
     * Rewrites the additional parameter entries in place, using target units from Settings. Codes
     * other than "t", "T" and "water" are left as they are.
     */
    public void convertValues(Context context) {
        try {
            NumberFormat nf = NumberFormat.getInstance();
            if (_PARAMETERS != null && _PARAMETERS.length() > 0) {
                for (int i = 0; i < _PARAMETERS.length(); i++) {
                    JSONObject additional = _ADDITIONAL.getJSONArray("parameters").getJSONObject(i);
                    switch (_PARAMETERS.getString(i)) {
                        case "t":
                            // Seconds are converted to minutes once, and the unit is then set to
                            // "min". A second call finds "min" and skips the entry.
                            if (!"min".equals(additional.getString("unit"))) {
                                additional.put("value", Convertor.sec2min(Integer.parseInt(additional.getString("value"))));
                                additional.put("unit", "min");
                            }

                            break;
                        case "T":
                            Float oldTemp = Float.parseFloat(additional.getString("value"));
                            String toTemp = Settings.getTemperatureMeasure(context);
                            // The unit is updated to the target even when the converted number is
                            // equal to the old one. In that case only the value write is skipped.
                            if (!additional.getString("unit").equals(toTemp)) {
                                Float newTemp = Convertor.convert(additional.getString("unit"), toTemp, oldTemp);
                                additional.put("unit", toTemp);
                                if (!oldTemp.equals(newTemp)) {
                                    additional.put("value", newTemp);
                                }
                            }
                            break;

                        case "water":
                            String originalUnit = additional.getString("unit");
                            // Relative water shares ("/" and "%") have no unit to convert, so they
                            // are kept as they are.
                            if (!originalUnit.equals("/") && !originalUnit.equals("%")) {
                                Float oldWatter = Float.parseFloat(additional.getString("value"));
                                String toWatter = Settings.getWatterMeasure(context);

                                if (!additional.getString("unit").equals(toWatter)) {
                                    Float newWatter = Convertor.convert(additional.getString("unit"), toWatter, oldWatter);
                                    additional.put("unit", toWatter);

                                    if (!oldWatter.equals(newWatter)) {
                                        additional.put("value", newWatter);
                                    }
                                }
                            }
                            break;
                    }
                    // Writes the entry back at the same index of the parameters array.
                    _ADDITIONAL.getJSONArray("parameters").put(i, additional);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String toString() {
        return "ID:" + getId();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any change to one method
     * must be made in the other too. Unlike the database constructors, this one also restores
     * _ADDITIONAL. A string that is not valid JSON leaves that field null.
     */
    public StepModel(Parcel in) {
        _ID = in.readString();
        _CREATED = in.readInt();
        _UPDATED = in.readInt();
        _METHOD_ID = in.readString();
        _ICON_ID = in.readString();
        _VIDEO_ID = in.readString();

        try {
            _TEXT = new JSONObject(in.readString());
        } catch (JSONException ignore) {
        }
        try {
            _PARAMETERS = new JSONArray(in.readString());
        } catch (JSONException ignore) {
        }
        try {
            _ADDITIONAL = new JSONObject(in.readString());
        } catch (JSONException ignore) {
        }
    }

    /**
     * Lets the Android framework rebuild steps from a Parcel through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public StepModel createFromParcel(Parcel in) {
            return new StepModel(in);
        }

        @Override
        public StepModel[] newArray(int size) {
            return new StepModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the step holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_ID);
        out.writeInt(_CREATED);
        out.writeInt(_UPDATED);
        out.writeString(_METHOD_ID);
        out.writeString(_ICON_ID);
        out.writeString(_VIDEO_ID);
        // A null JSON field is written as its empty form, so the reader always gets parseable
        // JSON.
        out.writeString((_TEXT != null ? _TEXT : new JSONObject()).toString());
        out.writeString((_PARAMETERS != null ? _PARAMETERS : new JSONArray()).toString());
        out.writeString((_ADDITIONAL != null ? _ADDITIONAL : new JSONObject()).toString());
    }
}
