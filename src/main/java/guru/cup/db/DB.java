/*
 * Opens the SQLite file named below at the current schema version and passes table creation,
 * upgrade and downgrade to the four contract classes in one fixed order: methods, recipes, step
 * templates, then log. Each contract decides from the version pair alone what to run. A schema
 * change therefore means raising the version here and adding a matching threshold check in the
 * affected contract.
 */
package guru.cup.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The main Database Class
 **/
public class DB extends SQLiteOpenHelper {


    //Database Types
    public static final String TYPE_TEXT = " TEXT";
    public static final String TYPE_INT = " INTEGER";
    public static final String TYPE_REAL = " REAL";
    public static final String TYPE_BLOB = " BLOB";
    public static final String COMMA_SEP = ",";
    /** Rows that the newer sync writes, without an alive value, count as alive. */
    public static final String DEFAULT_ALIVE = " DEFAULT 1";

    // If you change the database schema, you must increment the database version.
    public static final int CURRENT_DATABASE_VERSION = 10;
    /**
     * Thresholds that the contracts compare with the stored version; a file stored below one gets
     * that step. For example, a version 8 file gains recipes' totalTime (below 9) and alive (below
     * 10).
     */
    public static final int OLDER_SCREENS_DATABASE_VERSION = 10;
    public static final int EDIT_DATABASE_VERSION = 9;
    public static final int LOG_CHANGE_DATABASE_VERSION = 8;
    public static final String DATABASE_NAME = "CoffeeCupGuru.db";

    public DB(Context context) {
        super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        MethodsContract.create(db);
        RecipesContract.create(db);
        StepTemplatesContract.create(db);
        LogContract.create(db);
    }


    /**
     * SQLiteOpenHelper calls this when the stored version is below the current one, inside a
     * single transaction, so a statement that throws rolls back every contract's changes.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MethodsContract.upgrade(db, oldVersion, newVersion);
        RecipesContract.upgrade(db, oldVersion, newVersion);
        StepTemplatesContract.upgrade(db, oldVersion, newVersion);
        LogContract.upgrade(db, oldVersion, newVersion);
    }

    /**
     * Called when the stored version is above the current one; methods and step templates are
     * rebuilt empty, while recipes and log keep their rows unless their own checks say otherwise.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MethodsContract.downgrade(db, oldVersion, newVersion);
        RecipesContract.downgrade(db, oldVersion, newVersion);
        StepTemplatesContract.downgrade(db, oldVersion, newVersion);
        LogContract.downgrade(db, oldVersion, newVersion);
    }


}
