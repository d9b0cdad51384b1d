/*
 * Edits one step of a recipe. It plays the step's looping video, edits its note, and shows rows
 * for water (an amount or a fraction), temperature, count and duration, chosen by
 * StepHelper.getStepParams for the recipe's method. Each value is read from the entry of the
 * recipe's steps JSONArray at stepPosition whose templateId equals the step's id. Values are then
 * kept in fields across recreation through the saved-state bundle and changed through picker
 * activities and list dialogs. save() writes the values back into that same entry and may swap its
 * templateId for a variant. onCreate must run before onCreateView and save(), because it sets
 * step, recipeModel and db.
 */
package guru.cup.coffee.recipes.edit.process.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.data.StepHelper;
import guru.cup.coffee.recipes.edit.temperaturepicker.TemperaturePickerActivity;
import guru.cup.coffee.recipes.edit.timepicker.TimePickerActivity;
import guru.cup.coffee.recipes.edit.timepicker.TimePoint;
import guru.cup.coffee.recipes.edit.waterpicker.WaterPickerActivity;
import guru.cup.db.DB;
import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.db.model.StepModel;
import guru.cup.helper.Convertor;
import guru.cup.helper.Formatter;
import guru.cup.helper.JsonUtils;
import guru.cup.settings.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepDetailFragment extends Fragment {

    /**
     * Request codes passed to startActivityForResult; they must stay distinct because
     * onActivityResult tells the pickers apart only by these values.
     */
    private static final int WATER_PICKER_ACTIVITY = 0;
    private static final int TEMPERATURE_PICKER_ACTIVITY = 1;
    private static final int TIME_PICKER_ACTIVITY = 2;

    /**
     * Keys for the edited values kept in the saved-state bundle between onSaveInstanceState and
     * onCreate.
     */
    private static final String TEMPERATURE_INGREDIENT_MODEL_BUNDLE_KEY = "TEMPERATURE_INGREDIENT_MODEL";
    private static final String WATER_INGREDIENT_MODEL_BUNDLE_KEY = "WATER_INGREDIENT_MODEL";
    private static final String FRACTION_BUNDLE_KEY = "FRACTION";
    private static final String DURATION_BUNDLE_KEY = "DURATION";
    private static final String COUNT_BUNDLE_KEY = "COUNT";
    private static final String WATER_AMOUNT_BUNDLE_KEY = "WATER_AMOUNT";

    /**
     * Argument keys written by createInstance and read back in onCreate.
     */
    private static final String STEP_EXTRA_KEY = "STEP";
    private static final String RECIPE_MODEL_EXTRA_KEY = "RECIPE_MODEL";
    private static final String STEP_POSITION = "STEP_POSITION";

    private LinearLayout rowContainer;
    private EditText noteEditText;
    private IngredientModel temperatureIngredient;
    private IngredientModel waterIngredient;
    /**
     * Water fraction held as a percent value from FractionData (100, 50, 33, 25, 20, or 200 for
     * remaining water). -1 means the water amount is used instead, and null means nothing has been
     * loaded yet.
     */
    Integer fractionValue;
    private Integer selectedWaterAmount;
    /**
     * Step duration in seconds; 0 means unset, and saveDuration then drops the key. It stays null
     * until onCreateView loads it, unless it is restored from saved state.
     */
    private Integer duration;
    /**
     * Number of repetitions, stored under the unit "x"; 0 or less hides the count row and removes
     * the parameter on save. It stays null until loadQuantity runs.
     */
    Integer countValue;
    private StepModel step;
    /**
     * Index of this step's entry in the recipe's steps array. Every loader and writer only matches
     * the entry at this index, and only when its templateId equals step.getId(). saveIfNotPresent
     * moves it to a newly appended entry.
     */
    private int stepPosition;

    private TextView count;
    private TextView amount;

    private View setDuration;
    private TextView durationValue;
    private Group durationGroup;

    private TextView temperature;
    private View setTemperature;
    private Group temperatureGroup;

    private Group countGroup;
    private RecipeModel recipeModel;
    /**
     * Water and temperature ingredients of the whole recipe, converted to the user's units. The
     * pickers open at these values when the step has no value of its own; they stay null if the
     * recipe has no such ingredient.
     */
    private IngredientModel defaultWaterIngredient;
    private IngredientModel defaultTemperatureIngredient;
    /**
     * Set only when a WATER row is inflated, so that shouldShowAlertDialog checks the water value
     * only for steps that show it.
     */
    private boolean validateWater;

    /**
     * Choices offered in the count dialog; a selected position indexes straight into a copy of
     * this list.
     */
    private static final List<Integer> COUNT_OPTIONS = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20);
    /**
     * Units treated as a water value by saveIngredientValue and removeIngredientValueIfNeeded when
     * override is true. The amounts and the fraction markers "%" and "/" share this one parameter
     * slot, so writing one replaces the other.
     */
    private static final String[] WATER_MEASURES = {"g", "oz", "ml", "%", "/"};

    /**
     * Opened in onCreate and closed in onDestroy. It is read by StepHelper lookups and by save()
     * when it builds a replacement StepModel, so save() must run before onDestroy.
     */
    SQLiteDatabase db;

    /**
     * Passes the step, recipe and index as arguments, which the framework keeps when it recreates
     * the fragment; onCreate reads them back.
     */
    public static StepDetailFragment createInstance(StepModel step, RecipeModel recipe, int position) {
        StepDetailFragment fragment = new StepDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(STEP_EXTRA_KEY, step);
        args.putParcelable(RECIPE_MODEL_EXTRA_KEY, recipe);
        args.putInt(STEP_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The DB helper is opened per fragment and closed in onDestroy.
        db = new DB(getContext()).getWritableDatabase();

        // On recreation the edited values come from the bundle, so the loaders in onCreateView,
        // which run only while their field is null, do not overwrite them with the recipe's stored
        // values.
        if (savedInstanceState != null) {
            temperatureIngredient = savedInstanceState.getParcelable(TEMPERATURE_INGREDIENT_MODEL_BUNDLE_KEY);
            waterIngredient = savedInstanceState.getParcelable(WATER_INGREDIENT_MODEL_BUNDLE_KEY);
            duration = savedInstanceState.getInt(DURATION_BUNDLE_KEY);
            // Missing count or fraction keys restore as -1, not null. The count row is then hidden
            // (countValue > 0 fails), and the water row is in amount mode without rereading the
            // recipe.
            countValue = savedInstanceState.getInt(COUNT_BUNDLE_KEY, -1);
            selectedWaterAmount = savedInstanceState.getInt(WATER_AMOUNT_BUNDLE_KEY);
            fractionValue = savedInstanceState.getInt(FRACTION_BUNDLE_KEY, -1);
        }

        // The arguments are read on every creation, so step and recipeModel are set before
        // onCreateView dereferences them.
        if (getArguments() != null) {
            step = getArguments().getParcelable(STEP_EXTRA_KEY);
            stepPosition = getArguments().getInt(STEP_POSITION);
            recipeModel = getArguments().getParcelable(RECIPE_MODEL_EXTRA_KEY);
        }
    }

    /**
     * save() writes its changes into the JSONArray returned by this model's getSteps().
     */
    public RecipeModel getRecipeModel() {
        return recipeModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_detail, container, false);

        MyVideoView videoView = (MyVideoView) view.findViewById(R.id.video);
        // The video path comes from Settings for the step's video name, and playback loops.
        videoView.setSource(Uri.parse(Settings.getVideoPath(getContext(), step.getVideo())));
        videoView.setLooping(true);

        rowContainer = (LinearLayout) view.findViewById(R.id.row_container);
        noteEditText = (EditText) view.findViewById(R.id.note);
        // On recreation the EditText restores its own text, so the stored note is loaded only on
        // first creation; a missing note leaves null, which shows an empty field.
        if (savedInstanceState == null) {
            String note = loadNote();
            noteEditText.setText(note);
        }

        // Must run before the rows are inflated, because their picker click handlers fall back to
        // these defaults.
        loadDefaultIngredientModel();
        step.getParameterTypes();
        // Rows are inflated in the order StepHelper returns the parameter types. Each row loads
        // its value before binding.
        List<StepModel.ParameterType> models = StepHelper.getStepParams(db, recipeModel.getMethod(), step);
        inflateRows(models);
        // Null only when there is no restored value; loadDuration returns 0 when the step has no
        // duration.
        if (duration == null) {
            duration = loadDuration();
        }
        // Inflated after the parameter rows, so the duration row is always appended last in
        // rowContainer.
        inflateDurationView();
        bindDurationView();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate.
        db.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(TEMPERATURE_INGREDIENT_MODEL_BUNDLE_KEY, temperatureIngredient);
        outState.putParcelable(WATER_INGREDIENT_MODEL_BUNDLE_KEY, waterIngredient);
        // duration is unboxed here; it is set in onCreateView, before any state is saved once the
        // view exists.
        outState.putInt(DURATION_BUNDLE_KEY, duration);
        // Count and fraction are written only when set. When they are missing, onCreate restores
        // them as -1.
        if (countValue != null) {
            outState.putInt(COUNT_BUNDLE_KEY, countValue);
        }
        if (fractionValue != null) {
            outState.putInt(FRACTION_BUNDLE_KEY, fractionValue);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves every value unchanged. On success the result extra replaces
        // the field and its row is rebound.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TEMPERATURE_PICKER_ACTIVITY) {
                temperatureIngredient = data.getParcelableExtra("TEMPERATURE");
                bindTemperatureView();
            } else if (requestCode == TIME_PICKER_ACTIVITY) {
                TimePoint timePoint = data.getParcelableExtra("TIME_POINT");
                duration = timePoint.getTotalTimeInSeconds();
                bindDurationView();
            } else if (requestCode == WATER_PICKER_ACTIVITY) {
                waterIngredient = data.getParcelableExtra("WATER");
                // A picked amount switches water back to amount mode, so save() writes the amount
                // and bindWaterView shows it instead of a fraction label.
                fractionValue = -1;
                bindWaterView();
            }
            // Called after every change so the host activity recreates its options menu from the
            // new values.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * One choice in the water-fraction dialog. It pairs a label with a percent value (what
     * fractionValue holds) and a denominator (what is saved under unit "/"). toString returns the
     * label, which is what the dialog lists.
     */
    public static class FractionData implements Serializable {

        private String text;
        int percentValue;
        /**
         * Denominator of the fraction: 2 for one half, 3 for one third; 1 and 200 mark all water
         * and remaining water.
         */
        private int fractiomValue;

        private FractionData(String text, int percentageValue, int fractionValue) {
            this.text = text;

            this.percentValue = percentageValue;
            this.fractiomValue = fractionValue;
        }

        public String toString() {
            return text;
        }

        public String getText() {
            return text;
        }

        /**
         * Scans a freshly built table for the percent, e.g. 25 gives the "1/4" entry with
         * denominator 4.
         */
        public static FractionData getForPercentValue(int percentValue,
                                                      Context context,
                                                      boolean hasRemainingWater) {

            ArrayList<FractionData> list = createFractionDataList(context, hasRemainingWater);
            for (FractionData fd : list) {
                if (fd.percentValue == percentValue) {
                    return fd;
                }
            }
            // Reached for a value not in the table, including 200 when hasRemainingWater is false,
            // or the -1 "amount mode" marker.
            throw new IllegalStateException("Unknown fraction value" + percentValue);
        }

        public static FractionData getForFractionValue(int fractionValue,
                                                       Context context,
                                                       boolean hasRemainingWater) {

            ArrayList<FractionData> list = createFractionDataList(context, hasRemainingWater);
            for (FractionData fd : list) {
                if (fd.fractiomValue == fractionValue) {
                    return fd;
                }
            }
            throw new IllegalStateException("Unknown fraction value" + fractionValue);
        }

        /**
         * Converts in both directions through the same table, e.g. percent 33 ↔ denominator 3, and
         * 100 ↔ 1.
         */
        public static int getFractionValueForPercentage(Context context, int percentValue, boolean hasRemainingWater) {
            return getForPercentValue(percentValue, context, hasRemainingWater).fractiomValue;
        }

        public static int getPercentValueForFraction(Context context, int fractionValue, boolean hasRemainingWater) {
            return getForFractionValue(fractionValue, context, hasRemainingWater).percentValue;
        }

        /**
         * Builds the table anew on each call because the labels come from string resources of the
         * given Context. The remaining-water entry is added last, and only when hasRemainingWater
         * is true.
         */
        private static ArrayList<FractionData> createFractionDataList(Context context, boolean hasRemainingWater) {
            ArrayList<FractionData> fractionData = new ArrayList<>();
            fractionData.add(new FractionData(context.getString(R.string.detail_step_all_water), 100, 1));
            fractionData.add(new FractionData(context.getString(R.string.detail_step_fraction, 2), 50, 2));
            fractionData.add(new FractionData(context.getString(R.string.detail_step_fraction, 3), 33, 3));
            fractionData.add(new FractionData(context.getString(R.string.detail_step_fraction, 4), 25, 4));
            fractionData.add(new FractionData(context.getString(R.string.detail_step_fraction, 5), 20, 5));
            if (hasRemainingWater) {
                // 200 marks the "remaining water" option, both as percent and as fraction
                fractionData.add(new FractionData(context.getString(R.string.detail_step_fraction_remaining_water), 200, 200));
            }
            return fractionData;
        }
    }

    /**
     * Returns true when a value the step needs is missing: the water value (only for steps with a
     * water row) or, for steps whose duration is mandatory, the duration.
     */
    boolean shouldShowAlertDialog() {

        boolean valueMissing = false;
        if (validateWater) {

            // With no fraction loaded, only the amount counts. For example, an amount of 0 is
            // missing and 150 g is present.
            if (fractionValue == null) {
                valueMissing = waterIngredient.getValue() == 0;
            } else {
                // A chosen fraction (any value other than -1) satisfies the water check even
                // though the amount is 0; in amount mode an amount of 0 is missing.
                if (fractionValue == -1 && waterIngredient.getValue() == 0) {
                    valueMissing = true;
                }
            }
        }

        // Duration is checked only if water passed, so either missing value alone makes the result
        // true.
        if (!valueMissing && StepHelper.isStepDurationMandatory(step.getId())) {
            valueMissing = duration > 0 ? false : true;
        }

        return valueMissing;
    }

    void save() {
        // Runs first so an entry exists at stepPosition with this templateId. Every writer below
        // finds its target through shouldUpdateOrCreateStep and would not find an entry without
        // it.
        saveIfNotPresent();
        if (duration > 0) {
            saveDuration(duration);
        } else {
            saveDuration(duration);
        }

        // Writes the fraction. The "x" removal in the else branch runs again after the count is
        // handled.
        if (fractionValue != null && fractionValue != -1) {
            // Remaining water is saved as no parameters at all. Temperature and count are written
            // after this point, so they survive the wipe.
            if (fractionValue == 200) {
                removeAllParams();
            } else if (fractionValue == 100) {
                // "All water" is stored as percent: {"unit":"%","value":100}, replacing any
                // water-measure entry.
                saveIngredientValue("%", fractionValue, true);
            } else {
                // Other fractions are stored as a denominator: percent 33 is looked up as 3 and
                // saved as {"unit":"/","value":3}.
                float value = FractionData.getFractionValueForPercentage(getContext(), fractionValue,
                        StepHelper.isStepWithOptionRemainingWater(recipeModel.getMethod(), step.getId()));
                saveIngredientValue("/", value, true);
            }
        } else {
            removeIngredientValueIfNeeded("x", false);
        }

        // The amount also uses the water slot (override true), so it replaces a fraction written
        // just above. The fraction dialog sets the amount to 0 to keep its choice.
        if (waterIngredient != null && waterIngredient.getValue() > 0) {
            saveIngredientValue(Settings.getWatterMeasure(getContext()), waterIngredient.getValue(), true);
        }

        // Count and temperature replace only an entry with their own unit; a cleared value (0 or
        // less, or null) removes that entry.
        if (countValue != null && countValue > 0) {
            saveIngredientValue("x", countValue, false);
        } else {
            removeIngredientValueIfNeeded("x", false);
        }

        if (temperatureIngredient != null && temperatureIngredient.getValue() > 0) {
            saveIngredientValue(Settings.getTemperatureMeasure(getContext()),
                    temperatureIngredient.getValue(), false);
        } else {
            removeIngredientValueIfNeeded(Settings.getTemperatureMeasure(getContext()), false);
        }

        // An empty note removes the "note" key inside saveNote.
        saveNote(noteEditText.getText().toString());

        // Some step templates come in variants, with or without a count or a temperature.
        // StepHelper picks the variant id from the values just saved; an empty id means the
        // current template already fits.
        if (StepHelper.isWiggleStep(recipeModel.getMethod(), step.getId())) {

            boolean shouldCountWiggles = countValue != null && countValue > 0;
            String newStepId = StepHelper.getWiggleStepIdToChange(recipeModel.getMethod(), step.getId(), shouldCountWiggles);

            if (!TextUtils.isEmpty(newStepId)) {

                try {
                    JSONArray steps = recipeModel.getSteps();
                    // The entry is located with the old step id, so the templateId must be
                    // rewritten before step is replaced below.
                    JSONObject stepObject = steps.getJSONObject(shouldUpdateOrCreateStep(steps).second);
                    stepObject.put("templateId", newStepId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Replacing step keeps step.getId() equal to the stored templateId, so later
                // lookups in this save and in getStep() find the entry.
                step = new StepModel(db, newStepId);
            }
        } else if (StepHelper.isStirStep(recipeModel.getMethod(), step.getId())) {

            boolean shouldCountStirs = countValue != null && countValue > 0;
            String newStepId = StepHelper.getAddCountStepIdToChange(recipeModel.getMethod(), step.getId(), shouldCountStirs);

            if (!TextUtils.isEmpty(newStepId)) {

                try {
                    JSONArray steps = recipeModel.getSteps();
                    JSONObject stepObject = steps.getJSONObject(shouldUpdateOrCreateStep(steps).second);
                    stepObject.put("templateId", newStepId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                step = new StepModel(db, newStepId);
            }
        } else if (StepHelper.isAddWaterStep(recipeModel.getMethod(), step.getId())) {

            boolean withTemperature = temperatureIngredient != null && temperatureIngredient.getValue() > 0;
            String newStepId = StepHelper.getAddWaterAndCoffeeStepIdToChange(recipeModel.getMethod(), step.getId(), withTemperature);

            if (!TextUtils.isEmpty(newStepId)) {

                try {
                    JSONArray steps = recipeModel.getSteps();
                    JSONObject stepObject = steps.getJSONObject(shouldUpdateOrCreateStep(steps).second);
                    stepObject.put("templateId", newStepId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                step = new StepModel(db, newStepId);
            }
        }


        // Checked with the step as it may have been swapped above, so the remaining-water variant
        // is chosen for the current template.
        if (StepHelper.isStepWithOptionRemainingWater(recipeModel.getMethod(), step.getId())) {

            // Only the 200 marker selects the remaining-water variant; a null, -1 or any other
            // fraction selects the regular one.
            boolean useRemainingWater = fractionValue != null && fractionValue == 200;
            String newStepId = StepHelper.getRemainingWaterStepToChange(recipeModel.getMethod(), step.getId(), useRemainingWater);

            if (!TextUtils.isEmpty(newStepId)) {
                try {
                    JSONArray steps = recipeModel.getSteps();
                    JSONObject stepObject = steps.getJSONObject(shouldUpdateOrCreateStep(steps).second);
                    stepObject.put("templateId", newStepId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                step = new StepModel(db, newStepId);
            }
        }
    }

    /**
     * Returns the step as last swapped by save(), which may differ from the one passed to
     * createInstance.
     */
    public StepModel getStep() {
        return step;
    }

    /**
     * When the entry at stepPosition does not carry this templateId, for instance for a new step,
     * appends {"templateId": id} and points stepPosition at it.
     */
    private void saveIfNotPresent() {
        JSONArray steps = recipeModel.getSteps();
        try {
            Pair<Boolean, Integer> res = shouldUpdateOrCreateStep(steps);
            if (!res.first) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("templateId", step.getId());
                // Putting at index length() appends to the JSONArray.
                steps.put(steps.length(), jsonObject);
                // For example, with 3 existing steps the new entry lands at index 3 and
                // stepPosition becomes 3.
                stepPosition = steps.length() - 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A positive duration is stored in seconds; 0 removes any stored "duration".
     */
    private void saveDuration(int duration) {
        JSONArray steps = recipeModel.getSteps();
        try {
            Pair<Boolean, Integer> res = shouldUpdateOrCreateStep(steps);
            JSONObject stepObject = steps.getJSONObject(res.second);
            if (duration > 0) {
                stepObject.put("duration", duration);
            } else if (stepObject.has("duration")) {
                stepObject.remove("duration");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The note is stored as a language map holding only "en"; loadNote also reads a "*" key when
     * "en" is absent.
     */
    private void saveNote(String note) {
        JSONArray steps = recipeModel.getSteps();
        try {
            Pair<Boolean, Integer> res = shouldUpdateOrCreateStep(steps);
            JSONObject stepObject = steps.getJSONObject(res.second);
            if (!TextUtils.isEmpty(note)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("en", note);
                stepObject.put("note", jsonObject);
            } else if (stepObject.has("note")) {
                stepObject.remove("note");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes {"unit","value"} into the step's parameters. With override, it replaces the first
     * entry whose unit is any of WATER_MEASURES; without it, only the first entry with the same
     * unit. If nothing matches, it appends.
     */
    private void saveIngredientValue(String unit, float value, boolean override) {
        JSONArray steps = recipeModel.getSteps();
        try {
            Pair<Boolean, Integer> res = shouldUpdateOrCreateStep(steps);
            JSONObject newPameters = new JSONObject();
            newPameters.put("unit", unit);
            newPameters.put("value", value);

            JSONObject stepObject = steps.getJSONObject(res.second);
            if (stepObject.has("parameters")) {
                JSONArray parameters = stepObject.getJSONArray("parameters");

                // The default index is one past the end, so an unmatched unit is appended. For
                // example, "x" with 3 in [g, C] is added at index 2.
                int indexToInsert = parameters.length();
                for (int i = 0; i < parameters.length(); i++) {
                    JSONObject parameter = parameters.getJSONObject(i);
                    String parameterUnit = parameter.getString("unit");
                    boolean found;
                    // Only the first match is replaced; with duplicates, later matches stay.
                    if (override) {
                        found = Arrays.asList(WATER_MEASURES).contains(parameterUnit);
                    } else {
                        found = unit.equals(parameterUnit);
                    }
                    if (found) {
                        indexToInsert = i;
                        break;
                    }
                }

                // JSONArray.put(index, value) overwrites an existing index or appends at length().
                parameters.put(indexToInsert, newPameters);
            } else {
                JSONArray parameters = new JSONArray();
                parameters.put(0, newPameters);
                stepObject.put("parameters", parameters);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first parameter matched the same way as in saveIngredientValue. When that leaves
     * none, the "parameters" key is dropped, so a step with no values stores no empty array.
     */
    private void removeIngredientValueIfNeeded(String unit, boolean override) {
        JSONArray steps = recipeModel.getSteps();
        try {
            Pair<Boolean, Integer> res = shouldUpdateOrCreateStep(steps);

            JSONObject stepObject = steps.getJSONObject(res.second);
            if (stepObject.has("parameters")) {
                JSONArray parameters = stepObject.getJSONArray("parameters");

                int indexToRemove = -1;
                for (int i = 0; i < parameters.length(); i++) {
                    JSONObject parameter = parameters.getJSONObject(i);
                    String parameterUnit = parameter.getString("unit");
                    boolean found;
                    if (override) {
                        found = Arrays.asList(WATER_MEASURES).contains(parameterUnit);
                    } else {
                        found = unit.equals(parameterUnit);
                    }
                    if (found) {
                        indexToRemove = i;
                        break;
                    }
                }
                if (indexToRemove != -1) {
                    // The array returned by JsonUtils.remove is put back under "parameters"
                    // instead of editing the old array.
                    JSONArray remainingParameters = JsonUtils.remove(indexToRemove, parameters);
                    if (remainingParameters.length() <= 0) {
                        stepObject.remove("parameters");
                    } else {
                        stepObject.put("parameters", remainingParameters);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for remaining water, where the template id alone carries the meaning; loadWaterFraction
     * returns 200 for such a step.
     */
    private void removeAllParams() {
        JSONArray steps = recipeModel.getSteps();
        try {
            Pair<Boolean, Integer> res = shouldUpdateOrCreateStep(steps);

            JSONObject stepObject = steps.getJSONObject(res.second);
            if (stepObject.has("parameters")) {
                stepObject.remove("parameters");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns (true, stepPosition) when the entry at stepPosition has this step's templateId, else
     * (false, null). Callers other than saveIfNotPresent use second directly, so they rely on
     * saveIfNotPresent having run.
     */
    private Pair<Boolean, Integer> shouldUpdateOrCreateStep(JSONArray steps) throws JSONException {

        for (int i = 0; i < steps.length(); i++) {
            // Only index stepPosition can match, so an identical template elsewhere in the recipe
            // is never picked. An entry without "templateId" throws JSONException to the caller.
            if (i == stepPosition && steps.getJSONObject(i).getString("templateId").equals(step.getId())) {
                return Pair.create(true, i);
            }
        }

        // A stepPosition beyond the array, e.g. 5 in a 3-entry array, also ends here.
        return Pair.create(false, null);
    }

    private void inflateRows(List<StepModel.ParameterType> keys) {
        for (StepModel.ParameterType key : keys) {
            inflateRow(key);
        }
    }

    /**
     * Each case sets or loads its value before inflating, because the bind methods read those
     * fields. A parameter type not listed here throws.
     */
    private void inflateRow(StepModel.ParameterType key) {
        switch (key) {
            case WATER:
                // Marks water as required for shouldShowAlertDialog.
                validateWater = true;
                createWaterIngredient();
                inflateWaterView();
                bindWaterView();
                break;
            case TEMPERATURE:
                createTemperatureIngredient();
                inflateTemperatureView();
                bindTemperatureView();
                break;
            case QUANTITY:
                loadQuantity();
                inflateQuantityView();
                bindCountView();
                break;
            default:
                throw new IllegalStateException("Unknown parameter type: " + key);
        }
    }

    /**
     * The fraction is loaded before the amount so bindWaterView can choose between a fraction
     * label and an amount. Both loads are skipped for values restored from saved state.
     */
    private void createWaterIngredient() {
        if (fractionValue == null) {
            fractionValue = loadWaterFraction();
        }
        if (waterIngredient == null) {
            // The amount is read in the user's water unit; a stored value in another water unit is
            // converted by loadIngredientValue.
            String measure = Settings.getWatterMeasure(getContext());
            waterIngredient = new IngredientModel();
            float value = loadIngredientValue(measure);
            waterIngredient.setValue(value);
            waterIngredient.setUnit(measure);
        }
    }

    /**
     * Scans the recipe's ingredients for a measure of "water" or "T", converting each to the
     * current unit. A later match replaces an earlier one, and unparsable entries are skipped.
     */
    private void loadDefaultIngredientModel() {
        String temperatureMeasure = Settings.getTemperatureMeasure(getContext());
        String waterMeasure = Settings.getWatterMeasure(getContext());
        JSONArray ingridients = recipeModel.getIngridients();
        for (int i = 0; i < ingridients.length(); i++) {
            try {
                IngredientModel ingredientModel = new IngredientModel(recipeModel.getIngridients().getJSONObject(i));
                // Ingredients with any other measure are ignored.
                switch (ingredientModel.getMeasure()) {
                    case "water":
                        defaultWaterIngredient = ingredientModel;
                        ingredientModel.convertValue(waterMeasure);
                        break;
                    case "T":
                        defaultTemperatureIngredient = ingredientModel;
                        ingredientModel.convertValue(temperatureMeasure);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the temperature in the user's unit, or 0 when the step has none; skipped when restored
     * from saved state.
     */
    private void createTemperatureIngredient() {
        if (temperatureIngredient == null) {
            String measure = Settings.getTemperatureMeasure(getContext());
            temperatureIngredient = new IngredientModel();
            float value = loadIngredientValue(measure);
            temperatureIngredient.setValue(value);
            temperatureIngredient.setUnit(measure);
        }
    }

    /**
     * The count is stored as a float under "x" and truncated to int here; an absent count gives 0.
     */
    private void loadQuantity() {
        if (countValue == null) {
            countValue = (int) loadIngredientValue("x");
        }
    }

    /**
     * Returns the step's fraction as a percent, taken from the first "%" or "/" parameter of the
     * entry at stepPosition. It returns 200 for a remaining-water template without one, and null
     * otherwise.
     */
    private Integer loadWaterFraction() {
        JSONArray steps = recipeModel.getSteps();
        for (int i = 0; i < steps.length(); i++) {
            try {
                JSONObject stepObject = steps.getJSONObject(i);
                String id = stepObject.getString("templateId");
                if (stepPosition == i && id.equals(step.getId())) {
                    if (stepObject.has("parameters")) {
                        JSONArray parameters = stepObject.getJSONArray("parameters");
                        for (int j = 0; j < parameters.length(); j++) {
                            JSONObject parameter = parameters.getJSONObject(j);
                            String unit = parameter.getString("unit");
                            // A "%" entry already holds the percent, e.g. 100 for all water.
                            if (unit.equals("%")) {
                                return parameter.getInt("value");
                            } else if (unit.equals("/")) {
                                // A "/" entry holds a denominator, turned into a percent: 4
                                // becomes 25. A denominator missing from the table throws
                                // IllegalStateException.
                                int value = parameter.getInt("value");
                                return FractionData.getPercentValueForFraction(getContext(), value,
                                        StepHelper.isStepWithOptionRemainingWater(recipeModel.getMethod(), step.getId()));
                            }
                        }
                    }

                    // Remaining water saves no parameters, so it is recognised by the template id
                    // instead.
                    if (StepHelper.isRemainingWaterStep(recipeModel.getMethod(), step.getId())) {
                        return 200;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // null leaves the water row in amount mode and lets save() skip the fraction branch.
        return null;
    }


    /**
     * Returns the value of the first parameter at this step's entry whose unit is of the same kind
     * as unit, converted to unit; otherwise it returns 0. The fraction markers "%" and "/" are
     * their own kinds, so they never match a water amount.
     */
    private float loadIngredientValue(String unit) {
        JSONArray steps = recipeModel.getSteps();
        for (int i = 0; i < steps.length(); i++) {
            try {
                JSONObject stepObject = steps.getJSONObject(i);
                String id = stepObject.getString("templateId");
                if (stepPosition == i && id.equals(step.getId())) {
                    // An entry without "parameters" throws here; the exception is caught and the
                    // result is 0.
                    JSONArray parameters = stepObject.getJSONArray("parameters");
                    for (int j = 0; j < parameters.length(); j++) {
                        JSONObject parameter = parameters.getJSONObject(j);
                        String parameterUnit = parameter.getString("unit");
                        if (kindOf(parameterUnit).equals(kindOf(unit))) {
                            // A value stored in the other unit of the same kind (ml for oz, C for
                            // F) is converted and kept in the current unit, as the recipe screen
                            // does, so save() replaces it.
                            float value = Convertor.convert(parameterUnit, unit, (float) parameter.getDouble("value"));
                            parameter.put("unit", unit).put("value", value);
                            return value;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached when the step entry or a matching parameter is absent.
        return 0;
    }

    /**
     * Water amounts ("g", "ml", "oz") and temperatures ("C", "F") are one kind each; any other
     * unit is its own.
     */
    private static String kindOf(String unit) {
        return Arrays.asList("g", "ml", "oz").contains(unit) ? "water" : Arrays.asList("C", "F").contains(unit) ? "T" : unit;
    }

    private int loadDuration() {
        JSONArray steps = recipeModel.getSteps();
        int duration = 0;
        // Like the other loaders, this matches the entry at stepPosition with this templateId.
        // An entry without "duration" throws, which is caught, leaving 0.
        for (int i = 0; i < steps.length(); i++) {
            try {
                JSONObject stepObject = steps.getJSONObject(i);
                String id = stepObject.getString("templateId");
                if (stepPosition == i && id.equals(step.getId())) {
                    duration = stepObject.getInt("duration");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return duration;
    }

    /**
     * Returns the note from the entry at stepPosition, or null when there is none. A missing
     * "note" throws, is caught, and leaves null.
     */
    private String loadNote() {
        JSONArray steps = recipeModel.getSteps();
        String note = null;
        for (int i = 0; i < steps.length(); i++) {
            try {
                JSONObject stepObject = steps.getJSONObject(i);
                String id = stepObject.getString("templateId");
                if (stepPosition == i && id.equals(step.getId())) {
                    // The "en" text takes precedence over "*" when both are present.
                    JSONObject noteObject = stepObject.getJSONObject("note");
                    if (noteObject.has("en")) {
                        note = noteObject.getString("en");
                    } else if (noteObject.has("*")) {
                        note = noteObject.getString("*");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return note;
    }

    private void inflateWaterView() {
        // Inflating with a root attaches the row and returns rowContainer itself. findViewById
        // therefore searches every row added so far, and each row type's ids must differ.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.step_detail_water_item, rowContainer);

        View setAmount = view.findViewById(R.id.set_amount);
        View setFraction = view.findViewById(R.id.set_fraction);
        amount = (TextView) view.findViewById(R.id.amount);
        setAmount.setOnClickListener(v -> {
            // The picker opens at the step's amount, or at the recipe's water ingredient when the
            // amount is 0.
            IngredientModel model = waterIngredient.getValue() > 0 ? waterIngredient : defaultWaterIngredient;
            Intent intent = WaterPickerActivity.createIntent(getContext(), model, true, 0, 0);
            startActivityForResult(intent, WATER_PICKER_ACTIVITY);
        });
        setFraction.setOnClickListener(v -> {
            ArrayList<FractionData> list = FractionData.createFractionDataList(getContext(),
                    StepHelper.isStepWithOptionRemainingWater(recipeModel.getMethod(), step.getId()));
            new MaterialDialog.Builder(getContext())
                    .title(R.string.detail_step_select_fraction)
                    .items(list)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position,
                                                CharSequence text) {
                            FractionData data = list.get(position);
                            // Stores the chosen percent, e.g. 50 for one half, or 200 for
                            // remaining water.
                            fractionValue = data.percentValue;
                            // Zeroing the amount keeps save() from overwriting the fraction in the
                            // shared water slot.
                            waterIngredient.setValue(0f);
                            bindWaterView();

                            getActivity().invalidateOptionsMenu();
                        }
                    })
                    .positiveColor(getResources().getColor(R.color.midBrownColor2))
                    .negativeColor(getResources().getColor(R.color.midBrownColor2))
                    .positiveText(R.string.common_cancel)
                    .autoDismiss(true)
                    .show();
        });
    }

    /**
     * Sets up the temperature row. Its picker listener and visibility are set in
     * bindTemperatureView, which runs again after each change.
     */
    private void inflateTemperatureView() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.step_detail_temperature_item, rowContainer);

        View remove = view.findViewById(R.id.temperature_remove);
        temperature = (TextView) view.findViewById(R.id.temperature);
        setTemperature = view.findViewById(R.id.set_temperature);
        temperatureGroup = (Group) view.findViewById(R.id.temperature_group);

        // A temperature of 0 hides the row, makes save() remove the temperature parameter, and
        // selects the add-water variant without temperature.
        remove.setOnClickListener(v -> {
            temperatureIngredient.setValue(0f);
            bindTemperatureView();

            getActivity().invalidateOptionsMenu();
        });
    }

    /**
     * Count choices are 1–20. Picking one shows the row; the remove button sets 0, which hides it.
     */
    private void inflateQuantityView() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.step_detail_count_item, rowContainer);

        View remove = view.findViewById(R.id.count_remove);
        count = (TextView) view.findViewById(R.id.count);
        View setCount = view.findViewById(R.id.set_count);

        countGroup = (Group) view.findViewById(R.id.count_group);

        setCount.setOnClickListener(v -> {

            // The copy gives the callback a list that the selected position indexes directly:
            // position 0 → 1.
            final ArrayList<Integer> list = new ArrayList<>(COUNT_OPTIONS);
            new MaterialDialog.Builder(getContext())
                    .title(R.string.detail_step_select_fraction)
                    .items(list)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position,
                                                CharSequence text) {
                            countValue = list.get(position);
                            bindCountView();

                            getActivity().invalidateOptionsMenu();
                        }
                    })
                    .positiveColor(getResources().getColor(R.color.midBrownColor2))
                    .negativeColor(getResources().getColor(R.color.midBrownColor2))
                    .positiveText(R.string.common_cancel)
                    .autoDismiss(true)
                    .show();
        });

        // A count of 0 makes save() remove "x" and choose the wiggle or stir variant without
        // counting.
        remove.setOnClickListener(v -> {
            countValue = 0;
            bindCountView();

            getActivity().invalidateOptionsMenu();
        });
    }

    /**
     * Sets up the duration row. The remove button and the optional hint are hidden for mandatory
     * durations, so the user cannot clear a required value.
     */
    private void inflateDurationView() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.step_detail_duration_item, rowContainer);

        View removeView = view.findViewById(R.id.duration_remove);
        View optionalHint = view.findViewById(R.id.duration_optional);
        durationValue = (TextView) view.findViewById(R.id.duration);
        setDuration = view.findViewById(R.id.set_duration);

        durationGroup = (Group) view.findViewById(R.id.duration_group);

        if (StepHelper.isStepDurationMandatory(step.getId())) {
            removeView.setVisibility(View.GONE);
            optionalHint.setVisibility(View.GONE);

        } else {
            removeView.setVisibility(View.VISIBLE);
            optionalHint.setVisibility(View.VISIBLE);
        }

        // Setting 0 hides the row and makes saveDuration drop the stored duration.
        removeView.setOnClickListener(v -> {
            duration = 0;
            bindDurationView();

            getActivity().invalidateOptionsMenu();
        });
    }

    /**
     * Requires waterIngredient to be set, which createWaterIngredient does before the first bind.
     */
    final void bindWaterView() {
        // In amount mode the label changes only for a positive amount; with 0 it keeps its current
        // text.
        if (fractionValue == null || fractionValue == -1) {

            if (waterIngredient.getValue() > 0) {
                String formattedValue = waterIngredient.getPrettyValue();
                amount.setText(formattedValue);
            }
        } else {
            // In fraction mode the label comes from the table, e.g. 25 shows the quarter label; a
            // percent not in the table throws.
            FractionData fd = FractionData.getForPercentValue(fractionValue, getContext(),
                    StepHelper.isStepWithOptionRemainingWater(recipeModel.getMethod(), step.getId()));
            amount.setText(fd.text);
        }
    }

    private void bindTemperatureView() {
        // The listener is set again on each bind. The picker opens at the current value when it is
        // positive, else at the recipe default.
        setTemperature.setOnClickListener(v -> {
            IngredientModel model = temperatureIngredient.getValue() > 0 ? temperatureIngredient : defaultTemperatureIngredient;
            Intent intent = TemperaturePickerActivity.createIntent(getContext(), model);
            startActivityForResult(intent, TEMPERATURE_PICKER_ACTIVITY);
        });
        if (temperatureIngredient.getValue() > 0) {
            temperatureGroup.setVisibility(View.VISIBLE);
        } else {
            temperatureGroup.setVisibility(View.GONE);
        }
        temperature.setText(temperatureIngredient.getPrettyValue());
    }

    final void bindCountView() {
        // countValue must be non-null here, which loadQuantity or the saved-state restore
        // guarantees before binding.
        if (countValue > 0) {
            countGroup.setVisibility(View.VISIBLE);
        } else {
            countGroup.setVisibility(View.GONE);
        }
        // The plural form is chosen by the count, which is also the formatted argument.
        count.setText(getResources().getQuantityString(R.plurals.detail_step_count, (int) countValue, countValue));
    }

    /**
     * The time picker starts from the current duration. A duration of 0 hides the row but still
     * formats its text.
     */
    private void bindDurationView() {
        setDuration.setOnClickListener(v -> {
            Intent intent = TimePickerActivity.createIntent(getContext(), new TimePoint(duration), null, false);
            startActivityForResult(intent, TIME_PICKER_ACTIVITY);
        });
        if (duration > 0) {
            durationGroup.setVisibility(View.VISIBLE);
        } else {
            durationGroup.setVisibility(View.GONE);
        }
        durationValue.setText(Formatter.formatDuration(duration));
    }
}
