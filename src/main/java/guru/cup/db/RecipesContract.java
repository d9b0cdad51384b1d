/*
 * Defines the recipes table, the statements that bring older files up to the current columns, and
 * two shared queries. Unlike methods and steps, upgrades keep every recipe row. Each threshold
 * check adds one column, and the checks are independent, so a file several versions behind runs
 * every check it falls below. Downgrades rebuild the table only for targets below 7.
 * SQL_RECOMMENDED_ALL joins the log table to rank a method's recipes by how often they were
 * logged.
 */
package guru.cup.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * SQL Table for Recipes;
 */
public class RecipesContract {

    /**
     * methodId references methods._id, but a version change empties the methods table while recipe
     * rows stay, so their methodId values point at nothing until methods are stored again.
     */
    public static final String SQL_CREATE_RECIPES =
            "CREATE TABLE " + Recipes.TABLE_NAME + " (" +
                    Recipes._ID + " TEXT PRIMARY KEY " +
                    "," + Recipes.COLUMN_NAME_OWNER + DB.TYPE_TEXT +
                    "," + Recipes.COLUMN_NAME_AUTHOR + DB.TYPE_TEXT +
                    "," + Recipes.COLUMN_NAME_NEW + DB.TYPE_INT +
                    "," + Recipes.COLUMN_NAME_IS_UPDATED + DB.TYPE_INT +
                    "," + Recipes.COLUMN_NAME_CREATED + DB.TYPE_INT +
                    "," + Recipes.COLUMN_NAME_UPDATED + DB.TYPE_INT +
                    "," + Recipes.COLUMN_NAME_NAME + DB.TYPE_TEXT +
                    "," + Recipes.COLUMN_NAME_JSON_NAME + DB.TYPE_TEXT +
                    "," + Recipes.COLUMN_NAME_METHOD_ID + DB.TYPE_TEXT +
                    "," + Recipes.COLUMN_NAME_METHOD_VARIANT + DB.TYPE_TEXT +
                    "," + Recipes.COLUMN_NAME_INGREDIENTS + DB.TYPE_TEXT +
                    "," + Recipes.COLUMN_NAME_STEPS + DB.TYPE_TEXT +
                    "," + Recipes.COLUMN_NAME_TOTAL_TIME_IN_SECONDS + DB.TYPE_INT +
                    "," + Recipes.COLUMN_NAME_FAVORITE + DB.TYPE_INT +
                    "," + Recipes.COLUMN_NAME_ALIVE + DB.TYPE_INT + DB.DEFAULT_ALIVE +
                    ", FOREIGN KEY (" + Recipes.COLUMN_NAME_METHOD_ID + ") REFERENCES "
                    + MethodsContract.Methods.TABLE_NAME + "(" + MethodsContract.Methods._ID + ") "
                    + " );";

    private static final String SQL_ADD_IS_UPDATED_FIELD =
            "ALTER TABLE " + Recipes.TABLE_NAME +
                    " ADD COLUMN " + Recipes.COLUMN_NAME_IS_UPDATED + " " + DB.TYPE_INT;
    public static final String SQL_ADD_TOTAL_TIME =
            "ALTER TABLE " + Recipes.TABLE_NAME +
                    " ADD COLUMN " + Recipes.COLUMN_NAME_TOTAL_TIME_IN_SECONDS + " " + DB.TYPE_INT;

    /**
     * Carries the default, so recipes already in the file when the column is added read as 1.
     */
    private static final String SQL_ADD_ALIVE =
            "ALTER TABLE " + Recipes.TABLE_NAME +
                    " ADD COLUMN " + Recipes.COLUMN_NAME_ALIVE + DB.TYPE_INT + DB.DEFAULT_ALIVE;

    public static final String SQL_DELETE_RECIPES =
            "DROP TABLE IF EXISTS " + Recipes.TABLE_NAME;

    /**
     * Takes one bound argument, a method id, and sets isNew to 0 on every recipe of that method at
     * once.
     */
    public static final String SQL_UPDATE_NEW =
            "UPDATE " + Recipes.TABLE_NAME + " "
                    + " SET " + Recipes.COLUMN_NAME_NEW + " = 0 "
                    + " WHERE methodId =  ? ;";
    /**
     * Takes two bound arguments: the method id, then a LIKE pattern on name such as "%a%". Only
     * recipes logged at least once appear, because of the inner join. Results are ranked by number
     * of log entries, then by name, and cut to three. For example, recipes logged 5, 2, 2 and 1
     * times return the one with 5 first, then the two with 2 ordered by name, and drop the last.
     */
    public static final String SQL_RECOMMENDED_ALL =
            "SELECT " + Recipes.TABLE_NAME + ".* \n"
                    + "FROM " + Recipes.TABLE_NAME + " \n"
                    + "INNER JOIN " + LogContract.Log.TABLE_NAME + " ON "
                    + " " + LogContract.Log.TABLE_NAME + "." + LogContract.Log.COLUMN_NAME_RECIPE_ID + " = " + Recipes.TABLE_NAME + "." + Recipes._ID
                    + "\n"
                    + "WHERE"
                    + " " + Recipes.TABLE_NAME + "." + Recipes.COLUMN_NAME_METHOD_ID + " = ?  AND "
                    + Recipes.TABLE_NAME + "." + Recipes.COLUMN_NAME_NAME + " LIKE ?  \n"
                    + "GROUP BY  " + Recipes.TABLE_NAME + "." + Recipes._ID + ", " + LogContract.Log.TABLE_NAME + "." + LogContract.Log.COLUMN_NAME_RECIPE_ID + "\n"
                    + "order by count(" + LogContract.Log.TABLE_NAME + "." + LogContract.Log._ID + ") DESC ," + Recipes.COLUMN_NAME_NAME + " ASC \n"
                    + " LIMIT 3\n"
                    + ";";

    public static void create(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_RECIPES);
    }

    /**
     * The checks do not exit early: from version 7 all three columns are added, from 8 totalTime
     * and alive, from 9 only alive, and from 10 nothing. A new column needs its own threshold
     * check here as well as an entry in SQL_CREATE_RECIPES, since fresh installs run only the
     * create text.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < DB.LOG_CHANGE_DATABASE_VERSION) {
            db.execSQL(SQL_ADD_IS_UPDATED_FIELD);
        }
        if (oldVersion < DB.EDIT_DATABASE_VERSION) {
            db.execSQL(SQL_ADD_TOTAL_TIME);
        }
        if (oldVersion < DB.OLDER_SCREENS_DATABASE_VERSION) {
            db.execSQL(SQL_ADD_ALIVE);
        }
    }

    /**
     * Only a target below 7 rebuilds the table, losing all recipes; going from 10 to 8 changes
     * nothing, and the newer columns stay in place.
     */
    public static void downgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion < 7) {
            delete(db);
            create(db);
        }
    }

    public static void delete(SQLiteDatabase db) {
        db.execSQL(SQL_DELETE_RECIPES);
    }


    public abstract static class Recipes implements BaseColumns {
        public static final String TABLE_NAME = "recipes";
        public static final String COLUMN_NAME_OWNER = "owner";
        // alive: written by the older ActivitySplash only.
        public static final String COLUMN_NAME_ALIVE = "alive";
        public static final String COLUMN_NAME_AUTHOR = "author";
        public static final String COLUMN_NAME_NEW = "isNew";
        public static final String COLUMN_NAME_IS_UPDATED = "isUpdated";
        public static final String COLUMN_NAME_CREATED = "createdAt";
        public static final String COLUMN_NAME_UPDATED = "lastUpdatedAt";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_JSON_NAME = "JSON_name";
        public static final String COLUMN_NAME_METHOD_ID = "methodId";
        public static final String COLUMN_NAME_METHOD_VARIANT = "methodVariant";
        public static final String COLUMN_NAME_INGREDIENTS = "ingredients";
        public static final String COLUMN_NAME_STEPS = "steps";
        public static final String COLUMN_NAME_FAVORITE = "favorite";
        public static final String COLUMN_NAME_TOTAL_TIME_IN_SECONDS = "totalTime";

        /**
         * Default reads cover every column except alive.
         */
        public static final String[] defaultProjections =
                new String[]{
                        _ID,
                        COLUMN_NAME_OWNER,
                        COLUMN_NAME_AUTHOR,
                        COLUMN_NAME_NEW,
                        COLUMN_NAME_IS_UPDATED,
                        COLUMN_NAME_METHOD_VARIANT,
                        COLUMN_NAME_CREATED,
                        COLUMN_NAME_UPDATED,
                        COLUMN_NAME_FAVORITE,
                        COLUMN_NAME_NAME,
                        COLUMN_NAME_JSON_NAME,
                        COLUMN_NAME_METHOD_ID,
                        COLUMN_NAME_METHOD_VARIANT,
                        COLUMN_NAME_INGREDIENTS,
                        COLUMN_NAME_STEPS,
                        COLUMN_NAME_TOTAL_TIME_IN_SECONDS,
                        COLUMN_NAME_FAVORITE
                };
    }
}
