/*
 * Defines the methods table and its lifecycle: any upgrade or downgrade drops the table and
 * creates it again from SQL_CREATE_METHODS, whatever the versions. Every stored method row is
 * therefore lost on a version change and must be written again by whatever fills the table.
 * Recipes and log rows refer to methods by their text _ID, so ids written on refill need to match
 * those values for the links to hold.
 */
package guru.cup.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * SQL Table for Methods;
 */
public class MethodsContract {

    /**
     * _ID is a text primary key, so ids come from the caller rather than being generated.
     */
    public static final String SQL_CREATE_METHODS =
            "CREATE TABLE " + Methods.TABLE_NAME + " (" +
                    Methods._ID + " TEXT PRIMARY KEY" +
                    "," + Methods.COLUMN_NAME_CREATED + DB.TYPE_INT +
                    "," + Methods.COLUMN_NAME_UPDATED + DB.TYPE_INT +
                    "," + Methods.COLUMN_NAME_NAME + DB.TYPE_TEXT +
                    "," + Methods.COLUMN_NAME_JSON_NAME + DB.TYPE_TEXT +
                    "," + Methods.COLUMN_NAME_SMALLICONID + DB.TYPE_TEXT +
                    "," + Methods.COLUMN_NAME_LARGEICONID + DB.TYPE_TEXT +
                    "," + Methods.COLUMN_NAME_MAXCUPPERRECIPE + DB.TYPE_INT +
                    "," + Methods.COLUMN_NAME_DOSAGE + DB.TYPE_TEXT +
                    "," + Methods.COLUMN_NAME_OWNER + DB.TYPE_TEXT +
                    "," + Methods.COLUMN_NAME_ALIVE + DB.TYPE_INT + DB.DEFAULT_ALIVE +
                    "," + Methods.COLUMN_NAME_IMAGE_ID + DB.TYPE_TEXT +
                    "," + Methods.COLUMN_NAME_TEXTURE_ID + DB.TYPE_TEXT +
                    " );";


    public static final String SQL_DELETE_METHODS =
            "DROP TABLE IF EXISTS " + Methods.TABLE_NAME;


    public static void create(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_METHODS);
    }

    /**
     * Ignores both versions; DROP IF EXISTS followed by CREATE works whether or not the table
     * existed before.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        delete(db);
        create(db);
    }

    public static void downgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        delete(db);
        create(db);
    }

    public static void delete(SQLiteDatabase db) {
        db.execSQL(SQL_DELETE_METHODS);
    }

    public abstract static class Methods implements BaseColumns {
        public static final String TABLE_NAME = "methods";
        public static final String COLUMN_NAME_CREATED = "createdAt";
        public static final String COLUMN_NAME_UPDATED = "lastUpdatedAt";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_JSON_NAME = "json_name";
        public static final String COLUMN_NAME_SMALLICONID = "smallIconId";
        public static final String COLUMN_NAME_LARGEICONID = "largeIconId";
        // owner, alive, imageId and textureId: written and read by the older screens only.
        public static final String COLUMN_NAME_OWNER = "owner";
        public static final String COLUMN_NAME_ALIVE = "alive";
        public static final String COLUMN_NAME_IMAGE_ID = "imageId";
        public static final String COLUMN_NAME_TEXTURE_ID = "textureId";
        public static final String COLUMN_NAME_MAXCUPPERRECIPE = "maxCupsPerRecipe";
        public static final String COLUMN_NAME_DOSAGE = "dosage";
        /**
         * Nine columns read by default; owner, alive, imageId and textureId are left out.
         */
        public static final String[] defaultProjections =
                new String[]{
                        _ID,
                        COLUMN_NAME_CREATED,
                        COLUMN_NAME_UPDATED,
                        COLUMN_NAME_NAME,
                        COLUMN_NAME_JSON_NAME,
                        COLUMN_NAME_SMALLICONID,
                        COLUMN_NAME_LARGEICONID,
                        COLUMN_NAME_MAXCUPPERRECIPE,
                        COLUMN_NAME_DOSAGE
                };
    }
}
