/*
 * Runs on Robolectric and checks the data layer against a real SQLite database and real Android
 * classes. The first test opens the schema through DB, inserts a method row and a step template
 * that points at it by method id, and reads both back through MethodModel and StepModel. The other
 * tests pass a new RecipeModel through a Parcel, check that DBHelper.prepareRecipe writes its
 * timestamps in seconds, and check that Settings.initMeasurements picks units and cup size from
 * the device locale.
 */
package guru.cup.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.db.model.StepModel;
import guru.cup.helper.layout.DBHelper;
import guru.cup.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The application Robolectric provides; DB and Settings both take it as their Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedMethodAndStepTemplateReadBackThroughModels() {
        SQLiteDatabase db = new DB(context).getWritableDatabase();
        // The IN list names exactly four tables, so a count of 4 means each one exists; a lower
        // count does not say which one is absent.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('methods', 'recipes', 'steps', 'log')", null);
        assertEquals(4, tables.getCount());
        tables.close();

        ContentValues method = new ContentValues();
        // Ids are strings, and the step row below refers to this method through the same "v60"
        // value.
        method.put(MethodsContract.Methods._ID, "v60");
        method.put(MethodsContract.Methods.COLUMN_NAME_NAME, "V60");
        // The display name is a JSON map from language code to text, so getName("en") resolves to
        // "Hario V60", while "de", which is not a key, reads back as an empty string rather than
        // null.
        method.put(MethodsContract.Methods.COLUMN_NAME_JSON_NAME, "{\"en\":\"Hario V60\"}");
        method.put(MethodsContract.Methods.COLUMN_NAME_MAXCUPPERRECIPE, 2);
        db.insertOrThrow(MethodsContract.Methods.TABLE_NAME, null, method);
        ContentValues step = new ContentValues();
        step.put(StepTemplatesContract.StepTemplate._ID, "v60_bloom");
        step.put(StepTemplatesContract.StepTemplate.COLUMN_NAME_METHOD_ID, "v60");
        step.put(StepTemplatesContract.StepTemplate.COLUMN_NAME_ICON_ID, "ic_step_bloom");
        step.put(StepTemplatesContract.StepTemplate.COLUMN_NAME_TEXT, "{\"en\":\"Bloom with $1\"}");
        // The second entry, "T", is what the assertion at the end expects to come back as
        // ParameterType.TEMPERATURE.
        step.put(StepTemplatesContract.StepTemplate.COLUMN_NAME_PARAMETERS, "[\"water\",\"T\"]");
        db.insertOrThrow(StepTemplatesContract.StepTemplate.TABLE_NAME, null, step);

        MethodModel read = new MethodModel(db, "v60");
        assertEquals("v60", read.getId());
        assertEquals("Hario V60", read.getName("en"));
        assertEquals("", read.getName("de"));
        // An unknown id still builds a model and gives a null id rather than throwing.
        assertNull(new MethodModel(db, "missing").getId());

        StepModel template = new StepModel(db, "v60_bloom");
        // The no-argument getText yields the English entry here, with the $1 placeholder left as
        // it is.
        assertEquals("Bloom with $1", template.getText());
        assertEquals("ic_step_bloom", template.getIconId());
        assertEquals(2, template.getParameterTypes().size());
        assertEquals(StepModel.ParameterType.TEMPERATURE, template.getParameterTypes().get(1));
    }

    @Test
    public void recipeKeepsItsAuthorAndMarkersThroughAParcel() {
        RecipeModel recipe = RecipeModel.createNew();
        Parcel parcel = Parcel.obtain();
        recipe.writeToParcel(parcel, 0);
        // Rewinds to the start; without this the constructor would begin reading at the end of
        // what was written.
        parcel.setDataPosition(0);
        RecipeModel read = new RecipeModel(parcel);
        assertEquals(recipe.getAuthor(), read.getAuthor());
        // The copy read from the parcel reports that it is not updated.
        assertEquals(false, read.isUpdated());
        parcel.recycle();
    }

    @Test
    public void recipeTimesAreStoredInSecondsLikeTheShippedOnes() {
        // Milliseconds divided by 1000, so for example 1,700,000,000,123 ms becomes 1,700,000,000
        // s.
        long now = System.currentTimeMillis() / 1000;
        RecipeModel recipe = RecipeModel.createNew();
        recipe.setUpdated();
        recipe.setSteps(new JSONArray());
        ContentValues row = DBHelper.prepareRecipe(recipe, 1, 0);
        // A 5-second tolerance absorbs clock drift between the two reads; a millisecond value,
        // about 1000 times larger, would fail.
        assertEquals(now, row.getAsLong("createdAt"), 5.0);
        assertEquals(now, row.getAsLong("lastUpdatedAt"), 5.0);
    }

    @Test
    public void unitsFollowTheLocaleAndAreReadBackThroughSettings() {
        // Robolectric's default locale is US English, which this test expects to give ounces,
        // Fahrenheit and an 8.5 cup size.
        Settings.initMeasurements(context);
        assertEquals("oz", Settings.getCoffeeMeasure(context));
        assertEquals("oz", Settings.getWatterMeasure(context));
        assertEquals("F", Settings.getTemperatureMeasure(context));
        assertEquals("oz", Settings.getIceMeasure(context));
        assertEquals(8.5f, Settings.getCupSize(context), 0.001f);

        // After the locale is switched, initMeasurements runs again so the stored units are worked
        // out anew for German settings.
        RuntimeEnvironment.setQualifiers("de-rDE");
        Settings.initMeasurements(context);
        assertEquals("g", Settings.getCoffeeMeasure(context));
        assertEquals("ml", Settings.getWatterMeasure(context));
        assertEquals("C", Settings.getTemperatureMeasure(context));
        assertEquals("g", Settings.getIceMeasure(context));
        assertEquals(250f, Settings.getCupSize(context), 0.001f);
    }
}
