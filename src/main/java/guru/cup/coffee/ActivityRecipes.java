/*
 * Lists the recipes of one brewing method, given as a parcelled MethodModel, with a name filter
 * and a short list of the recipes logged most often. The method and the search text live in fields
 * set by onCreate, onNewIntent, onRestoreInstanceState and the SearchView listeners. Each change
 * cancels the running DBLoader and starts a new one. DBLoader queries the database off the main
 * thread into the shared helper and the all and recommended cursors, then onPostExecute hands
 * those cursors to RecyclerView adapters. onDestroy closes the cursors and cancels the loader.
 */
package guru.cup.coffee;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import guru.cup.db.DB;
import guru.cup.db.RecipesContract;
import guru.cup.db.model.MethodModel;
import guru.cup.helper.adapter.RecipesCursorAdapter;
import guru.cup.helper.layout.ActivityState;
import guru.cup.helper.layout.DividerItemDecoration;
import guru.cup.settings.Analitics;

public class ActivityRecipes extends ActivityState {

    /**
     * Brewing method whose recipes are listed, read from the "categoryId" extra or from saved
     * state; onResume finishes the activity if it is still null.
     */
    private MethodModel method;
    private TextView mSearchTV;
    /**
     * Up to three recipes of the method that have log entries, most logged first; replaced and
     * closed on each load.
     */
    private Cursor recommended;
    /**
     * Every recipe of the method whose name matches query, sorted by name.
     */
    private Cursor all;
    /**
     * Helper opened by the latest load and kept open while its cursors are in use.
     */
    private DB helper;
    /**
     * Load in flight; every trigger cancels it before starting a new one, and AsyncTask does not
     * call onPostExecute for a cancelled task, so only the latest load fills the lists.
     */
    private DBLoader dbLoader;
    private View mLoader;
    private RecyclerView mAllView;
    private RecyclerView mRecommendedView;
    private TextView mRecommendedTitleView;
    private TextView mRecipesTitleView;
    /**
     * Name filter that DBLoader wraps in % wildcards; the empty default matches every name.
     */
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipes);

        mLoader = findViewById(R.id.loader);
        mSearchTV = (TextView) findViewById(R.id.search_empty_list);
        // The loader stays visible until a successful load hides it in onPostExecute.
        mLoader.setVisibility(View.VISIBLE);

        mAllView = (RecyclerView) findViewById(R.id.all);
        mAllView.addItemDecoration(new DividerItemDecoration(this, R.drawable.border_bottom));
        mAllView.setLayoutManager(new LinearLayoutManager(this));

        mRecommendedView = (RecyclerView) findViewById(R.id.recommended);
        mRecommendedView.addItemDecoration(new DividerItemDecoration(this, R.drawable.border_bottom));
        mRecommendedView.setLayoutManager(new LinearLayoutManager(this));

        mRecommendedTitleView = (TextView) findViewById(R.id.title_recommended);
        mRecipesTitleView = (TextView) findViewById(R.id.title_recipes);

        // With no saved state this reads the method from the launching intent; the load itself
        // starts in onResume.
        init(savedInstanceState);
    }

    /**
     * save data for later recreating activity
     *
     * @param outState      Binder
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys match the ones init reads back and the extra name handleIntent reads.
        outState.putParcelable("categoryId", method);
        outState.putString("queryKey", query);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores method and query from the same keys; onResume, which follows, reloads with
        // them.
        init(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent current for any later init call.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Handle the back button
                onBackPressed();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void init(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            method = savedInstanceState.getParcelable("categoryId");
            query = savedInstanceState.getString("queryKey");
        } else {
            handleIntent(getIntent());
        }
    }

    private void handleIntent(Intent intent) {
        // Only an intent that arrives while no method is set can set it, so a later search intent
        // keeps the current method.
        if (method == null) {
            method = intent.getParcelableExtra("categoryId");
        }

        // Search intents replace the query and reload at once; other intents only supply the
        // method.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            if (dbLoader != null) {
                dbLoader.cancel(true);
            }
            dbLoader = new DBLoader();
            dbLoader.execute(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragmentMenu.setState(FragmentMenu.State.RECIPES);

        // tracking
        Analitics.trackAppScreen(((CoffeeApplication) getApplication()).getDefaultTracker(), ActivityRecipes.class.getName());

        // Without a method there is nothing to query, so the user gets a message and the activity
        // closes.
        if (method == null) {
            Toast.makeText(this, R.string.activity_recipes_category_empty, Toast.LENGTH_LONG).show();
            finish();
        } else {
            setTitle(method.getName());

            // Reloads on every resume so the lists match the current database, including log
            // counts that changed while the screen was hidden.
            if (dbLoader != null) {
                dbLoader.cancel(true);
            }
            dbLoader = new DBLoader();
            dbLoader.execute(this);

            // tracking - method selected
            Analitics.trackMethodEvent(((CoffeeApplication) getApplication()).getDefaultTracker(), Analitics.Event.METHOD_SELECTED, method);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        getMenuInflater().inflate(R.menu.menu_recipes, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Closing the search clears the filter and reloads the unfiltered lists.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                query = "";
                if (dbLoader != null) {
                    dbLoader.cancel(true);
                }
                dbLoader = new DBLoader();
                dbLoader.execute(ActivityRecipes.this);

                // @note must return false to close search view
                return false;
            }
        });

        // Both submitting and every text change reload, so the lists follow the text as it is
        // typed; returning false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                query = s;
                if (dbLoader != null) {
                    dbLoader.cancel(true);
                }
                dbLoader = new DBLoader();
                dbLoader.execute(ActivityRecipes.this);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                query = s;
                if (dbLoader != null) {
                    dbLoader.cancel(true);
                }
                dbLoader = new DBLoader();
                dbLoader.execute(ActivityRecipes.this);

                return false;
            }
        });
        // Links the view to this activity's searchable configuration, so searches can also arrive
        // as ACTION_SEARCH intents through onNewIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity owns the cursors, not the adapters, so they are closed here.
        if (all != null && !all.isClosed()) {
            all.close();
        }
        if (recommended != null && !recommended.isClosed()) {
            recommended.close();
        }
        if (dbLoader != null) {
            dbLoader.cancel(true);
            dbLoader = null;
        }
    }


    /**
     * Runs both queries in doInBackground and binds the results on the main thread; the Context
     * argument is the activity and is used to open the helper.
     */
    private class DBLoader extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... contexts) {
            // Both queries take the same two arguments, the method id and then the wildcard
            // filter; for example, query "lat" becomes "%lat%".
            final String mSelection = "methodId = ? AND name like ? ";
            // Returning false makes onPostExecute skip every UI update, which leaves the loader
            // visible.
            if (method == null) {
                return false;
            }
            String[] mArgs = {method.getId(), "%" + query + "%"};
            // The previous load's helper is closed before a new one opens, as its cursors are
            // below.
            if (helper != null) {
                helper.close();
            }
            helper = new DB(contexts[0]);
            SQLiteDatabase db = helper.getReadableDatabase();

            // Cursors from the previous load are closed before the fields are reassigned.
            if (all != null && !all.isClosed()) {
                all.close();
            }
            if (recommended != null && !recommended.isClosed()) {
                recommended.close();
            }

            // all
            all = db.query("recipes",
                    RecipesContract.Recipes.defaultProjections,
                    mSelection,
                    mArgs,
                    null,
                    null,
                    "name  ASC "
            );

            // recommended: most logged recipes first
            recommended = db.rawQuery(
                    "SELECT recipes.* \n" +
                            "FROM recipes \n" +
                            "INNER JOIN log ON  log.recipeId = recipes._id\n" +
                            "WHERE recipes.methodId = ?  AND recipes.name LIKE ?  \n" +
                            "GROUP BY  recipes._id, log.recipeId\n" +
                            "order by count(log._id) DESC ,name ASC \n LIMIT 3\n" +
                            ";"
                    , mArgs);

            // The inner join drops recipes that were never logged, and grouping per recipe lets
            // count(log._id) rank the rest, so a method with no logged recipes gives an empty
            // recommended cursor.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean show) {
            super.onPostExecute(show);

            if (show) {
                // An empty result shows the no-results text and swaps in an adapter over null, so
                // stale rows disappear.
                if (all != null && !all.isClosed() && all.getCount() > 0) {
                    mSearchTV.setVisibility(View.GONE);
                    // Passing true to swapAdapter also recycles the old adapter's views; tapping a
                    // row opens ActivityRecipe with that recipe's id.
                    mAllView.swapAdapter(new RecipesCursorAdapter(ActivityRecipes.this, all, mLoader, recipe ->
                            startActivity(new Intent(ActivityRecipes.this, ActivityRecipe.class).putExtra("recipeId", recipe.getId()))), true);
                } else {
                    mSearchTV.setVisibility(View.VISIBLE);
                    mAllView.swapAdapter(new RecipesCursorAdapter(ActivityRecipes.this, null, mLoader), true);
                }

                // The recommended list and both section titles show only when there are
                // recommendations; otherwise the full list appears without headings.
                if (recommended != null && !recommended.isClosed() && recommended.getCount() > 0) {
                    mRecommendedView.swapAdapter(new RecipesCursorAdapter(ActivityRecipes.this, recommended, mLoader, recipe ->
                            startActivity(new Intent(ActivityRecipes.this, ActivityRecipe.class).putExtra("recipeId", recipe.getId()))), true);
                    mRecommendedTitleView.setVisibility(View.VISIBLE);
                    mRecipesTitleView.setVisibility(View.VISIBLE);
                    mRecommendedView.setVisibility(View.VISIBLE);
                } else {
                    mRecommendedView.setVisibility(View.GONE);
                    mRecommendedTitleView.setVisibility(View.GONE);
                    mRecipesTitleView.setVisibility(View.GONE);
                }

                mLoader.setVisibility(View.GONE);
            }
        }
    }
}
