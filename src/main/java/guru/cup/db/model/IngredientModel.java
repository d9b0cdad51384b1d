/*
 * Holds one recipe ingredient read from a JSON object: a numeric amount, or a text value when the
 * amount is not a number, plus its measure kind, unit, icon id and English name. The JSON
 * constructor stores the parsed number and unit twice, as the current value/unit and as
 * originValue/originUnit. convertValue then rewrites only the current pair through Convertor, and
 * the original unit stays readable through getOriginUnit. getPrettyValue formats the current value
 * scaled by a volume and a modifier, choosing decimals and suffix by unit. The model travels
 * between components as a Parcelable whose read order must mirror its write order.
 */
package guru.cup.db.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import guru.cup.coffee.R;
import guru.cup.helper.Convertor;
import guru.cup.settings.Settings;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class IngredientModel implements Parcelable {

    private String name;
    private String measure;
    /**
     * Current amount. It stays null when the JSON "value" is not numeric, and stringValue holds
     * the text instead.
     */
    private Float value;
    private String stringValue;
    private String unit;
    /**
     * The unit and value as first read from JSON. Nothing in this class changes them after
     * construction.
     */
    private String originUnit;
    private Float originValue;
    /**
     * Raw source JSON, kept only so it can be written into the parcel.
     */
    private JSONObject object;
    private String iconId;

    public IngredientModel() {
    }

    public IngredientModel(String unit, Float value) {
        this.unit = unit;
        this.value = value;
    }

    /**
     * Each key is read in its own try block, so a missing or malformed key leaves only that field
     * null and logs at debug level. If "value" is absent altogether, the fallback getString throws
     * into the outer catch, and measure, unit, iconId and name are then never read.
     */
    public IngredientModel(JSONObject object) {
        try {
            this.object = object;

            try {
                // getDouble accepts a number or a numeric string. For example, "value": "fine"
                // throws, so value stays null and stringValue becomes "fine".
                this.value = this.originValue = (float) object.getDouble("value");
            } catch (NumberFormatException | JSONException ne) {
                this.stringValue = object.getString("value");
            }

            try {
                this.measure = object.getString("measure");
            } catch (JSONException je) {
                Log.d(IngredientModel.class.getName(), "Some key is absent :" + je.getMessage());
            }

            try {
                this.originUnit = this.unit = object.getString("unit");
            } catch (JSONException je) {
                Log.d(IngredientModel.class.getName(), "Some key is absent :" + je.getMessage());
            }

            try {
                this.iconId = object.getString("iconId");
            } catch (JSONException je) {
                Log.d(IngredientModel.class.getName(), "Some key is absent :" + je.getMessage());
            }

            // The name is an object keyed by language, and only "en" is read. If "name" holds a
            // plain string, getJSONObject throws and name stays null.
            try {
                if (object.has("name")) {
                    JSONObject name = object.getJSONObject("name");
                    if (name != null) {
                        this.name = name.getString("en");
                    }
                }
            } catch (JSONException je) {
                Log.d(IngredientModel.class.getName(), "Some key is absent :" + je.getMessage());
            }


        } catch (JSONException e) {
            Log.d(IngredientModel.class.getName(), "Some key is absent :" + e.getMessage());
        }
    }

    /**
     * Converts from the current unit, not the original, so repeated calls chain from the last
     * converted amount. The new unit is recorded only after the conversion returns.
     */
    public void convertValue(String convertTo) {
        this.value = Convertor.convert(this.unit, convertTo, this.value);
        this.unit = convertTo;
    }

    /**
     * The boxed value is unboxed here, so a text-only ingredient (value null) throws
     * NullPointerException.
     */
    public float getValue(float volume, int cups) {
        return this.value * volume * cups;
    }

    public Float getValue() {
        return this.value;
    }

    public String getNameIfDefined() {
        return this.name;
    }

    /**
     * The value is multiplied by volume and modifierValue, then formatted according to unit. For
     * example, unit "oz", value 0.5, volume 1 and modifier 3 give 1.5, shown as "1.5 oz". Unit "C"
     * with value 93 gives "93 °C". With no unit, the result depends on measure.
     */
    public String getPrettyValue(float volume, double modifierValue) {
        String postfix = unit;
        DecimalFormat df;
        if (postfix != null) {
            switch (postfix) {
                case ("ml"):
                case ("g"):
                    // The "#" pattern prints no decimals, so 15.6 ml is shown as "16 ml".
                    df = new DecimalFormat("#");
                    break;
                case ("oz"):
                    df = new DecimalFormat("#.##");
                    break;
                case ("C"):
                case ("F"):
                    df = new DecimalFormat("#");
                    postfix = "°" + postfix;
                    break;
                default:
                    df = new DecimalFormat("#.##");
                    break;
            }
        } else {
            // special case for grind size
            if (this.measure.equals("grind-size")) {
                // The rounded value is used as an index into the grind-size label list. Volume and
                // modifier play no part here.
                return Settings.JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE.get(Math.round(this.value));
            }
            // special case for grinder
            if (this.measure.equals("grinder")) {
                return this.stringValue;
            }
            // Any other unitless measure prints at most two decimals and no suffix.
            return new DecimalFormat("#.##").format(this.value * volume * modifierValue);
        }
        return df.format(this.value * volume * modifierValue) + " " + postfix;
    }

    /**
     * Volume is fixed at 1, so only the modifier scales the value.
     */
    public String getPrettyValue(int modifierValue) {
        return this.getPrettyValue(1f, modifierValue);
    }

    public String getPrettyValue() {
        return this.getPrettyValue(1f, 1);
    }

    public String getMeasure() {
        return this.measure;
    }

    /**
     * Maps the measure key to a localized label. Keys are case-sensitive: "T" is temperature and
     * "t" is time. Any other key returns the literal "Unknown", which is not localized, and a null
     * measure makes the string switch throw NullPointerException.
     */
    public String getPreatyMeasure(Context context) {
        String measure;
        switch (this.measure) {
            case "coffee":
                measure = context.getResources().getString(R.string.recipe_detail_pretty_name_coffee);
                break;
            case "water":
                measure = context.getResources().getString(R.string.recipe_detail_pretty_name_water);
                break;
            case "grind-size":
                measure = context.getResources().getString(R.string.recipe_detail_pretty_name_grind_size);
                break;
            case "grinder":
                measure = context.getResources().getString(R.string.recipe_detail_pretty_name_grind);
                break;
            case "ice":
                measure = context.getResources().getString(R.string.recipe_detail_pretty_name_ice);
                break;
            case "T":
                measure = context.getResources().getString(R.string.recipe_detail_pretty_name_temperature);
                break;
            case "method":
                measure = context.getResources().getString(R.string.recipe_detail_pretty_name_method);
                break;
            case "t":
                measure = context.getResources().getString(R.string.recipe_detail_pretty_name_time);
                break;
            case "author":
                measure = context.getResources().getString(R.string.recipe_detail_pretty_name_author);
                break;
            default:
                measure = "Unknown";
                break;
        }
        return measure;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public String getUnit() {
        return this.unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getOriginUnit() {
        return this.originUnit;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    /**
     * True only for the exact icon id "icon-cascara". A missing icon gives false.
     */
    public boolean isCascara() {
        return iconId != null && iconId.equals("icon-cascara");
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public IngredientModel createFromParcel(Parcel in) {
            return new IngredientModel(in);
        }

        public IngredientModel[] newArray(int size) {
            return new IngredientModel[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: originValue, value,
     * stringValue, unit, originUnit, measure, then the JSON text. readValue restores null Floats
     * as null. Unparseable JSON text becomes an empty object.
     */
    public IngredientModel(Parcel in) {
        this.originValue = (Float) in.readValue(Float.class.getClassLoader());
        this.value = (Float) in.readValue(Float.class.getClassLoader());
        this.stringValue = in.readString();
        this.unit = in.readString();
        this.originUnit = in.readString();
        this.measure = in.readString();
        try {
            this.object = new JSONObject(in.readString());
        } catch (JSONException ex) {
            this.object = new JSONObject();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.originValue);
        dest.writeValue(this.value);
        dest.writeString(this.stringValue);
        dest.writeString(this.unit);
        dest.writeString(this.originUnit);
        dest.writeString(this.measure);
        // A null source object is written as "{}", so the reading side always receives JSON text.
        dest.writeString((this.object == null ? new JSONObject() : this.object).toString());
    }
}
