/*
 * Covers the step screens opened from the editor's Process row (row 5): adding a step from a
 * template list through its detail screen, showing metric step values in oz and °F, and deleting
 * and dragging steps in edit mode. Helpers come from EditRecipeTest. Leaving the step list with
 * back returns the edited recipe as the "RECIPE" parcelable extra, and the tests read the stored
 * step JSON from it.
 */
package guru.cup.coffee.recipes.edit;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import guru.cup.coffee.AppRun;
import guru.cup.coffee.R;
import guru.cup.db.DB;
import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;

import static guru.cup.coffee.recipes.edit.EditRecipeActivity.ScreenType.*;
import static guru.cup.coffee.recipes.edit.EditRecipeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The recipe editor's steps (issue 9): StepActivity, StepPickerActivity and StepDetailActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StepEditorTest {

    @Test
    public void aPickedStepIsEditedInItsDetailAndAdded() throws Exception {
        Activity main = AppRun.start();
        MethodModel chemex = new MethodModel(new DB(main).getReadableDatabase(), "chemex");
        // A NEW recipe for Chemex starts with the method's 2 steps, so row 2 of the step list is
        // the add row.
        EditRecipeActivity edit = AppRun.open(EditRecipeActivity.createIntent(main, RecipeModel.createNew(chemex), NEW));
        Activity steps = open(edit, at(edit, 5));
        // Outside edit mode the rows, the add row too, show the page; only a pressed row turns red.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) at(steps, 2).findViewById(R.id.selectorHolder).getBackground().getCurrent()).getColor());
        Activity picker = open(steps, at(steps, 2));
        ListView templates = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Add water ", text(templates.getChildAt(3)));
        // Position 3 of the template list is "Add water". The click goes through the ListView's
        // item listener, which starts the detail screen.
        templates.performItemClick(templates.getChildAt(3), 3, 3);
        Activity detail = AppRun.open(shadowOf(picker).getNextStartedActivity());
        // A water step needs its water before it can be saved.
        shadowOf(detail).clickMenuItem(R.id.save);
        assertEquals(detail.getString(R.string.edit_recipe_recipe_can_not_be_saved), dialog().getTitleView().getText());
        assertFalse(detail.isFinishing());

        // Opens the amount picker and saves it as opened, which gives 3.5 oz.
        save(detail, open(detail, detail.findViewById(R.id.set_amount)));
        Activity time = open(detail, detail.findViewById(R.id.set_duration));
        View dial = time.findViewById(R.id.time_picker);
        // A touch at the dial's right edge, halfway down, sets 15 s.
        touch(dial, MotionEvent.ACTION_DOWN, dial.getWidth(), dial.getHeight() / 2f);
        save(detail, time);
        assertEquals("3.5 oz ", text(detail.findViewById(R.id.amount)));
        // The detail's result goes back to the template picker, and the picker then returns the
        // new step to the step list.
        save(picker, detail);
        back(steps, picker);
        assertEquals("3. Add water 3.5 oz, 15 s ", text(at(steps, 2)));

        // Back on the step list sets the result the editor reads, so the process count rises from
        // 2 to 3.
        steps.onBackPressed();
        back(edit, steps);
        assertEquals("Process 3 steps ", text(at(edit, 5)));
        RecipeModel recipe = shadowOf(steps).getResultIntent().getParcelableExtra("RECIPE");
        // Without a temperature the step is stored as the plain "add water" template.
        assertEquals("{\"templateId\":\"chemex_add_water\",\"duration\":15,\"parameters\":[{\"unit\":\"oz\",\"value\":3.5}]}", recipe.getSteps().get(2).toString());
    }

    @Test
    public void aMetricStepOfASwipeCopyShowsAndKeepsItsValuesInOzAndF() throws Exception {
        // The third step of chemex_2 stores 60 and 96 in metric units.
        EditRecipeActivity edit = editor(AppRun.start(), "chemex_2", COPY);
        Activity steps = open(edit, at(edit, 5));
        Activity detail = open(steps, at(steps, 2));
        // 60 ml at 96 °C, as the recipe screen's Edit shows it.
        assertEquals("2.12 oz ", text(detail.findViewById(R.id.amount)));
        assertEquals("205 °F ", text(detail.findViewById(R.id.temperature)));
        // Saving the detail unchanged still finishes it and writes the converted values back.
        save(steps, detail);
        assertTrue(detail.isFinishing());
        steps.onBackPressed();
        RecipeModel recipe = shadowOf(steps).getResultIntent().getParcelableExtra("RECIPE");
        assertEquals("chemex_add_coffee_and_water_with_temperature", recipe.getSteps().getJSONObject(2).getString("templateId"));
        // The step keeps its temperature template and stores the values in oz and F. The long
        // decimals are float values widened to double.
        assertEquals("[{\"unit\":\"oz\",\"value\":2.1164376735687256},{\"unit\":\"F\",\"value\":204.79998779296875}]", recipe.getSteps().getJSONObject(2).getJSONArray("parameters").toString());
    }

    @Test
    public void stepsAreReorderedByDragAndDeleted() throws Exception {
        EditRecipeActivity edit = editor(AppRun.start(), "chemex_1", COPY);
        Activity steps = open(edit, at(edit, 5));
        // The edit item switches the rows to edit mode, where each row shows a drag handle and a
        // remove icon.
        shadowOf(steps).clickMenuItem(R.id.edit);
        // Drags the third step by its handle. Half a row is one place: the rows shrink (their dots
        // hide) as the drag starts.
        RecyclerView rows = list(steps, R.id.list);
        View row = rows.getChildAt(2), handle = row.findViewById(R.id.drag_indicator);
        // Touches 5 pixels inside the third row's handle. dy is half a row, which is one place
        // once the rows have shrunk.
        float x = handle.getLeft() + 5, y = row.getTop() + handle.getTop() + 5, dy = row.getHeight() / 2f;
        for (int i = 0; i <= 10; i++) {
            // Eleven events: one down, then ten moves of dy/10 each. The list() call after each
            // event idles the looper so the drag's posted layout runs between moves.
            touch(rows, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y + dy * i / 10);
            list(steps, R.id.list);
        }
        touch(rows, MotionEvent.ACTION_UP, x, y + dy);
        // Bloom and "Add coffee and water" have swapped places 3 and 4.
        assertEquals("≡ 3. Bloom 45 s ", text(at(steps, 2)));
        assertEquals("≡ 4. Add coffee and water 1/5, 94°C, 15 s ", text(at(steps, 3)));

        // Removing the first row renumbers the rest from 1.
        at(steps, 0).findViewById(R.id.iconRemove).performClick();
        assertEquals("≡ 1. Rinse filter ", text(at(steps, 0)));
        steps.onBackPressed();
        back(edit, steps);
        assertEquals("Process 4 steps ", text(at(edit, 5)));
        RecipeModel recipe = shadowOf(steps).getResultIntent().getParcelableExtra("RECIPE");
        // Of the 5 steps, one was deleted, so Bloom now sits at index 1 and the moved step, with
        // its 15 s, at index 2.
        assertEquals("chemex_bloom", recipe.getSteps().getJSONObject(1).getString("templateId"));
        assertEquals(15, recipe.getSteps().getJSONObject(2).getInt("duration"));
    }

    @Test
    public void twoQuickDeletesAndATemplateUsedTwiceKeepTheirOwnSteps() throws Exception {
        Activity main = AppRun.start();
        ContentValues values = new ContentValues();
        // Four steps, two of them the same chemex_bloom template with 30 and 90 s. Steps therefore
        // cannot be told apart by template id.
        values.put("steps", "[{\"templateId\":\"chemex_rinse_filter\"},{\"templateId\":\"chemex_bloom\",\"duration\":30},{\"templateId\":\"grind_coffee_to_size\"},{\"templateId\":\"chemex_bloom\",\"duration\":90}]");
        new DB(main).getWritableDatabase().update("recipes", values, "_id = 'chemex_1'", null);
        EditRecipeActivity edit = editor(main, "chemex_1", COPY);
        Activity steps = open(edit, at(edit, 5));
        Activity detail = open(steps, at(steps, 1));
        // The detail for row 1 shows that row's own 30 s, not the duration of the later bloom.
        assertEquals("30 s ", text(detail.findViewById(R.id.duration)));
        save(steps, detail);

        // The second delete comes before the list is bound again.
        shadowOf(steps).clickMenuItem(R.id.edit);
        // Both row views are taken before either click, so the second remove acts through a view
        // bound to the list as it was before the first removal.
        View first = at(steps, 0), second = at(steps, 1);
        first.findViewById(R.id.iconRemove).performClick();
        second.findViewById(R.id.iconRemove).performClick();
        steps.onBackPressed();
        RecipeModel recipe = shadowOf(steps).getResultIntent().getParcelableExtra("RECIPE");
        // Exactly the first two steps are gone. The bloom that remains is the one with 90 s.
        assertEquals("[{\"templateId\":\"grind_coffee_to_size\"},{\"templateId\":\"chemex_bloom\",\"duration\":90}]", recipe.getSteps().toString());
    }
}
