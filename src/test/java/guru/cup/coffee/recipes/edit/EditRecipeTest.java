/*
 * Drives the recipe editor under Robolectric along three paths: a new recipe built from the main
 * screen, a copy of a stored recipe, and an edit of a saved copy. Each path is checked through the
 * editor's rows, the recipes table and the recipe list. The static helpers, which StepEditorTest
 * also uses, find rows by child index and flatten a row's visible text into one string. They also
 * start whatever activity a click launched and hand a child screen's result back to its parent,
 * idling the main looper so the parent has applied it before the next assertion. The 2000dp-high
 * screen leaves room for editor rows up to index 7 to exist as children.
 */
package guru.cup.coffee.recipes.edit;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gelitenight.waveview.library.WaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import guru.cup.coffee.AppRun;
import guru.cup.coffee.R;
import guru.cup.coffee.recipes.RecipesActivity;
import guru.cup.coffee.recipes.edit.waterpicker.WaterPickerActivity;
import guru.cup.db.DB;
import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;

import java.util.concurrent.TimeUnit;

import static guru.cup.coffee.recipes.edit.EditRecipeActivity.ScreenType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The recipe editor (issue 9): a new recipe, an edit and a copy, with the pickers it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EditRecipeTest {

    /**
     * Polls up to 30 rounds, sleeping 100 ms between rounds after the first, and advances the main
     * looper 500 ms each round until the RecyclerView has an adapter. The i == 0 term forces at
     * least one idle even when the adapter is already set, so posted layout work runs before rows
     * are read. If the adapter never appears, the list is returned without one after about 2.9 s
     * of real sleep.
     */
    static RecyclerView list(Activity a, int id) throws Exception {
        RecyclerView l = a.findViewById(id);
        for (int i = 0; i < 30 && (i == 0 || l.getAdapter() == null); i++) { // RecipesActivity loads in an AsyncTask
            Thread.sleep(i == 0 ? 0 : 100);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        return l;
    }

    /**
     * Indexes laid-out children, not adapter positions, so the index only matches a row while the
     * list is unscrolled and every earlier row is on screen.
     */
    static View at(Activity a, int i) throws Exception {
        return list(a, R.id.list).getChildAt(i);
    }

    /**
     * A view that is not VISIBLE hides its whole subtree. Each TextView adds its text plus one
     * space, and groups join their children in order, which is why a row with two labels reads
     * "Method Chemex " with a trailing space. Leaves that are neither TextView nor ViewGroup add
     * nothing.
     */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /**
     * Expects the click to start an activity. getNextStartedActivity consumes that intent from the
     * shadow's queue, so a second call sees the next one.
     */
    static <T extends Activity> T open(Activity a, View v) {
        v.performClick();
        return AppRun.open(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Passes the child's own starting intent so the parent's shadow can match it to the request it
     * started. The idle then runs whatever the parent posts in response.
     */
    static void back(Activity to, Activity child) {
        shadowOf(to).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * The picker's save item sets its result first, and only then is that result delivered to the
     * parent.
     */
    static void save(Activity to, Activity picker) {
        shadowOf(picker).clickMenuItem(R.id.save);
        back(to, picker);
    }

    /**
     * Casts the most recently shown dialog, so it fails with a ClassCastException if the latest
     * dialog is not a MaterialDialog.
     */
    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Builds a single-pointer event with down time 0 and no meta state, and dispatches it straight
     * to the view, bypassing the window.
     */
    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * For COPY the editor receives the result of RecipeModel.copy, so the stored row loaded by id
     * is not the object being edited. For NEW and EDIT it receives the loaded recipe itself.
     */
    static EditRecipeActivity editor(Activity main, String id, EditRecipeActivity.ScreenType type) {
        RecipeModel recipe = new RecipeModel(new DB(main).getReadableDatabase(), id);
        return AppRun.open(EditRecipeActivity.createIntent(main, type == COPY ? RecipeModel.copy(main, recipe) : recipe, type));
    }

    /**
     * Row 7 is the name row. Clicking it opens an input dialog, and the positive button commits
     * the typed text.
     */
    static void name(EditRecipeActivity edit, String name) throws Exception {
        at(edit, 7).performClick();
        dialog().getInputEditText().setText(name);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * The where clause is concatenated into raw SQL, and the columns come back in the order _id,
     * name, methodId, methodVariant, ingredients (indexes 0 to 4). moveToFirst lets callers read
     * the first row directly, while getCount still reports every match.
     */
    static Cursor recipes(Activity a, String where) {
        Cursor c = new DB(a).getReadableDatabase().rawQuery("SELECT _id, name, methodId, methodVariant, ingredients FROM recipes WHERE " + where, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void newRecipeIsSavedAndListed() throws Exception {
        Activity main = AppRun.start();
        // The main screen's edit menu item starts an empty editor, which follow() picks up.
        shadowOf(main).clickMenuItem(R.id.edit_recipe);
        EditRecipeActivity edit = AppRun.follow(main);
        Activity methods = open(edit, at(edit, 0));
        // The third category opens Chemex, and picking a method fills the process with its 2
        // default steps.
        list(methods, R.id.categories).getChildAt(2).performClick();
        back(edit, methods);
        assertEquals("Method Chemex ", text(at(edit, 0)));
        assertEquals("Process 2 steps ", text(at(edit, 5)));
        Activity time = open(edit, at(edit, 6));
        time.findViewById(R.id.estimate).performClick();
        // A second picked in between leaves the estimate as it was.
        View dial = time.findViewById(R.id.time_picker);
        touch(dial, MotionEvent.ACTION_DOWN, dial.getWidth(), dial.getHeight() / 2f);
        time.findViewById(R.id.estimate).performClick();
        save(edit, time);
        // The two estimate taps with a dial touch between them leave a total of 0:40.
        assertEquals("Total time 0:40 ", text(at(edit, 6)));
        // Without a name the recipe can't be saved.
        shadowOf(edit).clickMenuItem(R.id.save_recipe);
        assertEquals(edit.getString(R.string.edit_recipe_recipe_can_not_be_saved), dialog().getTitleView().getText());
        assertFalse(edit.isFinishing());

        name(edit, "Morning Chemex");
        shadowOf(edit).clickMenuItem(R.id.save_recipe);
        // A named recipe saves and the editor starts the recipe screen, whose action bar shows the
        // saved name.
        AppCompatActivity recipe = AppRun.follow(edit);
        assertEquals("Morning Chemex", recipe.getSupportActionBar().getTitle());
        // The list takes the category as a MethodModel extra, and a recipe of one's own appears
        // with the label "Mine" and its 0:40 time.
        Activity listed = AppRun.open(new Intent(main, RecipesActivity.class).putExtra("categoryId", new MethodModel(new DB(main).getReadableDatabase(), "chemex")));
        assertTrue(text(list(listed, R.id.all)).contains("Morning Chemex Mine 0:40"));
    }

    @Test
    public void copyAddsARecipeWithThePickedCoffee() throws Exception {
        Activity main = AppRun.start();
        EditRecipeActivity edit = editor(main, "chemex_1", COPY);
        assertEquals("Copy of Classic Chemex", edit.getTitle());
        Activity coffee = open(edit, at(edit, 1));
        View panel = ((ViewGroup) coffee.findViewById(R.id.container)).getChildAt(0);
        // Sends one ACTION_DOWN at y 900 and two moves, for a 100-pixel swipe upward, which raises
        // the coffee to 1.31 oz.
        for (int y : new int[]{900, 860, 800}) touch(panel, y == 900 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 300, y);
        save(edit, coffee);
        assertEquals("Coffee 1.31 oz ", text(at(edit, 1)));

        shadowOf(edit).clickMenuItem(R.id.save_recipe);
        // A new row with the coffee back in grams; the source stays.
        Cursor copy = recipes(main, "name = 'Copy of Classic Chemex' AND _id <> 'chemex_1'");
        assertEquals(1, copy.getCount());
        // The ingredients column stores grams: 1.31 oz × 28.35 ≈ 37.1. The source row keeps its
        // 30.
        assertTrue(copy.getString(4).startsWith("[{\"measure\":\"coffee\",\"value\":37.1"));
        assertEquals(1, recipes(main, "_id = 'chemex_1' AND name = 'Classic Chemex' AND ingredients LIKE '%\"value\":30,%'").getCount());
    }

    @Test
    public void editUpdatesTheRecipeAndAMethodChangeResetsItsSteps() throws Exception {
        Activity main = AppRun.start();
        // Saves a copy first, so that exactly one row owned as private exists to be edited.
        shadowOf(editor(main, "chemex_1", COPY)).clickMenuItem(R.id.save_recipe);
        String id = recipes(main, "owner = 'private'").getString(0);
        EditRecipeActivity edit = editor(main, id, EDIT);
        assertEquals("Process 5 steps ", text(at(edit, 5)));
        Activity methods = open(edit, at(edit, 0));
        // The second category is Aeropress inverted. A method change asks for confirmation before
        // the process is replaced with that method's 2 steps.
        list(methods, R.id.categories).getChildAt(1).performClick();
        back(edit, methods);
        assertEquals(edit.getString(R.string.edit_recipe_title_method_change_title), dialog().getTitleView().getText());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Method Aeropress - Inverted ", text(at(edit, 0)));
        assertEquals("Process 2 steps ", text(at(edit, 5)));

        name(edit, "Mine");
        shadowOf(edit).clickMenuItem(R.id.save_recipe);
        Cursor saved = recipes(main, "owner = 'private'");
        // Still a single private row, so saving an edit updates the row under the same id rather
        // than inserting a new one.
        assertEquals(1, saved.getCount());
        assertEquals(id + " Mine aeropress inverted", saved.getString(0) + " " + saved.getString(1) + " " + saved.getString(2) + " " + saved.getString(3));
    }

    @Test
    public void theWaterPickerStopsItsWaveOnLeaving() throws Exception {
        EditRecipeActivity edit = editor(AppRun.start(), "chemex_1", COPY);
        at(edit, 2).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        // Built through an ActivityController rather than AppRun.open, so the test can drive
        // pause, stop and destroy itself.
        ActivityController<WaterPickerActivity> picker = Robolectric.buildActivity(WaterPickerActivity.class, pick).setup();
        ShadowLooper.idleMainLooper();

        // Swiped, then left: no wave animator sets the level any more.
        View surface = ((ViewGroup) picker.get().findViewById(R.id.container)).getChildAt(0);
        touch(surface, MotionEvent.ACTION_DOWN, 500, 1000);
        // Thirty moves of 10 pixels each swipe the surface from y 990 up to 700, which sets the
        // wave going.
        for (int y = 990; y >= 700; y -= 10) touch(surface, MotionEvent.ACTION_MOVE, 500, y);
        WaveView wave = picker.get().findViewById(R.id.wave_view);
        picker.pause().stop().destroy();
        // After destroy the level is set by hand to 0. If an animator were still running, 100 ms
        // of looper time would move the level away from 0.
        wave.setWaterLevelRatio(0f);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0f, wave.getWaterLevelRatio(), 0f);
    }
}
