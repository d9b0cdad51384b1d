/*
 * A Fragment that edits one recipe as a fixed list of eight rows: method, coffee, water,
 * temperature, grind size, process steps, total time and name. onCreate restores the RecipeModel
 * and pulls its coffee, water, temperature, ice and grind ingredients out of the ingredients JSON,
 * converting them to the user's units. onCreateView then builds the rows, each carrying a Runnable
 * that opens a picker activity or a dialog. Results come back through onActivityResult or a dialog
 * callback, which write the new value into the recipe's JSON and rebuild the row at its fixed
 * index. Ingredients must be loaded before the rows are built, because the row builders read them.
 */
package guru.cup.coffee.recipes.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.data.StepHelper;
import guru.cup.coffee.recipes.edit.coffeepicker.CoffeePickerActivity;
import guru.cup.coffee.recipes.edit.methodpicker.MethodPickerActivity;
import guru.cup.coffee.recipes.edit.process.StepActivity;
import guru.cup.coffee.recipes.edit.temperaturepicker.TemperaturePickerActivity;
import guru.cup.coffee.recipes.edit.timepicker.TimePickerActivity;
import guru.cup.coffee.recipes.edit.timepicker.TimePoint;
import guru.cup.coffee.recipes.edit.waterpicker.WaterPickerActivity;
import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.Convertor;
import guru.cup.helper.interfaces.OnItemClickListener;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditRecipeFragment extends Fragment {

    /**
     * Intent extra keys under which picker activities return their results;
     * METHOD_MODEL_EXTRAS_KEY has the same text as the literal read in onMethodChange.
     */
    public final static String METHOD_MODEL_EXTRAS_KEY = "METHOD_MODEL";
    public final static String METHOD_VARIANT = "METHOD_VARIANT";
    public final static String COFFEE_EXTRAS_KEY = "COFFEE";
    public final static String WATER_EXTRAS_KEY = "WATER";
    public final static String TEMPERATURE_EXTRAS_KEY = "TEMPERATURE";
    public final static String PROCESS_EXTRAS_KEY = "PROCESS";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; ice
     * and name have none because ice is never edited here and name uses a dialog.
     */
    private static final int METHOD_PICKER_ACTIVITY = 0;
    private static final int COFFEE_PICKER_ACTIVITY = 1;
    private static final int WATER_PICKER_ACTIVITY = 2;
    private static final int TEMPERATURE_PICKER_ACTIVITY = 3;
    private static final int TIME_PICKER_ACTIVITY = 4;
    private static final int PROCESS_PICKER_ACTIVITY = 5;

    /**
     * Row list shared with the adapter, since createItems returns this same list; update methods
     * replace entries in place by index, so the adapter sees changes after a notify.
     */
    private final List<EditRecipeItemData> items = new ArrayList<>();

    private LinearLayoutManager layoutManager;
    private RecipeModel recipeModel;

    /**
     * Ingredient models found by measure in loadIngredient; ice stays null when the recipe has no
     * ice entry, which the water row allows for.
     */
    private IngredientModel coffee;
    private IngredientModel water;
    private IngredientModel temperature;
    private IngredientModel grind;
    private IngredientModel ice;

    /**
     * The user's preferred units from Settings, read before loadIngredient so ingredient values
     * can be converted for display.
     */
    private String coffeeMeasure;
    private String temperatureMeasure;
    private String waterMeasure;
    private String iceMeasure;

    private EditRecipeAdapter adapter;
    private EditRecipeItemData methodItemData;

    /**
     * The recipe travels under the "RECIPE_MODEL" key, which onCreate and onSaveInstanceState also
     * use.
     */
    static EditRecipeFragment newInstance(RecipeModel recipeModel) {
        final EditRecipeFragment editRecipeFragment = new EditRecipeFragment();
        final Bundle args = new Bundle();
        args.putParcelable("RECIPE_MODEL", recipeModel);
        editRecipeFragment.setArguments(args);

        return editRecipeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the recipe comes from the arguments; on recreation the saved copy is
        // used so that edits made before the restart survive.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                recipeModel = getArguments().getParcelable("RECIPE_MODEL");
            }
        } else {
            recipeModel = savedInstanceState.getParcelable("RECIPE_MODEL");
        }
        // Measures must load first, because loadIngredient converts values to them.
        loadMeasures();
        try {
            // If the JSON is malformed, the trace is printed and the ingredients read before the
            // failure are kept.
            loadIngredient(recipeModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_edit_recipe, container, false);

        final RecyclerView recyclerView = view.findViewById(R.id.list);

        // data is the same object as the items field, so the click lambda always runs the action
        // of whatever row currently sits at the clicked position.
        final List<EditRecipeItemData> data = createItems(recipeModel);
        adapter = new EditRecipeAdapter(getContext(), data, item -> {
            if (data.get(item).action != null) {
                data.get(item).action.run();
            }
        });

        // Ratio inputs must be set before the adapter first binds the water row; this reads the
        // water and coffee values loaded in onCreate.
        updateAdapterRatioValues();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getContext()));

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a back press, leave the recipe untouched.
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == METHOD_PICKER_ACTIVITY) {
                    // With no method yet, the change applies at once; otherwise a confirmation
                    // dialog is shown first, because onMethodChange replaces the existing steps
                    // with the new method's defaults.
                    if (TextUtils.isEmpty(recipeModel.getMethod())) {
                        onMethodChange(data);
                    } else {
                        new MaterialDialog.Builder(getContext())
                                .title(R.string.edit_recipe_title_method_change_title)
                                .content(R.string.edit_recipe_title_method_change_message)
                                .titleColor(getResources().getColor(R.color.black))
                                .contentColor(getResources().getColor(R.color.black))
                                .positiveText(R.string.edit_recipe_title_method_change_continue)
                                .negativeText(R.string.common_cancel)
                                .positiveColor(getResources().getColor(R.color.midBrownColor2))
                                .negativeColor(getResources().getColor(R.color.midBrownColor2))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        onMethodChange(data);
                                    }
                                }).autoDismiss(true)
                                .canceledOnTouchOutside(true)
                                .cancelable(true)
                                .show();
                    }
                } else if (requestCode == COFFEE_PICKER_ACTIVITY) {
                    // Each ingredient branch stores the returned model, then writes it into the
                    // recipe JSON and rebuilds its row.
                    coffee = data.getParcelableExtra(COFFEE_EXTRAS_KEY);
                    updateCoffeeItemData();
                } else if (requestCode == WATER_PICKER_ACTIVITY) {
                    water = data.getParcelableExtra(WATER_EXTRAS_KEY);
                    updateWaterItemData();
                } else if (requestCode == TEMPERATURE_PICKER_ACTIVITY) {
                    temperature = data.getParcelableExtra(TEMPERATURE_EXTRAS_KEY);
                    updateTemperatureData();
                } else if (requestCode == TIME_PICKER_ACTIVITY) {
                    updateTime(data.getParcelableExtra("TIME_POINT"));
                } else if (requestCode == PROCESS_PICKER_ACTIVITY) {
                    // The step editor returns a whole RecipeModel, which replaces the field; only
                    // the process row is rebuilt from it.
                    recipeModel = data.getParcelableExtra("RECIPE");
                    updateProcess();
                }
                // Rebuilds the host's options menu after any accepted change, so menu state can
                // follow canBeSaved.
                getActivity().invalidateOptionsMenu();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("RECIPE_MODEL", recipeModel);
    }

    /**
     * Sets the method id and variant, then resets the steps to the method's defaults and rebuilds
     * rows 0 and 5; the total time row is not recomputed here.
     */
    private void onMethodChange(Intent data) {
        final MethodModel methodModel = data.getParcelableExtra("METHOD_MODEL");
        final String methodVariant = data.getStringExtra(EditRecipeFragment.METHOD_VARIANT);

        recipeModel.setMetodId(methodModel.getId());
        recipeModel.setMetodVariant(methodVariant);

        final JSONArray steps = RecipeModel.createDefaultSteps(methodModel);
        recipeModel.setSteps(steps);

        updateMethodItemData();
        updateProcess();
    }

    /**
     * Called with a key from the grind-size map; it stores the value, writes it to the
     * "grind-size" JSON entry and rebuilds row 4.
     */
    void onGrindOptionSelected(int gridValue) {
        grind.setValue((float) gridValue);
        try {
            updateIngredientModel(grind, "grind-size");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final EditRecipeItemData item = createRangeOfGridItemData(grind);
        items.remove(4);
        items.add(4, item);
        adapter.notifyItemChanged(4);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * A recipe is savable only if every row has a non-empty value. Rows built without a value
     * include a missing method, no steps, a total time of 0, an empty name and a grind value
     * absent from the label map, so any of these blocks saving.
     */
    boolean canBeSaved() {
        for (EditRecipeItemData item : items) {
            if (item != null && (item.value == null || item.value.isEmpty())) {
                return false;
            }
        }
        return true;
    }

    RecipeModel getRecipeModel() {
        return recipeModel;
    }

    /**
     * The adapter keeps its own copies; it computes the ratio when row 2 is bound, so callers
     * notify row 2 after calling this.
     */
    private void updateAdapterRatioValues() {
        adapter.updateRationValue(water.getValue(), coffee.getValue());
    }

    private void loadMeasures() {
        coffeeMeasure = Settings.getCoffeeMeasure(getActivity());
        waterMeasure = Settings.getWatterMeasure(getActivity());
        temperatureMeasure = Settings.getTemperatureMeasure(getActivity());
        iceMeasure = Settings.getIceMeasure(getActivity());
    }

    /**
     * Each ingredient is sorted by its measure field, and the coffee, water, T and ice values are
     * converted to the user's units. Grind size keeps its raw value, and other measures are
     * ignored. If a measure appears twice, the later entry wins.
     */
    private void loadIngredient(RecipeModel model) throws JSONException {
        for (int i = 0; i < model.getIngridients().length(); i++) {
            final IngredientModel ingredient = new IngredientModel(model.getIngridients().getJSONObject(i));
            switch (ingredient.getMeasure()) {
                case "coffee":
                    coffee = ingredient;
                    ingredient.convertValue(coffeeMeasure);
                    break;
                case "water":
                    water = ingredient;
                    ingredient.convertValue(waterMeasure);
                    break;
                case "T":
                    temperature = ingredient;
                    ingredient.convertValue(temperatureMeasure);
                    break;
                case "ice":
                    ice = ingredient;
                    ingredient.convertValue(iceMeasure);
                    break;
                case "grind-size":
                    grind = ingredient;
                    break;
            }
        }
    }

    /**
     * Scans the recipe's ingredient JSON and overwrites "value" in every entry whose measure
     * matches. When the model has no unit, or its unit equals its origin unit, the value is stored
     * as is. Otherwise it is passed through Convertor.convert with the current unit and measure
     * name first.
     */
    private void updateIngredientModel(IngredientModel updatedIngredientModel, String measure) throws JSONException {
        for (int i = 0; i < recipeModel.getIngridients().length(); i++) {
            final JSONObject jsonObject = recipeModel.getIngridients().getJSONObject(i);
            final IngredientModel originIngredientModel = new IngredientModel(jsonObject);
            if (measure.equals(originIngredientModel.getMeasure())) {
                final float value;
                if(updatedIngredientModel.getUnit() == null) {
                    value = updatedIngredientModel.getValue();
                } else {
                    value = updatedIngredientModel.getUnit().equals(updatedIngredientModel.getOriginUnit()) ?
                            updatedIngredientModel.getValue() :
                            Convertor.convert(updatedIngredientModel.getUnit(), measure, updatedIngredientModel.getValue());
                }
                jsonObject.put("value", value);
            }
        }
    }

    /**
     * Insertion order fixes the row indices 0 to 7 that the update methods, the adapter's ratio
     * row (2) and its first/last connector rule rely on; reordering needs all of them changed
     * together.
     */
    private List<EditRecipeItemData> createItems(RecipeModel model) {
        methodItemData = createMethodItemData(model);
        items.add(methodItemData);
        items.add(createCoffeeItemData(coffee));
        items.add(createWaterItemData(water));
        items.add(createTemperatureItemData(temperature));
        items.add(createRangeOfGridItemData(grind));
        items.add(createProcessItemData(model));
        items.add(createTotalTimeItemData(model));
        items.add(createNameItemData(model));
        return items;
    }

    /**
     * With no method, the row has no value and an add icon. Otherwise the icon comes from the id,
     * and the first letter is capitalised, so "chemex" becomes "Chemex", with the variant postfix
     * appended when a variant is set.
     */
    private EditRecipeItemData createMethodItemData(RecipeModel model) {
        String method = model.getMethod();

        final String value;
        final int icon;
        if (method == null) {
            value = null;
            icon = R.drawable.icon_add_light_blue;
        } else {
            // getMethodIconBasedOnId throws IllegalStateException for any id outside its five
            // cases.
            icon = getMethodIconBasedOnId(method);
            method = method.substring(0, 1).toUpperCase() + method.substring(1);
            if (!TextUtils.isEmpty(model.getMethodVariant())) {
                value = method + model.getMethodVariantPostfix();
            } else {
                value = method;
            }
        }

        // Only the method row launches its picker without passing current data.
        final Runnable action = () -> startActivityForResult(new Intent(getContext(), MethodPickerActivity.class), METHOD_PICKER_ACTIVITY);
        return new EditRecipeItemData(R.string.edit_recipe_method, value, icon, action);
    }

    private EditRecipeItemData createCoffeeItemData(IngredientModel model) {
        final String value = model.getPrettyValue();
        // water.getValue() is read when the row is tapped, not when it is built, so the picker
        // gets the latest water amount.
        final Runnable action = () -> startActivityForResult(CoffeePickerActivity.createIntent(getContext(), model, water.getValue()), COFFEE_PICKER_ACTIVITY);
        return new EditRecipeItemData(R.string.edit_recipe_coffee, value, R.drawable.ic_recipe_coffee_beans_light_blue, action);
    }

    private EditRecipeItemData createWaterItemData(IngredientModel model) {
        final String value = model.getPrettyValue();
        // An absent ice ingredient is sent as 0; the coffee amount is read at tap time.
        final Runnable action = () -> startActivityForResult(WaterPickerActivity.createIntent(getContext(), model, false, ice == null ? 0 : ice.getValue(), coffee.getValue()), WATER_PICKER_ACTIVITY);
        return new EditRecipeItemData(R.string.edit_recipe_water, value, R.drawable.icon_water_light_blue, action);
    }

    private EditRecipeItemData createTemperatureItemData(IngredientModel model) {
        final String value = model.getPrettyValue();
        final Runnable action = () -> startActivityForResult(TemperaturePickerActivity.createIntent(getContext(), model), TEMPERATURE_PICKER_ACTIVITY);
        return new EditRecipeItemData(R.string.edit_recipe_temperature, value, R.drawable.icon_temperature_light_blue, action);
    }

    /**
     * The stored value is rounded to the nearest integer key for the label lookup: 2.6 looks up
     * key 3, and a key absent from the map gives a null label.
     */
    private EditRecipeItemData createRangeOfGridItemData(IngredientModel model) {
        final int value = Math.round(model.getValue());
        final HashMap<Integer, String> menu = Settings.JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE;
        final String label = menu.get(value);
        final Runnable action = () -> {
            // This local list shadows the fragment's items field; it holds the map's labels in the
            // map's iteration order, which is the order the dialog shows.
            final ArrayList<String> items = new ArrayList<>(menu.values());
            new MaterialDialog.Builder(getContext())
                    .title(R.string.edit_recipe_grid_dialog_title)
                    .items(items)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int i, CharSequence text) {
                            // The chosen label is mapped back to its key by scanning all entries;
                            // if labels repeat, the last matching key wins, and no match leaves 0.
                            final Set<Map.Entry<Integer, String>> entrySet = menu.entrySet();
                            final String selectedText = items.get(i);
                            int value = 0;
                            for (Map.Entry<Integer, String> item : entrySet) {
                                if (selectedText.equals(item.getValue())) {
                                    value = item.getKey();
                                }
                            }
                            onGrindOptionSelected(value);
                        }
                    })
                    .positiveColor(getResources().getColor(R.color.midBrownColor2))
                    .negativeColor(getResources().getColor(R.color.midBrownColor2))
                    .positiveText(R.string.common_cancel)
                    .autoDismiss(true)
                    .show();
        };
        return new EditRecipeItemData(R.string.edit_recipe_range_of_grin, label, R.drawable.icon_edit_range_of_grind_light_blue, action);
    }

    private EditRecipeItemData createProcessItemData(RecipeModel model) {
        final JSONArray steps = model.getSteps();

        // An empty or absent step array shows an add icon and no value, which also keeps
        // canBeSaved false.
        final int icon = steps != null && steps.length() != 0 ? R.drawable.icon_edit_process_light_blue : R.drawable.icon_add_light_blue;
        final String value = steps != null && steps.length() != 0 ?
                getResources().getQuantityString(R.plurals.edit_recipe_steps_count, steps.length(), steps.length()) :
                null;
        final Runnable action = () -> {
            // Steps depend on the method, so tapping before one is chosen points the user at the
            // method row instead of opening the step editor.
            if (model.getMethod() == null) {
                highlightMethodItem();
            } else {
                startActivityForResult(StepActivity.createIntent(getContext(), model), PROCESS_PICKER_ACTIVITY);
            }
        };
        return new EditRecipeItemData(R.string.edit_recipe_process, value, icon, action);
    }

    private EditRecipeItemData createTotalTimeItemData(RecipeModel model) {
        final Integer totalTimeInSeconds = model.getTime();
        final TimePoint timePoint = TimePickerActivity.convertSecondsToTimePoint(totalTimeInSeconds);

        final int icon;
        final String value;
        // A time of 0 leaves the value null, so the row shows an add icon and the recipe cannot be
        // saved.
        if (totalTimeInSeconds == 0) {
            value = null;
            icon = R.drawable.icon_add_light_blue;
        } else {
            icon = R.drawable.icon_time_light_blue;
            // Seconds are padded to two digits: a time point of minute 2 and second 5 displays as
            // "2:05".
            final String leadingZero = timePoint.getSecond() < 10 ? "0" : "";
            value = timePoint.getMinute() + ":" + leadingZero + timePoint.getSecond();
        }

        final Runnable action = () -> {
            // The recommendation is computed at tap time from the current steps.
            int recommendedSeconds = getEstimatedStepsDuration();
            startActivityForResult(TimePickerActivity.createIntent(getContext(), timePoint, new TimePoint(recommendedSeconds), true), TIME_PICKER_ACTIVITY);
        };
        return new EditRecipeItemData(R.string.edit_recipe_total_time, value, icon, action);
    }

    /**
     * Sums step durations, using StepHelper's template duration for any step whose duration is
     * missing or not positive: steps of 30 and 0 seconds, where the second template gives 45,
     * yield 75.
     */
    private int getEstimatedStepsDuration() {
        int totalTime = 0;
        try {
            JSONArray processSteps = recipeModel.getSteps();

            for (int i = 0; i < processSteps.length(); i++) {
                int duration;
                JSONObject jsonObject = processSteps.getJSONObject(i);

                if (jsonObject.has("duration")) {
                    duration = jsonObject.getInt("duration");
                } else {
                    duration = 0;
                }

                if (duration > 0) {
                    totalTime += duration;
                } else {
                    String templateId = jsonObject.getString("templateId");
                    duration = StepHelper.getStepDuration(templateId);
                    totalTime += duration;
                }
            }
        } catch (Exception e) {
        }
        return totalTime;
    }

    private EditRecipeItemData createNameItemData(RecipeModel model) {
        final String value = model.getName();
        // The add icon marks a missing or empty name, which also blocks saving.
        final int icon = value != null && !value.isEmpty() ? R.drawable.icon_edit_name_light_blue : R.drawable.icon_add_light_blue;
        final Runnable action = () -> showNameAlertDialog();
        return new EditRecipeItemData(R.string.edit_recipe_recipe_name, value, icon, action);
    }

    /**
     * Rows 1 and 2 are both notified after a coffee or water change, because the ratio shown on
     * row 2 uses both amounts.
     */
    private void updateMethodItemData() {
        methodItemData = createMethodItemData(recipeModel);
        items.remove(0);
        items.add(0, methodItemData);
        adapter.notifyItemChanged(0);
    }

    private void updateCoffeeItemData() throws JSONException {
        updateIngredientModel(coffee, "coffee");
        EditRecipeItemData item = createCoffeeItemData(coffee);
        items.remove(1);
        items.add(1, item);
        updateAdapterRatioValues();
        adapter.notifyItemChanged(1);
        adapter.notifyItemChanged(2);
    }

    private void updateWaterItemData() throws JSONException {
        updateIngredientModel(water, "water");
        EditRecipeItemData item = createWaterItemData(water);
        items.remove(2);
        items.add(2, item);
        updateAdapterRatioValues();
        adapter.notifyItemChanged(1);
        adapter.notifyItemChanged(2);
    }

    private void updateTemperatureData() throws JSONException {
        updateIngredientModel(temperature, "T");
        EditRecipeItemData item = createTemperatureItemData(temperature);
        items.remove(3);
        items.add(3, item);
        adapter.notifyItemChanged(3);
    }

    private void updateProcess() {
        EditRecipeItemData item = createProcessItemData(recipeModel);
        items.remove(5);
        items.add(5, item);
        adapter.notifyItemChanged(5);
    }

    /**
     * The chosen time is stored in the recipe before row 6 is rebuilt from it.
     */
    private void updateTime(TimePoint timePoint) {
        final int totalTimeInSeconds = timePoint.getTotalTimeInSeconds();
        recipeModel.setTotalTimeInSeconds(totalTimeInSeconds);
        final EditRecipeItemData item = createTotalTimeItemData(recipeModel);
        items.remove(6);
        items.add(6, item);
        adapter.notifyItemChanged(6);
    }

    private void updateName(String name) {
        recipeModel.setName(name);
        final EditRecipeItemData item = createNameItemData(recipeModel);
        items.remove(7);
        items.add(7, item);
        adapter.notifyItemChanged(7);
    }

    /**
     * The input is prefilled with the current name, and the true flag lets an empty name be
     * accepted, which then blocks saving.
     */
    private void showNameAlertDialog() {
        final String name = recipeModel.getName();
        new MaterialDialog.Builder(getContext())
                .title(R.string.edit_recipe_name_dialog_title)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .positiveText(R.string.common_save)
                .positiveColor(getResources().getColor(R.color.midBrownColor2))
                .negativeColor(getResources().getColor(R.color.midBrownColor2))
                .input(null, name, true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        final String inputText = input.toString();
                        updateName(inputText);
                        getActivity().invalidateOptionsMenu();
                    }
                })
                .show();
    }

    /**
     * Below Lollipop a toast asks for a method. Otherwise row 0 is flagged, rebound and scrolled
     * into view, and the adapter flashes it once.
     */
    private void highlightMethodItem() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(getContext(), R.string.edit_recipe_select_method, Toast.LENGTH_LONG).show();
        } else {
            methodItemData.isHighLighted = true;
            adapter.notifyItemChanged(0);
            layoutManager.scrollToPosition(0);
        }
    }

    private int getMethodIconBasedOnId(String methodId) {
        switch (methodId) {
            case "aeropress":
                return R.drawable.icon_categories_aeropress_light_blue;
            case "hariov60":
                return R.drawable.icon_categories_hariov60_light_blue;
            case "chemex":
                return R.drawable.icon_categories_chemex_light_blue;
            case "frenchpress":
                return R.drawable.icon_categories_frenchpress_light_blue;
            case "cupping":
                return R.drawable.icon_categories_cupping_light_blue;
        }
        throw new IllegalStateException("Unknown method id: " + methodId);
    }

    /**
     * One row: name is a string resource formatted with the 1-based row number, value is the shown
     * text, where null or empty means unset, and action runs on tap.
     */
    private static class EditRecipeItemData {

        private final Integer name;
        private final String value;
        private final int iconId;
        private final Runnable action;

        /**
         * Set by highlightMethodItem and cleared by the adapter on its next bind, so each request
         * flashes the row once.
         */
        private boolean isHighLighted = false;

        private EditRecipeItemData(final int name, final String value, final int iconId, final Runnable action) {
            this.name = name;
            this.value = value;
            this.iconId = iconId;
            this.action = action;
        }
    }

    private static class EditRecipeAdapter extends RecyclerView.Adapter<EditRecipeViewHolder> {

        private final List<EditRecipeItemData> items;
        private final LayoutInflater inflater;
        private final OnItemClickListener<Integer> listener;
        private final Context context;

        /**
         * Last amounts pushed by updateRationValue, used only for row 2's ratio.
         */
        private float water;
        private float coffee;

        private EditRecipeAdapter(final Context context, final List<EditRecipeItemData> items, final OnItemClickListener<Integer> listener) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
            this.listener = listener;
        }

        public void updateRationValue(float water, float coffee) {
            this.water = water;
            this.coffee = coffee;
        }

        @Override
        public int getItemViewType(int position) {
            // Even positions use the right-hand layout and odd positions the left-hand one, so
            // rows zigzag down the list.
            return position % 2;
        }

        @Override
        public EditRecipeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            int id = viewType == 0 ?
                    R.layout.edit_recipe_right_item :
                    R.layout.edit_recipe_left_item;
            final View view = inflater.inflate(id, viewGroup, false);

            return new EditRecipeViewHolder(view, listener);
        }

        @Override
        public void onBindViewHolder(EditRecipeViewHolder holder, final int position) {
            final EditRecipeItemData data = items.get(position);
            // The title gets the row number, so index 2 is formatted with 3.
            holder.name.setText(context.getString(data.name, position + 1));
            holder.value.setVisibility(TextUtils.isEmpty(data.value) ? View.GONE : View.VISIBLE);
            holder.value.setText(data.value);
            holder.icon.setImageResource(data.iconId);
            // The connecting dots are hidden on the first and last rows.
            holder.leftToRightView.setVisibility(position == 0 || position == items.size() - 1 ? View.GONE : View.VISIBLE);

            if (data.isHighLighted) {
                // The pressed state is toggled 200 ms later, presumably so the press effect runs
                // once the row is on screen.
                new Handler().postDelayed(() -> {
                    holder.itemView.setPressed(true);
                    holder.itemView.setPressed(false);
                }, 200);
                data.isHighLighted = false;
            }

            // Only the water row shows the ratio. Float division gives 250 / 15 ≈ 16.67, and a
            // coffee amount of 0 yields Infinity or NaN rather than an exception.
            if (position == 2) {
                holder.ratio.setVisibility(View.VISIBLE);
                final float ratio = water / coffee;
                holder.ratio.setText(context.getString(R.string.fragment_recipe_detail_ratio, ratio));
            } else {
                holder.ratio.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class EditRecipeViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView value;
        private final ImageView icon;
        private final TextView ratio;
        private final View leftToRightView;

        private EditRecipeViewHolder(View itemView, OnItemClickListener<Integer> listener) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            value = itemView.findViewById(R.id.left_value);
            icon = itemView.findViewById(R.id.icon);
            leftToRightView = itemView.findViewById(R.id.left_to_right_dots);
            // Clicks report the holder's current adapter position, which the fragment's listener
            // uses as an index into the shared row list.
            itemView.setOnClickListener(view -> listener.onItemClick(getAdapterPosition()));
            this.ratio = itemView.findViewById(R.id.ratio);
        }
    }
}
