/*
 * Shows one recipe, chosen by a "recipeId" string from the launching intent or the saved state.
 * The info and step-list fragments are built from the activity's database, the db field supplied
 * by ActivityState. init loads RecipeModel and MethodModel and places both fragments; onCreate,
 * onRestoreInstanceState and onNewIntent all call it. The options menu toggles the favorite flag
 * and, for the user's own recipes, shares the recipe as a compressed link. Portion changes
 * reported through PortionChanger update the recipe and refresh the list fragment.
 */
package guru.cup.coffee.recipes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import guru.cup.coffee.R;
import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.interfaces.PortionChanger;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analytics;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.zip.Deflater;

public class RecipeActivity extends ActivityState implements PortionChanger {
    private static final String TAG = RecipeActivity.class.getName();
    private static final int FragmentRecipeInfoIndex = 0;
    private static final int FragmentRecipeListIndex = 1;

    private String recipeId;
    private RecipeModel recipe;
    private MethodModel method;
    private RecipeInfoFragment mRecipeInfoFrag;
    private RecipeListFragment mRecipeListFrag;
    /**
     * Latest portion values reported through onPortionChanged.
     */
    private float proportion = 0;
    private double countOfCups = 0;
    private View mLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe);

        mLoader = findViewById(R.id.loader);
        Button mSaveLogBtn = findViewById(R.id.save_log);
        // The layout may not contain this button, so the listener is attached only when it is
        // found.
        if (null != mSaveLogBtn) {
            mSaveLogBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecipeActivity.this.startActivity(
                        RecipePrepareRActivity.createIntent(
                            RecipeActivity.this,
                            recipe
                        )
                    );
                }
            });
        }

        init(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the id is saved; init reloads the recipe and method from the database with it.
        outState.putString("recipeId", recipeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        this.setIntent(intent);
        // The new intent's recipe replaces the fragments and the menu of the one shown.
        mRecipeInfoFrag = null;
        invalidateOptionsMenu();
        init(null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        init(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.setScreenName(this, RecipeActivity.class.getSimpleName());

        // recipe stays null when neither the saved state nor the intent carried a recipeId, so the
        // screen shows an error and closes.
        if (recipe == null) {
            Toast.makeText(this, R.string.activity_recipe_error, Toast.LENGTH_SHORT).show();
            this.finish();
        } else if (recipe.isNew() || recipe.isUpdated()) {
            // Clears the new or updated mark in the database the first time the recipe is shown
            // after it changed.
            recipe.setAsSeen(this.db);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recipe, menu);

        // Share is shown only for the user's own recipes; in every other case, including a null
        // recipe, it is hidden.
        if (null != recipe && recipe.isFavorite()) {
            MenuItem favItem = menu.findItem(R.id.favorite);
            favItem.setIcon(R.drawable.ic_ab_favourite_active);
        }

        if (null != recipe && recipe.isMine()) {
            menu.findItem(R.id.share).setVisible(true);
        } else {
            menu.findItem(R.id.share).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.favorite:
                // Flips the stored favorite flag and changes the icon on the item directly, so no
                // menu rebuild is needed.
                if (recipe.isFavorite()) {
                    recipe.setFavorite(db, false);
                    item.setIcon(R.drawable.ic_ab_favourite);
                    Analytics.trackEvent(this, Analytics.Event.RECIPE_FAVORITE_REMOVED, recipe);
                } else {
                    recipe.setFavorite(db, true);
                    item.setIcon(R.drawable.ic_ab_favourite_active);
                    Analytics.trackEvent(this, Analytics.Event.RECIPE_FAVORITE_ADDED, recipe);
                }

                return true;
            case R.id.share:
                // Share payload: UTF-8 JSON, deflated, Base64 without line breaks, then
                // URL-encoded because Base64 uses '+', '/' and '=', which a query string would
                // alter.
                try {
                    byte[] jsonBytes = recipe.getJsonForShare().getBytes("UTF-8");

                    // Deflates buffer by buffer until the stream is finished, so the whole
                    // output, checksum included, is kept even when it is longer than the input.
                    ByteArrayOutputStream compressedBytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];

                    Deflater compressor = new Deflater();
                    compressor.setInput(jsonBytes);
                    compressor.finish();
                    while (!compressor.finished()) {
                        // deflate returns the number of bytes it placed in the buffer, and only
                        // that many are copied out.
                        compressedBytes.write(buffer, 0, compressor.deflate(buffer));
                    }
                    String share = Base64.encodeToString(compressedBytes.toByteArray(), Base64.NO_WRAP);
                    startShareIntent("https://recipes.example/app/share?r=" + URLEncoder.encode(share, "utf-8"), recipe.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toast.makeText(this, getString(R.string.custom_url_recipe_invalid_for_export), Toast.LENGTH_LONG).show();
                }

                return true;
            case android.R.id.home:
                // onBackPressed can throw IllegalStateException when the fragment manager refuses
                // a back-stack change, for example after the state has been saved; finish() is
                // used as a fallback.
                try {
                    onBackPressed();
                } catch (IllegalStateException e) {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startShareIntent(String text, String name) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, name);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.activity_recipes_share)));
    }

    /**
     * Example: {5, 0, 3, 0, 0} stops at index 2 and copies 3 bytes, giving {5, 0, 3}; an array of
     * only zeros gives an empty array.
     */
    private byte[] trimByteArray(byte[] input) {
        byte[] output;
        // we trim the ending zero
        int i = input.length - 1;
        while (i >= 0 && input[i] == 0) {
            --i;
        }

        output = Arrays.copyOf(input, i + 1);

        return output;
    }

    private void init(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            recipeId = savedInstanceState.getString("recipeId");
        } else {
            recipeId = getIntent().getStringExtra("recipeId");
        }

        if (recipeId != null) {
            // When both fragments already exist, init returns early so a restore does not replace
            // them; onNewIntent clears mRecipeInfoFrag to get past this check.
            if (mRecipeInfoFrag != null && mRecipeListFrag != null) return;

            // Loads both models from the database; the method id comes from the recipe, so this
            // order is required.
            recipe = new RecipeModel(this.db, recipeId);
            method = new MethodModel(this.db, recipe.getMethod());

            setTitle(recipe.getName());
            mRecipeInfoFrag = RecipeInfoFragment.newInstance(recipe, method);
            mRecipeListFrag = RecipeListFragment.newInstance(recipe);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.recipeInfo, mRecipeInfoFrag);
            ft.replace(R.id.recipeList, mRecipeListFrag);
            ft.commit();

            // Rebuilds the menu so onCreateOptionsMenu runs again and shows the active favorite
            // icon.
            if (recipe.isFavorite()) {
                this.invalidateOptionsMenu();
            }

            // The loader is hidden only when a recipe id was found; otherwise onResume closes the
            // activity.
            mLoader.setVisibility(View.GONE);
        }
    }

    /**
     * With clearTop, activities above an existing RecipeActivity in the task are removed when it
     * is brought forward.
     */
    public static void start(Context context, String recipeId, boolean clearTop) {
        Intent intent = new Intent(context, RecipeActivity.class);
        intent.putExtra("recipeId", recipeId);

        if (clearTop) intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    @Override
    public void onPortionChanged(float p, double cups, String coffee) {
        try {
            countOfCups = cups;
            proportion = p;

            recipe.setCountOfCups(countOfCups);
            recipe.setCountOfCoffee(coffee);

            mRecipeListFrag.refresh(recipe);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
