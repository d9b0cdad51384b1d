/*
 * Lists the recipes of one brewing method, optionally filtered by a search string, in a
 * RecyclerView fed by a database cursor. The method and query come from saved state or from the
 * launching intent through init and handleIntent. Each onResume or search intent cancels any
 * running DBLoader and starts a new one. DBLoader queries on a background thread and stores the
 * cursor in the shared field all, which onPostExecute hands to a new adapter. The cursor is closed
 * when replaced, when the activity is destroyed, or when a cancelled load finishes after
 * destruction.
 */
package guru.cup.coffee.recipes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.edit.EditRecipeActivity;
import guru.cup.db.DB;
import guru.cup.db.RecipesContract;
import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.adapter.RecipesCursorAdapter;
import guru.cup.helper.layout.ActivityState;
import guru.cup.helper.layout.DividerItemDecoration;
import guru.cup.settings.Analytics;

public class RecipesActivity extends ActivityState {

    private DBLoader dbLoader;
    /**
     * Cursor shown by the current adapter; written from DBLoader's background thread and closed by
     * whoever replaces it or by onDestroy.
     */
    private Cursor all;
    private TextView mSearchTV;
    private View mLoader;

    /**
     * Search text matched anywhere in a recipe name; the empty default matches every name.
     */
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recipes);
        mLoader = findViewById(R.id.loader);
        mSearchTV = (TextView) findViewById(R.id.search_empty_list);
        // The loader view stays visible until a load completes in onPostExecute.
        mLoader.setVisibility(View.VISIBLE);
        mAllView = (RecyclerView) findViewById(R.id.all);
        mAllView.addItemDecoration(new DividerItemDecoration(this, R.drawable.border_bottom));
        mAllView.setLayoutManager(new LinearLayoutManager(this));

        init(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same keys that init reads back.
        outState.putParcelable("categoryId", method);
        outState.putString("queryKey", query);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-reads the saved method and query; onResume runs after this and loads with them.
        init(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stored so a later getIntent returns this intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void init(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            method = savedInstanceState.getParcelable("categoryId");
            query = savedInstanceState.getString("queryKey");
        } else {
            // Without saved state the launching intent supplies the method and, for a search, the
            // query.
            handleIntent(getIntent());
        }
    }

    private void handleIntent(Intent intent) {
        // An existing method is kept, so a search intent without one searches within the current
        // method.
        if (method == null) {
            method = intent.getParcelableExtra("categoryId");
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra("query");

            // Cancelling first keeps an older, slower load from delivering its result after this
            // one.
            if (this.dbLoader != null) {
                this.dbLoader.cancel(true);
            }
            this.dbLoader = new DBLoader();
            this.dbLoader.execute(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.setScreenName(this, RecipesActivity.class.getSimpleName());

        // Without a method there is nothing to list, so the screen closes after a message.
        if (method == null) {
            Toast.makeText(this, R.string.activity_recipes_category_empty, Toast.LENGTH_LONG).show();
            finish();
        } else {
            setTitle(method.getName());

            if (this.dbLoader != null) {
                this.dbLoader.cancel(true);
            }
            this.dbLoader = new DBLoader();
            this.dbLoader.execute(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_recipe_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.edit_recipe:
                // Opens the editor on a new recipe preset to this screen's method.
                startActivity(EditRecipeActivity.createIntent(getApplicationContext(), RecipeModel.createNew(this.method), EditRecipeActivity.ScreenType.NEW));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor closes here, but a load still running can open a new one afterwards;
        // onCancelled handles that case.
        if (this.all != null && !this.all.isClosed()) {
            this.all.close();
        }
        if (this.dbLoader != null) {
            this.dbLoader.cancel(true);
            this.dbLoader = null;
        }
    }

    private class DBLoader extends AsyncTask<Context, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Context... params) {
            // Returning false leaves the list and loader untouched in onPostExecute.
            if (method == null) return false;

            // Example: the query iced gives the LIKE pattern %iced%, matching it anywhere in the
            // name.
            final String[] whereValues = new String[]{method.getId(), "%" + query + "%"};

            DB dbStore = new DB(params[0]);

            SQLiteDatabase db = dbStore.getReadableDatabase();

            // The previous cursor is closed before the field is replaced; the adapter built on it
            // is swapped out in onPostExecute.
            if (all != null && !all.isClosed()) {
                all.close();
            }

            // Rows are ordered by name, ignoring case.
            all = db.query(
                    "recipes",
                    RecipesContract.Recipes.defaultProjections,
                    "methodId = ? AND name like ? ",
                    whereValues,
                    null,
                    null,
                    "name  COLLATE NOCASE ASC "
            );

            return true;
        }

        /**
         * Called on the UI thread instead of onPostExecute once the task was cancelled, so a
         * cancelled load never reaches the adapter.
         */
        @Override
        protected void onCancelled() {
            // A load that onDestroy cancelled may open its cursor after onDestroy closed the old one.
            if (isDestroyed() && all != null) {
                all.close();
            }
        }

        @Override
        protected void onPostExecute(Boolean hasData) {
            super.onPostExecute(hasData);
            if (hasData) {
                // An empty result shows the no-match text and an adapter with no cursor; the empty
                // cursor stays in all until the next load or onDestroy closes it.
                if (all != null && !all.isClosed() && all.getCount() > 0) {
                    mSearchTV.setVisibility(View.GONE);
                    // With true, swapAdapter drops the old rows so views are rebuilt for the new
                    // cursor.
                    mAllView.swapAdapter(new RecipesCursorAdapter(RecipesActivity.this, all, mLoader), true);
                } else {
                    mSearchTV.setVisibility(View.VISIBLE);
                    mAllView.swapAdapter(new RecipesCursorAdapter(RecipesActivity.this, null, mLoader), true);
                }

                mLoader.setVisibility(View.GONE);
            }
        }
    }

    private MethodModel method;

    private RecyclerView mAllView;

    /**
     * Puts the method under the same extra key that handleIntent reads.
     */
    public static void start(Context context, MethodModel method) {
        Intent starter = new Intent(context, RecipesActivity.class);
        starter.putExtra("categoryId", method);
        context.startActivity(starter);
    }
}
