/*
 * Defines the log table, whose rows point at a method and a recipe, and the SQL text used on it:
 * creation, a version-gated column addition, a bulk delete by id list, and several read queries.
 * Callers take the strings from the getters or public constants and run them themselves, binding
 * each "?" except in the delete, where the ids are spliced into the text. The join query renames
 * every column with a "log_" or "recipe_" prefix so a cursor can tell the two tables' same-named
 * columns apart. Upgrades only add columns and downgrades do nothing, so log rows survive version
 * changes.
 */
package guru.cup.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import guru.cup.db.MethodsContract.Methods;
import guru.cup.db.RecipesContract.Recipes;

/**
 * SQL Table for the User Log
 */
public class LogContract {

    /**
     * Qualifier for log columns inside queries; PREFIX_LOG_COLUMN below builds result aliases such
     * as "log_createdAt", which readers of the join cursor must use instead of the bare names.
     */
    public static final String PREFIX_LOG_TABLE = Log.TABLE_NAME + ".";
    public static final String PREFIX_LOG_COLUMN = Log.TABLE_NAME + "_";
    /**
     * Must match the "AS recipe" alias given to the recipes table in the join query.
     */
    public static final String PREFIX_RECIPE_TABLE = "recipe.";
    public static final String PREFIX_RECIPE_COLUMN = "recipe_";

    /**
     * _ID is INTEGER PRIMARY KEY, so SQLite assigns it as the row id when an insert leaves it out,
     * unlike the text keys of the other tables; recipeId and methodId are text to match those
     * keys. lat and long also exist through the upgrade path for older files, so a column added
     * here needs a matching ALTER there too.
     */
    public static final String SQL_CREATE_LOG =
            "CREATE TABLE " + Log.TABLE_NAME + " (" +
                    Log._ID + " INTEGER PRIMARY KEY" +
                    "," + Log.COLUMN_NAME_CREATED + DB.TYPE_INT +
                    "," + Log.COLUMN_NAME_UPDATED + DB.TYPE_INT +
                    "," + Log.COLUMN_NAME_IMAGE_ID + DB.TYPE_TEXT +
                    "," + Log.COLUMN_NAME_CUPS + DB.TYPE_INT +
                    "," + Log.COLUMN_NAME_COFFEE + DB.TYPE_TEXT +
                    "," + Log.COLUMN_NAME_RECIPE_ID + DB.TYPE_TEXT +
                    "," + Log.COLUMN_NAME_METHOD_ID + DB.TYPE_TEXT +
                    "," + Log.COLUMN_NAME_MESSAGE + DB.TYPE_TEXT +
                    "," + Log.COLUMN_NAME_RATING + DB.TYPE_INT +
                    "," + Log.COLUMN_NAME_LAT + DB.TYPE_REAL +
                    "," + Log.COLUMN_NAME_LONG + DB.TYPE_REAL +
                    ", FOREIGN KEY (" + Log.COLUMN_NAME_METHOD_ID + ") REFERENCES " + Methods.TABLE_NAME + "(" + Methods._ID + ") " +
                    " FOREIGN KEY (" + Log.COLUMN_NAME_RECIPE_ID + ") REFERENCES " + Recipes.TABLE_NAME + "(" + Recipes._ID + ") " +
                    " );";


    private static final String SQL_ADD_LAT_FIELDS =
            "ALTER TABLE " + Log.TABLE_NAME +
                    " ADD COLUMN " + Log.COLUMN_NAME_LAT + " " + DB.TYPE_REAL;
    private static final String SQL_ADD_LONG_FIELDS =
            "ALTER TABLE " + Log.TABLE_NAME +
                    " ADD COLUMN " + Log.COLUMN_NAME_LONG + " " + DB.TYPE_REAL;

    public static final String SQL_DELETE_LOG =
            "DROP TABLE IF EXISTS " + Log.TABLE_NAME;

    public static final String SQL_DELETE_LOG_ITEMS =
            "DELETE FROM " + Log.TABLE_NAME + " WHERE " + Log._ID + " in (?)";


    public static void create(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_LOG);
    }

    /**
     * Only files stored below version 8 get lat and long: going from 7 to 10 runs both statements,
     * while going from 8 to 10 runs none because the columns already exist. Two statements are
     * needed because SQLite's ALTER TABLE adds one column at a time.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < DB.LOG_CHANGE_DATABASE_VERSION) {
            db.execSQL(SQL_ADD_LAT_FIELDS);
            db.execSQL(SQL_ADD_LONG_FIELDS);
        }
    }

    public static void delete(SQLiteDatabase db) {
        db.execSQL(SQL_DELETE_LOG);
    }

    public static void downgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //We will keep the tables and data for now. Add delete statements if needed.
    }


    /**
     * Replaces the single "?" with the caller's text exactly as given, so the argument must
     * already be a comma-separated id list; "3,7" yields "DELETE FROM log WHERE _id in (3,7)".
     */
    public static String getSqlDeleteLogItems(String log_ids) {
        return SQL_DELETE_LOG_ITEMS.replace("?", log_ids);
    }


    private static final String SQL_SELECT_LOG_COFFEE_AFTER =
            "SELECT " + Log.COLUMN_NAME_COFFEE +
                    " FROM " + Log.TABLE_NAME +
                    " WHERE " + Log.COLUMN_NAME_CREATED + " > ?";

    /**
     * Takes one bound argument compared strictly with createdAt, and returns one coffee value per
     * matching entry, repeats included, in no set order.
     */
    public static String getSqlSelectLogCoffeeAfter() {
        return SQL_SELECT_LOG_COFFEE_AFTER;
    }

    private static final String SQL_SELECT_LOG_RECIPES_USED =
            "SELECT " + Log.COLUMN_NAME_RECIPE_ID +
                    " FROM " + Log.TABLE_NAME +
                    " GROUP BY  " + Log.COLUMN_NAME_RECIPE_ID + " ORDER BY count( " + Log.COLUMN_NAME_RECIPE_ID + " ) DESC, " + Log.COLUMN_NAME_RECIPE_ID + " ASC";

    /**
     * Returns one row per distinct recipeId, most-logged first, with ties broken by id ascending.
     * Entries without a recipe form a group whose count(recipeId) is 0, so that group sorts last.
     */
    public static String getSqlSelectLogRecipesUsed() {
        return SQL_SELECT_LOG_RECIPES_USED;
    }

    private static final String SQL_SELECT_LOG_METHODS_USED =
            "SELECT " + Log.COLUMN_NAME_METHOD_ID +
                    " FROM " + Log.TABLE_NAME +
                    " GROUP BY  " + Log.COLUMN_NAME_METHOD_ID + " ORDER BY count( " + Log.COLUMN_NAME_METHOD_ID + " ) DESC, " + Log.COLUMN_NAME_METHOD_ID + " ASC";

    /**
     * Same ranking as the recipe query, applied to methodId.
     */
    public static String getSqlSelectLogMethodsUsed() {
        return SQL_SELECT_LOG_METHODS_USED;
    }

    /**
     * The inner join keeps only entries whose recipeId matches a recipe row. Each column is
     * renamed, so log.createdAt becomes log_createdAt and recipe.createdAt becomes
     * recipe_createdAt, and both can be read from one cursor. This is base text with no ORDER BY
     * or WHERE; the two getters below extend it.
     */
    public static final String SQL_SELECT_LOG_WITH_RECIPE =
            "SELECT " + " "
                    + Log.TABLE_NAME + "." + Log._ID + " AS " + PREFIX_LOG_COLUMN + Log._ID + ","

                    + Log.TABLE_NAME + "." + Log.COLUMN_NAME_CREATED + " AS " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_CREATED + ","
                    + Log.TABLE_NAME + "." + Log.COLUMN_NAME_UPDATED + " AS " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_UPDATED + ","
                    + Log.TABLE_NAME + "." + Log.COLUMN_NAME_IMAGE_ID + " AS " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_IMAGE_ID + ","
                    + Log.TABLE_NAME + "." + Log.COLUMN_NAME_CUPS + " AS " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_CUPS + ","
                    + Log.TABLE_NAME + "." + Log.COLUMN_NAME_COFFEE + " AS " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_COFFEE + ","
                    + Log.TABLE_NAME + "." + Log.COLUMN_NAME_RECIPE_ID + " AS " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_RECIPE_ID + ","
                    + Log.TABLE_NAME + "." + Log.COLUMN_NAME_METHOD_ID + " AS " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_METHOD_ID + ","
                    + Log.TABLE_NAME + "." + Log.COLUMN_NAME_MESSAGE + " AS " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_MESSAGE + ","
                    + Log.TABLE_NAME + "." + Log.COLUMN_NAME_RATING + " AS " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_RATING + ","
                    + Log.TABLE_NAME + "." + Log.COLUMN_NAME_LAT + " AS " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_LAT + ","
                    + Log.TABLE_NAME + "." + Log.COLUMN_NAME_LONG + " AS " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_LONG + ","

                    + PREFIX_RECIPE_TABLE + Recipes._ID + " AS " + PREFIX_RECIPE_COLUMN + Recipes._ID + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_OWNER + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_OWNER + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_AUTHOR + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_AUTHOR + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_METHOD_VARIANT + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_METHOD_VARIANT + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_CREATED + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_CREATED + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_NEW + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_NEW + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_IS_UPDATED + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_IS_UPDATED + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_UPDATED + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_UPDATED + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_NAME + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_NAME + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_JSON_NAME + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_JSON_NAME + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_METHOD_ID + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_METHOD_ID + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_INGREDIENTS + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_INGREDIENTS + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_STEPS + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_STEPS + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_TOTAL_TIME_IN_SECONDS + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_TOTAL_TIME_IN_SECONDS + ","
                    + PREFIX_RECIPE_TABLE + Recipes.COLUMN_NAME_FAVORITE + " AS " + PREFIX_RECIPE_COLUMN + Recipes.COLUMN_NAME_FAVORITE

            + " FROM " + Log.TABLE_NAME + " AS " + Log.TABLE_NAME + " "
            + " INNER JOIN " + Recipes.TABLE_NAME + " AS recipe"
            + " ON " + PREFIX_RECIPE_TABLE + Recipes._ID + " = " + Log.TABLE_NAME + "." + Log.COLUMN_NAME_RECIPE_ID;

    /**
     * Sorts by the aliased creation time, newest entry first.
     */
    public static String getSqlSelectLogWithRecipe() {
        return SQL_SELECT_LOG_WITH_RECIPE
                + " ORDER BY " + PREFIX_LOG_COLUMN + Log.COLUMN_NAME_CREATED + " DESC " ;
    }

    /**
     * Binds one argument, the log id, matched through its alias log__id; since both tables key on
     * _id, this yields at most one row.
     */
    public static String getSqlSelectLogWithRecipeById() {
        return SQL_SELECT_LOG_WITH_RECIPE
                + " WHERE " + PREFIX_LOG_COLUMN + Log._ID + " = ? " ;
    }


    /**
     * Column names for the log table; _ID comes from BaseColumns.
     */
    public static abstract class Log implements BaseColumns {
        public static final String TABLE_NAME = "log";
        public static final String COLUMN_NAME_CREATED = "createdAt";
        public static final String COLUMN_NAME_UPDATED = "lastUpdatedAt";
        public static final String COLUMN_NAME_IMAGE_ID = "image";
        public static final String COLUMN_NAME_CUPS = "cups";
        public static final String COLUMN_NAME_COFFEE = "coffee";
        public static final String COLUMN_NAME_RECIPE_ID = "recipeId";
        public static final String COLUMN_NAME_METHOD_ID = "methodId";
        public static final String COLUMN_NAME_MESSAGE = "message";
        public static final String COLUMN_NAME_RATING = "rating";
        public static final String COLUMN_NAME_LAT = "lat";
        public static final String COLUMN_NAME_LONG = "long";

        /**
         * Lists the eleven data columns, without _ID.
         */
        public static final String[] defaultProjections =
                new String[]{
                        COLUMN_NAME_CREATED,
                        COLUMN_NAME_UPDATED,
                        COLUMN_NAME_IMAGE_ID,
                        COLUMN_NAME_RECIPE_ID,
                        COLUMN_NAME_METHOD_ID,
                        COLUMN_NAME_CUPS,
                        COLUMN_NAME_COFFEE,
                        COLUMN_NAME_MESSAGE,
                        COLUMN_NAME_RATING,
                        COLUMN_NAME_LAT,
                        COLUMN_NAME_LONG
                };
    }

}
