/*
 * Represents one brew-log entry joined with its recipe. It is loaded either by id through
 * LogContract's joined query or from a cursor already positioned on such a row. Log columns carry
 * the "log_" prefix, and the recipe half of the row is handed to RecipeModel with the "recipe_"
 * prefix. getCsvData flattens the entry into one row of strings for export. The class also
 * round-trips through a Parcel with a nested RecipeModel.
 */
package guru.cup.db.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import guru.cup.db.LogContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LogModel implements Parcelable {
    private Integer _ID;
    private Integer _CREATED;
    private Integer _UPDATED;
    private String _IMAGE_ID;
    private String _RECIPE_ID;
    private String _METHOD_ID;
    private Integer _CUPS;
    private String _COFFEE;
    private String _MESSAGE;
    private Integer _RATING;
    private Double _LAT;
    private Double _LONG;

    /**
     * Recipe built from the same joined row, or read back from the parcel.
     */
    private RecipeModel _RECIPE;

    /**
     * Runs the select with the id as its only argument and reads only the first row. If no row
     * matches, every field stays null. The cursor is closed here in both cases.
     */
    public LogModel(SQLiteDatabase dbConnection, Integer idLog) {
        String[] args = new String[1];
        args[0] = idLog.toString();

        Cursor c = dbConnection.rawQuery(LogContract.getSqlSelectLogWithRecipeById(), args);

        if (c != null && c.moveToFirst()) {
            this._ID = c.getInt(c.getColumnIndex("log__id"));
            this._CREATED = c.getInt(c.getColumnIndex("log_createdAt"));
            this._UPDATED = c.getInt(c.getColumnIndex("log_lastUpdatedAt"));
            this._IMAGE_ID = c.getString(c.getColumnIndex("log_image"));
            this._RECIPE_ID = c.getString(c.getColumnIndex("log_recipeId"));
            this._METHOD_ID = c.getString(c.getColumnIndex("log_methodId"));
            this._CUPS = c.getInt(c.getColumnIndex("log_cups"));
            this._COFFEE = c.getString(c.getColumnIndex("log_coffee"));
            this._MESSAGE = c.getString(c.getColumnIndex("log_message"));
            this._RATING = c.getInt(c.getColumnIndex("log_rating"));
            this._LAT = c.getDouble(c.getColumnIndex("log_lat"));
            this._LONG = c.getDouble(c.getColumnIndex("log_long"));
            this._RECIPE = new RecipeModel(c, "recipe_");
        }
        if (c != null) c.close();
    }

    /**
     * Reads the current row without moving or closing the cursor, so the caller must position it
     * and owns closing it. A null cursor leaves every field null.
     */
    public LogModel(Cursor c) {
        if (c != null) {
            this._ID = c.getInt(c.getColumnIndex("log__id"));
            this._CREATED = c.getInt(c.getColumnIndex("log_createdAt"));
            this._UPDATED = c.getInt(c.getColumnIndex("log_lastUpdatedAt"));
            this._IMAGE_ID = c.getString(c.getColumnIndex("log_image"));
            this._RECIPE_ID = c.getString(c.getColumnIndex("log_recipeId"));
            this._METHOD_ID = c.getString(c.getColumnIndex("log_methodId"));
            this._CUPS = c.getInt(c.getColumnIndex("log_cups"));
            this._COFFEE = c.getString(c.getColumnIndex("log_coffee"));
            this._MESSAGE = c.getString(c.getColumnIndex("log_message"));
            this._RATING = c.getInt(c.getColumnIndex("log_rating"));
            this._LAT = c.getDouble(c.getColumnIndex("log_lat"));
            this._LONG = c.getDouble(c.getColumnIndex("log_long"));
            this._RECIPE = new RecipeModel(c, "recipe_");
        }
    }

    public Integer getId() {
        return _ID;
    }

    public RecipeModel getRecipe() {
        return _RECIPE;
    }

    public Integer getCups() {
        return _CUPS;
    }

    public Integer getRating() {
        return _RATING;
    }

    public String getMethodId() {
        return _METHOD_ID;
    }

    public String getCoffee() {
        return _COFFEE;
    }

    public String getImagePath() {
        return _IMAGE_ID;
    }

    public String getMessage() {
        return _MESSAGE;
    }

    public Integer getUpdated() {
        return _UPDATED;
    }

    /**
     * Counts any stored location, west and south included. A missing location is read from the
     * cursor as 0 / 0, which reads as no location.
     */
    public boolean containsLocation() {
        return this.getLat() != null && this.getLong() != null && (this.getLat() != 0 || this.getLong() != 0);
    }

    public Double getLat() {
        return this._LAT;
    }

    public Double getLong() {
        return this._LONG;
    }

    public Integer getCreated() {
        return this._CREATED;
    }

    /**
     * Builds columns in this order: epoch seconds, date, time, lat, long, method, recipe name,
     * coffee, rating and message. Date and time use the default locale and time zone. The method
     * id must be non-empty, since its first letter is upper-cased; for example, "chemex" becomes
     * "Chemex". A null lat or long is written as the text "null".
     */
    public String[] getCsvData() {
        ArrayList<String> out = new ArrayList<>();
        // The stored time is in seconds. The multiplication by 1000 happens in long arithmetic, so
        // large second counts do not overflow int.
        Date date = new Date(Long.valueOf(this.getCreated()) * 1000L);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        out.add(this.getCreated() + "");
        out.add(dateFormat.format(date));
        out.add(timeFormat.format(date));
        out.add(this.getLat() + "");
        out.add(this.getLong() + "");
        String methodId = this.getMethodId();
        out.add(methodId.substring(0, 1).toUpperCase() + methodId.substring(1));
        out.add(this.getRecipe().getName());
        out.add(this.getCoffee());
        out.add(this.getRating() + "");
        out.add(this.getMessage());
        return out.toArray(new String[out.size()]);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public LogModel createFromParcel(Parcel in) {
            return new LogModel(in);
        }

        public LogModel[] newArray(int size) {
            return new LogModel[size];
        }
    };


    /**
     * Reads fields in the same order writeToParcel writes them, ending with the nested recipe.
     */
    public LogModel(Parcel in) {
        this._ID = in.readInt();
        this._CREATED = in.readInt();
        this._UPDATED = in.readInt();
        this._IMAGE_ID = in.readString();
        this._RECIPE_ID = in.readString();
        this._METHOD_ID = in.readString();
        this._CUPS = in.readInt();
        this._COFFEE = in.readString();
        this._MESSAGE = in.readString();
        this._RATING = in.readInt();
        this._LAT = in.readDouble();
        this._LONG = in.readDouble();
        this._RECIPE = in.readParcelable(RecipeModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * writeInt and writeDouble unbox their arguments, so every Integer and Double field must be
     * non-null here, or this throws NullPointerException.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this._ID);
        dest.writeInt(this._CREATED);
        dest.writeInt(this._UPDATED);
        dest.writeString(this._IMAGE_ID);
        dest.writeString(this._RECIPE_ID);
        dest.writeString(this._METHOD_ID);
        dest.writeInt(this._CUPS);
        dest.writeString(this._COFFEE);
        dest.writeString(this._MESSAGE);
        dest.writeInt(this._RATING);
        dest.writeDouble(this._LAT);
        dest.writeDouble(this._LONG);
        // The recipe is written as a nested Parcelable, and the constructor reads it back with
        // RecipeModel's class loader.
        dest.writeParcelable(this._RECIPE, flags);
    }

}
