/*
 * Represents one brewing method row from the "methods" table: id, timestamps, display name,
 * per-language names stored as JSON, max cups per recipe and dosage. It is loaded either by id
 * with a parameterized query or from a cursor already on a row, and it round-trips through a
 * Parcel. getName(lang) looks up a translation in the JSON names, and isAeropress compares the id
 * with ID_AEROPRESS. The nested MethodType enum maps method id strings to constants.
 */
package guru.cup.db.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import guru.cup.db.MethodsContract;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodModel implements Parcelable {
    private String _ID;
    private Integer _CREATED;
    private Integer _UPDATED;
    private String _NAME;
    /**
     * Names keyed by language code, parsed from the json_name column.
     */
    private JSONObject _JSON_NAME;
    private Integer _MAXCUPPERRECIPE;
    private String _DOSAGE;

    public static String VARIANT_INVERTED = "inverted";
    public static String VARIANT_STANDARD = "standard";
    /**
     * isAeropress compares the method id with this value.
     */
    public static String ID_AEROPRESS = "aeropress";

    /**
     * Queries by _id with the id bound as a parameter and keeps only the first row. If nothing
     * matches, every field stays null. The cursor is closed afterwards either way.
     */
    public MethodModel(SQLiteDatabase dbConnection, String method) {

        String[] args = new String[1];
        args[0] = method;

        Cursor c = dbConnection.query(
                "methods",
                MethodsContract.Methods.defaultProjections,
                "_id = ?  ",
                args,                                     // The values for the WHERE clause
                null,                            // don't group the rows
                null,                             // don't filter by row groups
                "_id  ASC "                            // The sort order
        );
        if (c != null && c.moveToFirst()) {
            this._ID = c.getString(c.getColumnIndex("_id"));
            this._CREATED = c.getInt(c.getColumnIndex("createdAt"));
            this._UPDATED = c.getInt(c.getColumnIndex("lastUpdatedAt"));
            this._NAME = c.getString(c.getColumnIndex("name"));
            try {
                // Unparseable json_name text falls back to an empty object, so getName(lang) then
                // returns "" for every language.
                this._JSON_NAME = new JSONObject(c.getString(c.getColumnIndex("json_name")));
            } catch (JSONException ex) {
                this._JSON_NAME = new JSONObject();
            }
            this._MAXCUPPERRECIPE = c.getInt(c.getColumnIndex("maxCupsPerRecipe"));
            this._DOSAGE = c.getString(c.getColumnIndex("dosage"));
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Reads the current row without moving or closing the cursor, so positioning and closing are
     * the caller's job.
     */
    public MethodModel(Cursor c) {
        if (c != null) {
            this._ID = c.getString(c.getColumnIndex("_id"));
            this._CREATED = c.getInt(c.getColumnIndex("createdAt"));
            this._UPDATED = c.getInt(c.getColumnIndex("lastUpdatedAt"));
            this._NAME = c.getString(c.getColumnIndex("name"));
            try {
                this._JSON_NAME = new JSONObject(c.getString(c.getColumnIndex("json_name")));
            } catch (JSONException ex) {
                this._JSON_NAME = new JSONObject();
            }
            this._MAXCUPPERRECIPE = c.getInt(c.getColumnIndex("maxCupsPerRecipe"));
            this._DOSAGE = c.getString(c.getColumnIndex("dosage"));
        }
    }

    public String getName() {
        return this._NAME;
    }

    /**
     * Returns the name for a language key, or "" when the key is absent. For example, with
     * {"en":"Chemex"}, asking for "de" gives "".
     */
    public String getName(String lang) {
        try {
            return this._JSON_NAME.getString(lang);
        } catch (JSONException ex) {
            return "";
        }
    }

    public String getId() {
        return this._ID;
    }

    /**
     * The comparison is exact and case-sensitive. A null id throws NullPointerException.
     */
    public boolean isAeropress() {
        return this.getId().equals(ID_AEROPRESS);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public MethodModel createFromParcel(Parcel in) {
            return new MethodModel(in);
        }

        public MethodModel[] newArray(int size) {
            return new MethodModel[size];
        }
    };


    /**
     * Reads fields in the order writeToParcel writes them. The writer always emits JSON text,
     * using "{}" when the names are null. If parsing still fails, _JSON_NAME stays null.
     */
    public MethodModel(Parcel in) {
        this._ID = in.readString();
        this._CREATED = in.readInt();
        this._UPDATED = in.readInt();
        this._NAME = in.readString();
        try {
            this._JSON_NAME = new JSONObject(in.readString());
        } catch (JSONException ex) {

        }
        this._MAXCUPPERRECIPE = in.readInt();
        this._DOSAGE = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._ID);
        dest.writeInt(this._CREATED);
        dest.writeInt(this._UPDATED);
        dest.writeString(this._NAME);
        dest.writeString((this._JSON_NAME == null ? new JSONObject() : this._JSON_NAME).toString());
        dest.writeInt(this._MAXCUPPERRECIPE);
        dest.writeString(this._DOSAGE);
    }

    public enum MethodType {
        NONE("none"),
        AEROPRESS("aeropress"),
        CHEMEX("chemex"),
        HARIO("hariov60"),
        FRENCH_PRESS("frenchpress"),
        CUPPING("cupping");
        private final String name;

        MethodType(String name) {
            this.name = name;
        }

        /**
         * Scans the constants in declaration order for an exact, case-sensitive id match. For
         * example, "hariov60" gives HARIO, while "hario" throws IllegalStateException. A null name
         * throws NullPointerException on the first comparison.
         */
        static public MethodType get(String name) {
            for (MethodType m : MethodType.values()) {
                if (name.equals(m.name))
                    return m;
            }
            throw new IllegalStateException("Unknown method name: " + name);
        }
    }
}
