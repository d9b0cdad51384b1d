/*
 * Defines the step template table, whose rows carry a methodId, text and parameters, with the same
 * drop-and-recreate handling that methods use. Any upgrade or downgrade discards all stored steps,
 * whatever the versions. Unlike recipes and log, the create text declares no foreign key on
 * methodId, so rows are not tied to methods in the schema.
 */
package guru.cup.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * SQL Table for Step Templates;
 */
public class StepTemplatesContract {

    /**
     * Text primary key supplied by the caller. Every version change rebuilds the table from this
     * text alone, so it must hold every current column.
     */
    public static final String SQL_CREATE_STEPS =
            "CREATE TABLE " + StepTemplate.TABLE_NAME + " (" +
                    StepTemplate._ID + " TEXT PRIMARY KEY " +
                    "," + StepTemplate.COLUMN_NAME_CREATED + DB.TYPE_INT +
                    "," + StepTemplate.COLUMN_NAME_UPDATED + DB.TYPE_INT +
                    "," + StepTemplate.COLUMN_NAME_METHOD_ID + DB.TYPE_TEXT +
                    "," + StepTemplate.COLUMN_NAME_ICON_ID + DB.TYPE_TEXT +
                    "," + StepTemplate.COLUMN_NAME_VIDEO_ID + DB.TYPE_TEXT +
                    "," + StepTemplate.COLUMN_NAME_TEXT + DB.TYPE_TEXT +
                    "," + StepTemplate.COLUMN_NAME_PARAMETERS + DB.TYPE_TEXT +
                    "," + StepTemplate.COLUMN_NAME_OWNER + DB.TYPE_TEXT +
                    "," + StepTemplate.COLUMN_NAME_ALIVE + DB.TYPE_INT + DB.DEFAULT_ALIVE +
            " )";

    public static final String SQL_DELETE_STEPS =
            "DROP TABLE IF EXISTS " + StepTemplate.TABLE_NAME;


    public static void create(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_STEPS);
    }

    /**
     * Version numbers are unused; the table is emptied on every call.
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
        db.execSQL(SQL_DELETE_STEPS);
    }

    public abstract static class StepTemplate implements BaseColumns {
        public static final String TABLE_NAME = "steps";
        public static final String COLUMN_NAME_CREATED = "createdAt";
        public static final String COLUMN_NAME_UPDATED = "lastUpdatedAt";
        public static final String COLUMN_NAME_METHOD_ID = "methodId";
        public static final String COLUMN_NAME_ICON_ID = "iconId";
        public static final String COLUMN_NAME_VIDEO_ID = "videoId";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_PARAMETERS = "parameters";
        // owner and alive: written by the older ActivitySplash only.
        public static final String COLUMN_NAME_OWNER = "owner";
        public static final String COLUMN_NAME_ALIVE = "alive";
        /**
         * Default reads cover eight columns and leave out owner and alive.
         */
        public static final String[] defaultProjections =
                new String[]{
                        _ID,
                        COLUMN_NAME_CREATED,
                        COLUMN_NAME_UPDATED,
                        COLUMN_NAME_METHOD_ID,
                        COLUMN_NAME_ICON_ID,
                        COLUMN_NAME_VIDEO_ID,
                        COLUMN_NAME_TEXT,
                        COLUMN_NAME_PARAMETERS
                };
    }
}
