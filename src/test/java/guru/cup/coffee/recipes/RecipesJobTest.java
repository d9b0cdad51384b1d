/*
 * Follows a method's recipes from the main screen's tile to the recipe list, a recipe, the editors
 * and the favourites page. @Before starts the app and keeps the database it uses; setColumn edits
 * recipe rows directly (owner, isNew, favorite) before a screen reads them. AppRun.settle runs
 * after each action that rebuilds a list, and only then are the list's children read. Helpers read
 * row titles, TextView text, step rows, and the type and recipe of an editor intent.
 */
package guru.cup.coffee.recipes;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import guru.cup.coffee.AppRun;
import guru.cup.coffee.R;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.layout.ActivityState;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: a method's recipes, a recipe, the favourites page (en-US: imperial units). */
@RunWith(RobolectricTestRunner.class)
public class RecipesJobTest {

    private Activity main;
    private SQLiteDatabase db;

    @Before
    public void start() {
        main = AppRun.start();
        // The same SQLiteDatabase the app's screens read, so direct edits here are what they show.
        db = ((ActivityState) main).getDb();
    }

    /**
     * Updates one column of the recipe with this _id; the value is bound as a string, and an
     * unknown id changes nothing.
     */
    private void setColumn(String id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.update("recipes", values, "_id = ?", new String[]{id});
    }

    /** Taps the Chemex tile and sets up the RecipesActivity it starts. */
    private ActivityController<RecipesActivity> openChemex() {
        RecyclerView methods = main.findViewById(R.id.categories);
        // Relies on the Chemex tile being the third child of the laid-out methods list.
        methods.getChildAt(2).performClick();
        // Building the recorded intent keeps the controller, which the search test needs for
        // newIntent.
        ActivityController<RecipesActivity> controller = Robolectric.buildActivity(RecipesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AppRun.settle();
        return controller;
    }

    /**
     * Reads R.id.title of each attached child; children without a title view, such as headers, are
     * skipped, so only laid-out recipe rows appear.
     */
    private static List<String> titles(ViewGroup list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String step(Activity activity, int index, int id) {
        // The index-th child of the stepList LinearLayout, then the text of the given view inside
        // it.
        return ((TextView) ((LinearLayout) activity.findViewById(R.id.stepList)).getChildAt(index).findViewById(id)).getText().toString();
    }

    /** The recipe of the editor `from` started last, of that screen type. */
    private static RecipeModel editor(Activity from, String type) {
        // Checks the SCREEN_TYPE extra by its string form, for example "COPY", and returns the
        // RECIPE_MODEL parcel the editor would open.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type, intent.getSerializableExtra("SCREEN_TYPE").toString());
        return intent.getParcelableExtra("RECIPE_MODEL");
    }

    @Test
    public void methodListsItsRecipesAndSearchNarrowsThem() throws Exception {
        ActivityController<RecipesActivity> controller = openChemex();
        RecipesActivity recipes = controller.get();
        RecyclerView all = recipes.findViewById(R.id.all);
        View empty = recipes.findViewById(R.id.search_empty_list);
        assertEquals("Chemex", recipes.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Classic Chemex", "Iced Chemex"), titles(all));

        // The manifest's SEARCH filter sends the search to the RecipesActivity on top.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(recipes.getPackageName());
        assertEquals(RecipesActivity.class.getName(), recipes.getPackageManager().queryIntentActivities(search, 0).get(0).activityInfo.name);
        // newIntent delivers the search to the running screen; "iCED" matching "Iced Chemex" shows
        // the query ignores case.
        controller.newIntent(search.setClass(recipes, RecipesActivity.class).putExtra(SearchManager.QUERY, "iCED"));
        AppRun.settle();
        assertEquals(Arrays.asList("Iced Chemex"), titles(all));

        // The copied intent keeps its class; "latte" matches nothing, so no rows remain and the
        // empty view shows.
        controller.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "latte"));
        AppRun.settle();
        assertEquals(0, all.getChildCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void rowActionsCopyEditAndDelete() throws Exception {
        // A private recipe gets a delete button while the shop's public one does not; the rows are
        // Classic then Iced Chemex.
        setColumn("chemex_2", "owner", "private");
        RecipesActivity recipes = openChemex().get();
        RecyclerView all = recipes.findViewById(R.id.all);
        View shop = all.getChildAt(0);
        View mine = all.getChildAt(1);
        assertEquals(View.GONE, shop.findViewById(R.id.delete).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.delete).getVisibility());

        shop.findViewById(R.id.copy).performClick();
        // Copy opens the editor in COPY mode with a "Copy of" name, Edit opens it in EDIT mode on
        // the same id, and the menu opens it in NEW mode preset to the chemex method.
        assertEquals("Copy of Classic Chemex", editor(recipes, "COPY").getName());
        mine.findViewById(R.id.edit).performClick();
        assertEquals("chemex_2", editor(recipes, "EDIT").getId());
        shadowOf(recipes).clickMenuItem(R.id.edit_recipe);
        assertEquals("chemex", editor(recipes, "NEW").getMethod());

        mine.findViewById(R.id.delete).performClick();
        AppRun.settle();
        assertEquals(Arrays.asList("Classic Chemex"), titles(all));
        // Deleting removes the row; a RecipeModel built for a missing id has a null id.
        assertEquals(null, new RecipeModel(db, "chemex_2").getId());
    }

    @Test
    public void recipeScalesToCupSizeAndPortionAndIsMarkedSeen() throws Exception {
        setColumn("chemex_1", "isNew", "1");
        RecipesActivity recipes = openChemex().get();
        View row = ((RecyclerView) recipes.findViewById(R.id.all)).getChildAt(0);
        // The isNew flag shows the marker; opening the recipe clears the flag in the database.
        assertEquals(View.VISIBLE, row.findViewById(R.id.isNew).getVisibility());
        row.findViewById(R.id.clicableHolder).performClick();
        RecipeActivity recipe = AppRun.follow(recipes);
        assertFalse(new RecipeModel(db, "chemex_1").isNew());

        // 30 g / 500 ml scaled to the 8.5 oz cup.
        assertEquals("0.51 oz", text(recipe, R.id.coffee_amount));
        assertEquals("8.5 oz", text(recipe, R.id.water_amount));
        assertEquals("Add the ground coffee and pour 1.7 oz of water at 201 °F", step(recipe, 2, R.id.text));
        assertEquals("15 s", step(recipe, 2, R.id.subText));

        ((View) recipe.findViewById(R.id.third_cup).getParent()).performClick();
        assertEquals("1.53 oz", text(recipe, R.id.coffee_amount));
        assertEquals("25.5 oz", text(recipe, R.id.water_amount));
        assertEquals("Add the ground coffee and pour 5.1 oz of water at 201 °F", step(recipe, 2, R.id.text));

        // AeroPress keeps its own amounts (220 ml) and offers no cups.
        RecipeActivity aeropress = AppRun.open(new Intent(main, RecipeActivity.class).putExtra("recipeId", "aeropress_1"));
        assertEquals("7.76 oz", text(aeropress, R.id.water_amount));
        assertEquals(View.GONE, aeropress.findViewById(R.id.cups).getVisibility());
    }

    @Test
    public void aRemadeListAndANewIntentShowTheirRecipe() throws Exception {
        ActivityController<RecipeActivity> controller = Robolectric.buildActivity(RecipeActivity.class, new Intent(main, RecipeActivity.class).putExtra("recipeId", "chemex_1")).setup();
        RecipeActivity recipe = controller.get();
        // The list's view made again on the same fragment, as on return from the back stack.
        FragmentManager fragments = recipe.getSupportFragmentManager();
        Fragment list = fragments.findFragmentById(R.id.recipeList);
        // commitNow detach then attach destroys and rebuilds the fragment's view synchronously;
        // the rebuilt steps must still show the scaled amounts.
        fragments.beginTransaction().detach(list).commitNow();
        fragments.beginTransaction().attach(list).commitNow();
        assertEquals("Add the ground coffee and pour 1.7 oz of water at 201 °F", step(recipe, 2, R.id.text));

        // The screen on top (singleTop) takes another recipe.
        controller.newIntent(new Intent(main, RecipeActivity.class).putExtra("recipeId", "chemex_2"));
        ShadowLooper.idleMainLooper();
        assertEquals("Iced Chemex", recipe.getTitle().toString());
        assertEquals("5.1 oz", text(recipe, R.id.water_amount));
        assertEquals("Add the ground coffee and pour 1.02 oz of water at 205 °F", step(recipe, 2, R.id.text));
    }

    @Test
    public void favouriteOnAndOffAndTheFavouritesPage() throws Exception {
        // A logged recipe and a favourite are written straight to the database before the
        // favourites page is built.
        ContentValues log = new ContentValues();
        log.put("recipeId", "aeropress_2");
        db.insert("log", null, log);
        setColumn("chemex_2", "favorite", "1");
        RecipeActivity recipe = AppRun.open(new Intent(main, RecipeActivity.class).putExtra("recipeId", "chemex_1"));
        // Three toggles turn the favourite on, off and on again, so chemex_1 ends as a favourite.
        shadowOf(recipe).clickMenuItem(R.id.favorite);
        assertTrue(new RecipeModel(db, "chemex_1").isFavorite());
        shadowOf(recipe).clickMenuItem(R.id.favorite);
        assertFalse(new RecipeModel(db, "chemex_1").isFavorite());
        shadowOf(recipe).clickMenuItem(R.id.favorite);

        main.findViewById(R.id.favorite).performClick();
        AppRun.settle();
        StickyListHeadersListView list = main.findViewById(R.id.favoriteList);
        assertEquals(Arrays.asList("Inverted AeroPress", "Classic Chemex", "Iced Chemex"), titles(list.getWrappedList()));

        // Row 1 is Classic Chemex; removing it clears its flag, and with favourites left there is
        // no footer. Iced Chemex then moves up to row 1.
        list.getListChildAt(1).findViewById(R.id.remove).performClick();
        AppRun.settle();
        assertFalse(new RecipeModel(db, "chemex_1").isFavorite());
        assertEquals(Arrays.asList("Inverted AeroPress", "Iced Chemex"), titles(list.getWrappedList()));
        assertEquals(0, list.getFooterViewsCount());
        // Removing the last favourite shows the "no favourites" message.
        list.getListChildAt(1).findViewById(R.id.remove).performClick();
        AppRun.settle();
        assertEquals(Arrays.asList("Inverted AeroPress"), titles(list.getWrappedList()));
        assertEquals(1, list.getFooterViewsCount());
    }
}
