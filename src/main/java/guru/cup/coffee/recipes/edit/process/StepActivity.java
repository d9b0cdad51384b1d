/*
 * Shows a recipe's brewing steps and hands the edited recipe back to whoever started it. The
 * recipe arrives as an intent extra and is kept across recreation together with the edit flag. It
 * is returned with RESULT_OK whenever the user leaves by back or up. The menu's edit item toggles
 * the fragment's edit mode. Results from the step picker and step detail screens replace the
 * recipe and then either append the new step or reload the whole list.
 */
package guru.cup.coffee.recipes.edit.process;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.edit.BaseActivity;
import guru.cup.db.model.RecipeModel;
import guru.cup.db.model.StepModel;
import guru.cup.helper.interfaces.OnItemClickListener;

public class StepActivity extends BaseActivity<StepFragment> implements OnItemClickListener<StepModel> {
    public static final String RECIPE_MODEL_EXTRA_KEY = "RECIPE";
    /**
     * Request codes passed to startActivityForResult by the step list and matched in
     * onActivityResult.
     */
    public static final int STEP_PICKER_ACTIVITY = 0;
    public static final int STEP_DETAIL_ACTIVITY = 1;
    private static final String RECIPE_MODEL_BUNDLE_KEY = "RECIPE_MODEL";
    private static final String IS_EDIT_ENABLED_BUNDLE_KEY = "EDIT_EDIT_ENABLED";
    private RecipeModel recipeModel;
    private boolean isEditEnabled;

    @Override
    public void onBackPressed() {
        // Leaving always reports RESULT_OK with the current recipe, so edits made here are handed
        // back without any separate save action.
        final Intent resultIntent = new Intent();
        resultIntent.putExtra(RECIPE_MODEL_EXTRA_KEY, recipeModel);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState != null) {
            this.recipeModel = savedInstanceState.getParcelable(RECIPE_MODEL_BUNDLE_KEY);
            this.isEditEnabled = savedInstanceState.getBoolean(IS_EDIT_ENABLED_BUNDLE_KEY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_EDIT_ENABLED_BUNDLE_KEY, isEditEnabled);
        outState.putParcelable(RECIPE_MODEL_BUNDLE_KEY, recipeModel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.step_menu, menu);
        // Runs again after each invalidateOptionsMenu, so the first item's title follows the edit
        // flag: "done" while editing, "edit" otherwise.
        menu.getItem(0).setTitle(isEditEnabled ? R.string.common_done : R.string.common_edit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.edit) {
            isEditEnabled = !isEditEnabled;
            fragment.setIsInEditMode(isEditEnabled);
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or detail screen leaves the recipe and the list as they were.
        if (resultCode == RESULT_OK) {
            recipeModel = data.getParcelableExtra("RECIPE_EXTRA_KEY");

            if (requestCode == STEP_PICKER_ACTIVITY) {
                final StepModel stepModel = data.getParcelableExtra("STEP");
                // The recipe from the result is passed along so the adapter binds the new row
                // against it.
                fragment.addStep(stepModel, recipeModel);
            } else if (requestCode == STEP_DETAIL_ACTIVITY) {
                fragment.refresh(recipeModel);
            }
        }
    }

    @Override
    protected void loadParameters() {
        this.recipeModel = getIntent().getParcelableExtra(RECIPE_MODEL_EXTRA_KEY);
    }

    @Override
    protected StepFragment createMainFragment() {
        return StepFragment.newInstance(recipeModel);
    }

    @Override
    public void onItemClick(StepModel item) {

    }

    public static Intent createIntent(Context context, RecipeModel recipeModel) {
        final Intent intent = new Intent(context, StepActivity.class);
        intent.putExtra(RECIPE_MODEL_EXTRA_KEY, recipeModel);
        return intent;
    }
}
