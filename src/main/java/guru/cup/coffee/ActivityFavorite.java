/*
 * Lists the recipes marked as favourite and reloads them each time the screen resumes. Off the
 * main thread, DBLoader opens a new DB helper and queries recipes whose favorite column is at
 * least 1. Back on the main thread, it sets either a RecipesCursorAdapter or the empty view. Each
 * load replaces the activity's cursor and helper, and the previous pair is closed only after the
 * new adapter is in place. Picking a recipe opens ActivityRecipe with that recipe's id.
 */
package guru.cup.coffee;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import guru.cup.db.DB;
import guru.cup.db.RecipesContract;
import guru.cup.helper.adapter.RecipesCursorAdapter;
import guru.cup.helper.layout.ActivityState;
import guru.cup.helper.layout.DividerItemDecoration;
import guru.cup.settings.Analitics;

public class ActivityFavorite extends ActivityState {
    private View mLoader, mEmptyListLL;
    private RecyclerView mFavoriteRV;
    /**
     * The current cursor and the helper that opened it, shared with DBLoader, which replaces both
     * on each load.
     */
    private Cursor favorite;
    private DB helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        mLoader = findViewById(R.id.loader);
        mFavoriteRV = (RecyclerView) this.findViewById(R.id.favoriteRV);
        mEmptyListLL = findViewById(R.id.empty_listLL);
        mFavoriteRV.addItemDecoration(new DividerItemDecoration(this, R.drawable.border_bottom));
        mFavoriteRV.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analitics.trackAppScreen(((CoffeeApplication) getApplication()).getDefaultTracker(), ActivityFavorite.class.getName());
        fragmentMenu.setState(FragmentMenu.State.FAVORITE);
        new DBLoader().execute(this);
    }


    private class DBLoader extends AsyncTask<Context, Void, Boolean> {
        private Cursor previous;
        private DB previousHelper;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            Boolean res = true;
            String mSelection = "favorite >= ? ";
            String[] mArgs = new String[1];
            mArgs[0] = "1";
            previousHelper = helper;
            helper = new DB(params[0]);
            // Each load reads through its own new helper, which stays open with its cursor until
            // the next load closes both.
            SQLiteDatabase db = helper.getReadableDatabase();
            // The previous cursor and its helper are kept open here, as an earlier load may still
            // be reading it on the main thread; onPostExecute closes them.
            previous = favorite;
            favorite = db.query(
                    "recipes",
                    RecipesContract.Recipes.defaultProjections,
                    mSelection,
                    mArgs,
                    null,
                    null,
                    "_id  ASC "
            );
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // An empty or closed result shows the empty view and an adapter with no cursor, so any
            // earlier list is dropped.
            if ( favorite != null && favorite.getCount() > 0 && !favorite.isClosed()) {
                mFavoriteRV.setVisibility(View.VISIBLE);
                mEmptyListLL.setVisibility(View.GONE);
                // The recipe's id, not the whole recipe, is passed as the recipeId extra.
                mFavoriteRV.swapAdapter(new RecipesCursorAdapter(ActivityFavorite.this, favorite, mLoader, recipe ->
                        startActivity(new Intent(ActivityFavorite.this, ActivityRecipe.class).putExtra("recipeId", recipe.getId()))), false);
            } else {
                mFavoriteRV.setVisibility(View.GONE);
                mEmptyListLL.setVisibility(View.VISIBLE);
                mFavoriteRV.swapAdapter(new RecipesCursorAdapter(ActivityFavorite.this, null, mLoader), false);
            }
            mLoader.setVisibility(View.GONE);
            // previous is null on the first load, when there is nothing to close.
            if (previous != null) {
                previous.close();
                previousHelper.close();
            }
        }
    }
}
