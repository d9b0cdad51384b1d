/*
 * Screen for creating, copying or editing a recipe: the intent carries the recipe model and a
 * screen type, the hosted fragment holds the edited state, and the activity turns options-menu
 * actions into writes on the recipes table. Saving first asks the fragment whether the recipe is
 * complete. It then inserts a row with a fresh id for NEW and COPY or updates the existing row for
 * EDIT, opens the recipe screen and finishes with RESULT_OK. Deleting and leaving both go through
 * a confirmation dialog first, and each write is reported to analytics.
 */
package guru.cup.coffee.recipes.edit;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.RecipeActivity;
import guru.cup.db.DB;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.layout.DBHelper;
import guru.cup.settings.Analytics;

import java.util.UUID;

public class EditRecipeActivity extends BaseActivity<EditRecipeFragment> {
    static final String RECIPE_MODEL_EXTRAS_KEY = "RECIPE_MODEL";
    private static final String SCREEN_TYPE_EXTRAS_KEY = "SCREEN_TYPE";
    private static final String FRAGMENT_TAG = EditRecipeFragment.class.getName() + " TAG";

    /**
     * Writable handle opened in onCreate and closed in onDestroy; the menu handlers that write
     * through it run between the two.
     */
    private SQLiteDatabase db;
    private ScreenType screenType;
    private RecipeModel recipeModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class reads the extras and attaches or restores the fragment here, so the
        // database is opened only after that.
        super.onCreate(savedInstanceState);

        db = new DB(this).getWritableDatabase();
    }

    @Override
    protected void onDestroy() {
        if (db != null)
            db.close();

        super.onDestroy();
    }

    @Override
    protected void loadParameters() {
        // Both extras are read on every creation, including recreation, because the base class
        // calls this before the fragment step in either case.
        recipeModel = getIntent().getParcelableExtra(RECIPE_MODEL_EXTRAS_KEY);
        screenType = (ScreenType) getIntent().getSerializableExtra(SCREEN_TYPE_EXTRAS_KEY);
    }

    @Override
    protected EditRecipeFragment createMainFragment() {
        return EditRecipeFragment.newInstance(recipeModel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_recipe_activity_menu, menu);

        MenuItem saveItem = menu.findItem(R.id.save_recipe);
        // Before Lollipop the save action is an icon with an empty title, enabled or disabled by
        // the fragment's answer. From Lollipop on it is the save text, tinted white when it can be
        // saved and with a second color resource otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (fragment.canBeSaved()) {
                saveItem.setEnabled(true);
                saveItem.setTitle("");
                saveItem.setIcon(R.drawable.icon_save_white_24);
            } else {
                saveItem.setEnabled(false);
                saveItem.setTitle("");
                saveItem.setIcon(R.drawable.icon_save_disabled);
            }
        } else {
            if (fragment.canBeSaved()) {
                saveItem.setEnabled(true);
                SpannableString s = new SpannableString(getString(R.string.common_save));
                s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, s.length(), 0);
                saveItem.setTitle(s);
            } else {
                saveItem.setEnabled(false);
                SpannableString s = new SpannableString(getString(R.string.common_save));
                s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_white_40_opacity)), 0, s.length(), 0);
                saveItem.setTitle(s);
            }
        }

        MenuItem deleteItem = menu.findItem(R.id.delete_recipe);

        // NEW uses a fixed title, while COPY and EDIT show the passed recipe's name, so those two
        // need a non-null model in the intent; only EDIT makes the delete item visible.
        switch (screenType) {
            case NEW: {
                setTitle(R.string.edit_recipe_new_recipe_title);
                break;
            }

            case COPY: {
                setTitle(recipeModel.getName());
                break;
            }

            case EDIT: {
                setTitle(recipeModel.getName());
                deleteItem.setVisible(true);
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it gets the same discard confirmation as the
        // back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.save_recipe) {
            if (fragment.canBeSaved()) {
                // The model to save comes from the fragment, not from the intent, so it carries
                // the user's edits.
                RecipeModel recipeModel = fragment.getRecipeModel();
                String recipeId;

                // Only EDIT keeps the existing id; NEW and COPY both insert a new row, so a copy
                // never overwrites its source recipe.
                if (screenType == ScreenType.EDIT) {
                    update(recipeModel);
                    recipeId = recipeModel.getId();
                } else {
                    recipeId = save(recipeModel);
                }

                RecipeActivity.start(this, recipeId, false);

                // The result is set before finish so the caller receives RESULT_OK when this
                // screen closes.
                setResult(RESULT_OK);
                finish();
            } else {
                // When the fragment reports the recipe incomplete, nothing is written and an
                // explanatory dialog is shown instead.
                createAlertDialog();
            }
        } else if (item.getItemId() == R.id.delete_recipe) {
            // The confirmation text names the recipe from the intent, while the row removed is
            // chosen by the id of the fragment's model.
            new MaterialDialog.Builder(this)
                    .title(R.string.edit_recipe_recipe_delete_title)
                    .content(getString(R.string.edit_recipe_recipe_delete_message, recipeModel.getName()))
                    .titleColor(getResources().getColor(R.color.black))
                    .contentColor(getResources().getColor(R.color.black))
                    .positiveText(R.string.edit_recipe_recipe_delete_button)
                    .negativeText(R.string.common_cancel)
                    .positiveColor(getResources().getColor(R.color.midBrownColor2))
                    .negativeColor(getResources().getColor(R.color.midBrownColor2))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            RecipeModel recipeModel = fragment.getRecipeModel();
                            delete(recipeModel);

                            setResult(RESULT_OK);
                            finish();
                        }
                    })
                    .autoDismiss(true)
                    .cancelable(true)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.edit_recipe_discard_changes))
                .setMessage(getString(R.string.edit_recipe_discard_changes_message))
                .setPositiveButton(getString(R.string.common_discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Runs the framework's back handling, which closes the screen without
                        // saving; the negative button only dismisses, keeping the user here.
                        EditRecipeActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void createAlertDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.edit_recipe_recipe_can_not_be_saved)
                .content(R.string.edit_recipe_some_steps_are_not_selected)
                .titleColor(getResources().getColor(R.color.black))
                .contentColor(getResources().getColor(R.color.black))
                .positiveColor(getResources().getColor(R.color.midBrownColor2))
                .negativeColor(getResources().getColor(R.color.midBrownColor2))
                .positiveText(R.string.common_ok)
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }

    private String save(RecipeModel recipeModel) {
        // The content values are built before the id is generated, so the new id is put into them
        // explicitly as the _id column.
        ContentValues cv = DBHelper.prepareRecipe(recipeModel, 0, 0);
        String newRecipeId = UUID.randomUUID().toString();
        // Written into the model as well, so the model passed to analytics carries the new id.
        recipeModel._ID = newRecipeId;
        cv.put("_id", newRecipeId);

        db.insert("recipes", null, cv);

        Analytics.trackEvent(EditRecipeActivity.this, Analytics.Event.RECIPE_CREATED, recipeModel);

        return newRecipeId;
    }

    private void update(RecipeModel recipeModel) {
        // Marks the model as updated before the values are built, so that change is included in
        // the row written.
        recipeModel.setUpdated();
        ContentValues cv = DBHelper.prepareRecipe(recipeModel, 0, 0);
        String[] args = {recipeModel.getId()};

        // Matches by id; if no row has that id, nothing is changed and no error is raised.
        db.update("recipes", cv, "_id = ?", args);

        Analytics.trackEvent(EditRecipeActivity.this, Analytics.Event.RECIPE_UPDATED, recipeModel);
    }

    private void delete(RecipeModel recipeModel) {
        String[] args = {recipeModel.getId()};
        db.delete("recipes", "_id = ?", args);

        Analytics.trackEvent(EditRecipeActivity.this, Analytics.Event.RECIPE_DELETED, recipeModel);
    }

    /**
     * Builds the launch intent; the screen type travels as a serializable enum and the model as a
     * parcelable, matching what loadParameters reads.
     */
    public static Intent createIntent(Context from, RecipeModel recipeModel, ScreenType screenType) {
        Intent i = new Intent(from, EditRecipeActivity.class);
        i.putExtra(RECIPE_MODEL_EXTRAS_KEY, recipeModel);
        i.putExtra(SCREEN_TYPE_EXTRAS_KEY, screenType);
        return i;
    }

    public enum ScreenType {
        NEW, COPY, EDIT
    }
}
