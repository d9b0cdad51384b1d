/*
 * Shows one recipe, chosen by a recipeId string that comes from the saved state or else from the
 * intent. init loads the recipe and its brewing method from the database and fills a two-page
 * ViewPager, with info on the first page and the list on the second, under a page indicator. A new
 * intent runs init again. If no recipe was loaded, resume shows an error toast and finishes. The
 * menu toggles the favorite flag in the database. Portion changes from the pages are written into
 * the recipe object, which the save button hands to the prepare screen.
 */
package guru.cup.coffee;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.interfaces.PortionChanger;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analitics;

public class ActivityRecipe extends ActivityState implements PortionChanger {

    private static final String TAG = ActivityRecipe.class.getName();

    private CirclePageIndicator mIndicator;
    private View mLoader;
    private ViewPager mViewPager;
    private MenuItem favorite;

    /**
     * Only this id survives recreation; the models are rebuilt from the database with it.
     */
    private String recipeId;
    private MethodModel method;
    private RecipeModel recipe;
    /**
     * Latest values received through onPortionChanged.
     */
    private float proportion = 0f;
    private double countOfCups = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recipe);
        mViewPager = (ViewPager) findViewById(R.id.recipeInfoPager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mLoader = findViewById(R.id.loader);
        Button button = (Button) findViewById(R.id.save_log);

        // The inflated layout may have no save_log view; then no prepare action is wired up.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the current recipe, including any cups and coffee amount set through
                    // onPortionChanged.
                    startActivity(ActivityRecipePrepareR.createIntent(ActivityRecipe.this, recipe));
                }
            });
        }

        init(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("recipeId", recipeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets init read the new recipeId; passing null makes init
        // take the id from the intent, not from a saved bundle.
        setIntent(intent);
        init(null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already run init with this bundle. A second run would load the recipe and
        // build the pager again.
        if (recipe == null) init(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analitics.trackAppScreen(((CoffeeApplication) getApplication()).getDefaultTracker(), ActivityRecipe.class.getName());

        // recipe is null when neither the bundle nor any intent so far carried a recipeId. A later
        // intent without one keeps the earlier recipe, since init assigns only inside its null
        // check.
        if (recipe == null) {
            Toast.makeText(this, R.string.activity_recipe_error, Toast.LENGTH_SHORT).show();
            finish();
        } else if (recipe.isNew()) {
            recipe.setAsSeen(db);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recipe, menu);

        // The menu may be built before the recipe loads; init calls invalidateOptionsMenu for
        // favorites so that this runs again and shows the filled icon.
        if (recipe != null && recipe.isFavorite()) {
            MenuItem favorite = menu.findItem(R.id.favorite);
            favorite.setIcon(R.drawable.ic_action_bar_favorite_full);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.favorite:
                // Each press stores the opposite flag in the database, swaps the icon to match and
                // records which way it went.
                if (recipe.isFavorite()) {
                    recipe.setFavorite(db, false);
                    item.setIcon(R.drawable.ic_action_bar_favorite);
                    Analitics.trackRecipeEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_FAVORITE_REMOVED, recipe);
                } else {
                    recipe.setFavorite(db, true);
                    item.setIcon(R.drawable.ic_action_bar_favorite_full);
                    Analitics.trackRecipeEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_FAVORITE_ADDED, recipe);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void init(Bundle savedInstanceState) {

        // A saved bundle wins over the intent, so after recreation the saved id is used even if
        // the intent holds another one.
        if (savedInstanceState != null) {
            recipeId = savedInstanceState.getString("recipeId");
        } else {
            recipeId = getIntent().getStringExtra("recipeId");
        }

        // Without an id nothing is loaded and the loader stays visible; onResume then closes the
        // activity if no recipe exists.
        if (recipeId != null) {

            recipe = new RecipeModel(db, recipeId);
            // The method model is looked up by the method id stored in the recipe.
            method = new MethodModel(db, recipe.getMethod());

            Analitics.trackRecipeEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.RECIPE_SELECTED, recipe);

            setTitle(recipe.getName());

            // Create an adapter that returns fragments for two pages
            mViewPager.setAdapter(new RecipePagerAdapter(getSupportFragmentManager()));
            mIndicator.setViewPager(mViewPager);

            if (recipe.isFavorite()) {
                // Rebuilds the options menu so that onCreateOptionsMenu can show the filled
                // favorite icon.
                invalidateOptionsMenu();
            }

            mLoader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPortionChanged(float proportion, double countOfCups, String coffee) {
        // The fields are set before the recipe is touched, so with a null recipe they still
        // change; the exception is only printed.
        try {
            this.countOfCups = countOfCups;
            this.proportion = proportion;
            recipe.setCountOfCups(countOfCups);
            recipe.setCountOfCoffee(coffee);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds page fragments from the activity's current recipe and method fields at the moment
     * each page is created.
     */
    private class RecipePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fixed at two pages; nothing in the adapter changes it.
         */
        private int count = 2; // default count of tabs is 2

        public RecipePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result;

            switch (position) {
                case 0:
                    result = FragmentRecipeInfo.newInstance(recipe, method);
                    break;
                case 1:
                    result = FragmentRecipeList.newInstance(recipe);
                    break;
                // Any position other than 0 or 1 falls back to the info page, though getCount
                // never lets the pager ask for one.
                default:
                    result = FragmentRecipeInfo.newInstance(recipe, method);
            }

            return result;
        }

        @Override
        public int getCount() {
            return count;
        }
    }
}
