/*
 * Shows one recipe's details and lets the user scale its amounts by number of cups. The recipe and
 * method come from saved state or the fragment arguments. Ingredients are split into coffee,
 * water, temperature and ice fields plus a list of extra rows. A seek bar sets countOfPortions,
 * and the five clickable cups also drive it by setting its progress. Each change calls setValues,
 * which rewrites the coffee and water amounts, rebuilds the extra rows and reports the new scale
 * to the host activity. Edit and copy open EditRecipeActivity for a result.
 */
package guru.cup.coffee.recipes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.edit.EditRecipeActivity;
import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.Convertor;
import guru.cup.helper.interfaces.PortionChanger;
import guru.cup.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references found in onCreateView, the parsed ingredient fields, and the two scale
 * factors that every amount display reads.
 */
public class RecipeInfoFragment extends Fragment {
    public static final String KEY_RECIPE = "recipe";
    public static final String KEY_METHOD = "method";
    /**
     * Request code shared by the edit and copy launches; onActivityResult matches on it.
     */
    private static final int RECIPE_DETAIL_ACTIVITY = 0;

    private TextView coffeeAmount;
    private TextView waterAmount;
    private TextView temperatureValue;
    private LinearLayout additionalInfo;
    private TextView ratioText;
    private TextView coffeeLabel;
    private ImageView coffeeIcon;

    private RecipeModel recipe;
    private MethodModel method;
    private List<IngredientModel> additionalItems;
    private IngredientModel coffee;
    private IngredientModel water;
    private IngredientModel temperature;
    private IngredientModel ice;
    /**
     * Portions chosen on the seek bar, fractional when a cup is partly filled; starts at one so
     * the first setValues shows the recipe's base amounts.
     */
    private double countOfPortions = 1;
    /**
     * Factor from the recipe's liquid to the user's cup size, set once in onCreateView before the
     * first setValues.
     */
    private float proportionValue;
    private String userCoffeeMeasure;
    private String userWaterMeasure;
    private String userTemperatureMeasure;
    private String userIceMeasure;
    private CupClickListener listener;
    /**
     * Filled by CupClickListener in cup order one to five, so index i is cup i+1; showCups depends
     * on this order.
     */
    private List<ImageView> cups = new ArrayList<>();
    private List<ImageView> cupsBckgs = new ArrayList<>();
    private SeekBar mSeekBar;
    /**
     * Full pixel height of a cup, read after layout; zero until then.
     */
    private int mCupHeight;

    public RecipeInfoFragment() {

    }

    /**
     * Packs recipe and method as parcelables under the keys onCreateView reads back when there is
     * no saved state.
     */
    public static RecipeInfoFragment newInstance(RecipeModel recipe, MethodModel method) {
        RecipeInfoFragment fragment = new RecipeInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_RECIPE, recipe);
        args.putParcelable(KEY_METHOD, method);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_recipe_info, container, false);

        final ImageView cup1 = (ImageView) v.findViewById(R.id.first_cup);
        final ImageView cup2 = (ImageView) v.findViewById(R.id.second_cup);
        final ImageView cup3 = (ImageView) v.findViewById(R.id.third_cup);
        final ImageView cup4 = (ImageView) v.findViewById(R.id.fourth_cup);
        final ImageView cup5 = (ImageView) v.findViewById(R.id.fifth_cup);

        final ImageView cup1Bckg = (ImageView) v.findViewById(R.id.first_cup_bckg);
        final ImageView cup2Bckg = (ImageView) v.findViewById(R.id.second_cup_bckg);
        final ImageView cup3Bckg = (ImageView) v.findViewById(R.id.third_cup_bckg);
        final ImageView cup4Bckg = (ImageView) v.findViewById(R.id.fourth_cup_bckg);
        final ImageView cup5Bckg = (ImageView) v.findViewById(R.id.fifth_cup_bckg);

        Button edit = (Button) v.findViewById(R.id.edit);
        Button copy = (Button) v.findViewById(R.id.copy);

        // getHeight returns zero before layout, so the read is posted to run after measuring; a
        // partial cup drawn before then gets height zero.
        cup1.post(new Runnable() {
            @Override
            public void run() {
                mCupHeight = cup1.getHeight();
            }
        });

        mSeekBar = (SeekBar) v.findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ten progress steps per cup: progress 0 to 9 gives one cup, 10 to 19 gives two,
                // and so on.
                int cups = progress / 10 + 1;
                showCups(cups);

                // every 10 steps is one full cup, the remainder fills the next cup partially
                int remainder = progress - (cups - 1) * 10;
                double rest;
                if (remainder != 0) {
                    // Worked example: progress 25 gives cups 3 and remainder 5, so rest is 2.0.
                    // The fourth cup's background is drawn at half of mCupHeight, and
                    // countOfPortions becomes 3 + 1/2 = 3.5.
                    rest = 10.0 / remainder;
                    double height = mCupHeight / rest;
                    View lastCup = null;

                    // The partly filled background is the one after the last full cup; with five
                    // full cups the fifth is reused.
                    if (cups == 1)
                        lastCup = cup2Bckg;
                    else if (cups == 2)
                        lastCup = cup3Bckg;
                    else if (cups == 3)
                        lastCup = cup4Bckg;
                    else if (cups == 4)
                        lastCup = cup5Bckg;
                    else if (cups == 5)
                        lastCup = cup5Bckg;

                    // Runs after showCups has reset the full cups to MATCH_PARENT, so this partial
                    // height is what shows for the current step.
                    ViewGroup.LayoutParams params = lastCup.getLayoutParams();
                    params.height = (int) height;
                    lastCup.setLayoutParams(params);
                    lastCup.setVisibility(View.VISIBLE);
                } else {
                    // A multiple of ten leaves no partial cup, e.g. progress 20 gives exactly
                    // three portions.
                    rest = 0;
                }

                countOfPortions = cups;
                if (rest != 0)
                    countOfPortions += 1 / rest;

                // Recomputes every scaled amount with the new portion count.
                setValues();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The user's unit choices, applied when the ingredients are converted below.
        userCoffeeMeasure = Settings.getCoffeeMeasure(getActivity());
        userWaterMeasure = Settings.getWatterMeasure(getActivity());
        userTemperatureMeasure = Settings.getTemperatureMeasure(getActivity());
        userIceMeasure = Settings.getIceMeasure(getActivity());

        coffeeAmount = (TextView) v.findViewById(R.id.coffee_amount);
        waterAmount = (TextView) v.findViewById(R.id.water_amount);
        temperatureValue = (TextView) v.findViewById(R.id.temperature_value);
        additionalInfo = (LinearLayout) v.findViewById(R.id.info);
        ratioText = (TextView) v.findViewById(R.id.ratio_text);
        coffeeLabel = (TextView) v.findViewById(R.id.coffeeLabel);
        coffeeIcon = (ImageView) v.findViewById(R.id.coffeeIcon);

        // The constructor registers the cup click handlers and fills cups and cupsBckgs, which
        // showCups reads on every seek change.
        listener = new CupClickListener(cup1, cup2, cup3, cup4, cup5,
                cup1Bckg, cup2Bckg, cup3Bckg, cup4Bckg, cup5Bckg);

        // Saved state takes precedence over the arguments, so a recreated fragment uses what
        // onSaveInstanceState stored.
        if (savedInstanceState != null) {
            this.recipe = savedInstanceState.getParcelable(KEY_RECIPE);
            this.method = savedInstanceState.getParcelable(KEY_METHOD);
        } else {
            this.recipe = getArguments().getParcelable(KEY_RECIPE);
            this.method = getArguments().getParcelable(KEY_METHOD);
        }

        if (this.recipe.canBeEdited()) {
            edit.setEnabled(true);
        } else {
            edit.setEnabled(false);
            // Disabled buttons also get the lowWhite text color.
            edit.setTextColor(ContextCompat.getColor(getContext(), R.color.lowWhite));
        }

        if (this.recipe.canBeCopied()) {
            copy.setEnabled(true);
        } else {
            copy.setEnabled(false);
            copy.setTextColor(ContextCompat.getColor(getContext(), R.color.lowWhite));
        }

        // Both launches use the same request code, and a successful result finishes the host
        // activity. Copy passes the model returned by RecipeModel.copy instead of the shown
        // recipe.
        edit.setOnClickListener(view -> startActivityForResult(EditRecipeActivity.createIntent(getContext(), recipe, EditRecipeActivity.ScreenType.EDIT), RECIPE_DETAIL_ACTIVITY));
        copy.setOnClickListener(view -> startActivityForResult(EditRecipeActivity.createIntent(getContext(), RecipeModel.copy(getContext(), recipe), EditRecipeActivity.ScreenType.COPY), RECIPE_DETAIL_ACTIVITY));

        // Recipes without cups hide the cup row and the seek bar, so countOfPortions stays one.
        // The main info takes the cup's vertical padding at its top instead.
        if (recipe.hasNoCups()) {
            v.findViewById(R.id.cups).setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            View mainInfo = v.findViewById(R.id.mainInfo);
            mainInfo.setPadding(mainInfo.getPaddingLeft(), (int) getResources().getDimension(R.dimen.recipe_detail_cup_padding_vertical), mainInfo.getPaddingRight(), mainInfo.getPaddingBottom());
        }

        // Rows for the extra info list, in display order: method first, then the ingredients not
        // shown elsewhere, then brew time, then author.
        List<IngredientModel> others = new ArrayList<>();

        try {
            if (recipe.getMethod() != null) {
                // The method name comes from a string resource named "method_" plus the method
                // key, followed by the variant as formatted by capitalize.
                int resourceId = getResources().getIdentifier("method_" + recipe.getMethod(), "string", getActivity().getPackageName());
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("value", getString(resourceId) + capitalize(recipe.getMethodVariant()));
                jsonObject.put("measure", "method");

                IngredientModel ingredientModel = new IngredientModel(jsonObject);
                others.add(ingredientModel);
            }

            for (int i = 0; i < recipe.getIngridients().length(); i++) {
                IngredientModel in = new IngredientModel(recipe.getIngridients().getJSONObject(i));

                // coffee, water and T get their own fields and are converted to the user's units.
                // Ice is converted and then falls through into the list as well. Any other measure
                // goes only to the list.
                switch (in.getMeasure()) {
                    case "coffee": {
                        coffee = in;
                        coffee.convertValue(userCoffeeMeasure);
                        break;
                    }
                    case "water": {
                        water = in;
                        water.convertValue(userWaterMeasure);
                        break;
                    }
                    case "T": {
                        temperature = in;
                        temperature.convertValue(userTemperatureMeasure);
                        break;
                    }
                    case "ice": {
                        ice = in;
                        ice.convertValue(userIceMeasure);
                        // ice is also listed among the additional items
                    }
                    default: {
                        others.add(in);
                        break;
                    }
                }
            }

            // The ratio counts ice as liquid: water 250 and coffee 15 with no ice give 250 / 15,
            // about 16.7.
            ratioText.setText(getString(R.string.fragment_recipe_detail_ratio, (water.getValue() + (ice == null ? 0 : ice.getValue())) / coffee.getValue()));

            JSONObject jsonObject = new JSONObject();
            // Brew time is added as a "t" row in seconds, which addAdditionalItem formats as
            // minutes.
            jsonObject.put("value", recipe.getTime());
            jsonObject.put("measure", "t");
            jsonObject.put("unit", "s");

            others.add(new IngredientModel(jsonObject));

            if (recipe.getAuthor() != null) {
                JSONObject authorObject = new JSONObject();
                authorObject.put("value", recipe.getAuthor());
                authorObject.put("measure", "author");

                others.add(new IngredientModel(authorObject));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        float cup = Settings.getCupSize(getActivity());
        float liquidAmount = water.getValue() + (ice != null ? ice.getValue() : 0);

        // Aeropress and cupping keep the recipe's own amounts with factor 1. Other methods scale
        // to the cup size: cup 300 and liquid 250 give 1.2.
        proportionValue = (!"aeropress".equals(recipe.getMethod()) && !"cupping".equals(recipe.getMethod())) ?
                cup / liquidAmount : 1;

        additionalItems = others;
        showAdditionalItems();

        // Needs proportionValue, coffee and water set above. Temperature is set once because it
        // does not depend on portions.
        setValues();

        temperatureValue.setText(temperature.getPrettyValue());

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Stores the same keys that onCreateView reads from saved state.
        state.putParcelable(KEY_METHOD, method);
        state.putParcelable(KEY_RECIPE, recipe);
        super.onSaveInstanceState(state);
    }

    private void showAdditionalItems() {
        // Clears first because this runs on every portion change; otherwise rows would pile up.
        additionalInfo.removeAllViews();

        for (IngredientModel ingredient : additionalItems)
            addAdditionalItem(ingredient);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RECIPE_DETAIL_ACTIVITY) {
                // A successful edit or copy finishes the host activity; other results are ignored.
                getActivity().finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void addAdditionalItem(IngredientModel ingredient) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent, then added to additionalInfo at the end.
        View view = inflater.inflate(R.layout.listview_recipe_detail_ingredient, null);
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.nameTV = (TextView) view.findViewById(R.id.name);
        viewHolder.valueTV = (TextView) view.findViewById(R.id.left_value);
        viewHolder.helpIV = (ImageView) view.findViewById(R.id.help);
        viewHolder.timeIcon = (ImageView) view.findViewById(R.id.timeIcon);

        view.setTag(viewHolder);

        viewHolder.nameTV.setText(ingredient.getPreatyMeasure(getActivity()));
        // The time icon is hidden by default and shown only for the time row.
        viewHolder.timeIcon.setVisibility(View.GONE);

        switch (ingredient.getMeasure()) {
            case "t":
                // Seconds are rounded to a whole number before formatting, e.g. 150.4 becomes 150.
                viewHolder.valueTV.setText(Convertor.sec2min(Math.round(ingredient.getValue())));
                viewHolder.timeIcon.setVisibility(View.VISIBLE);
                viewHolder.helpIV.setVisibility(View.GONE);
                break;
            case "grind-size":
                // The grind value is rounded to an integer key into the settings grind table. A
                // key with no entry shows the no-grind text.
                String grindValue = Settings.JSON_KEY_INGREDIENT_GRIND_SIZE_VALUE.get(Math.round(ingredient.getValue()));

                if (grindValue == null) {
                    viewHolder.valueTV.setText(R.string.recipe_detail_pretty_name_grind_no_grind);
                } else {
                    viewHolder.valueTV.setText(grindValue);
                }

                viewHolder.helpIV.setVisibility(View.GONE);
                break;
            case "ice":
                // Ice is the only extra row scaled by portions, which is why setValues rebuilds
                // the list.
                viewHolder.valueTV.setText(ingredient.getPrettyValue(proportionValue, countOfPortions));
                viewHolder.helpIV.setVisibility(View.GONE);
                break;
            case "grinder":
            case "author":
            case "method":
                viewHolder.valueTV.setText(ingredient.getStringValue());
                viewHolder.helpIV.setVisibility(View.GONE);
                // Measures not listed here show only their name; the value view and help icon keep
                // their inflated state.
                break;
        }

        additionalInfo.addView(view);
    }

    private void setValues() {
        // Both amounts use the same two factors, so coffee and water keep the recipe's ratio at
        // any portion count.
        coffeeAmount.setText(coffee.getPrettyValue(proportionValue, countOfPortions));
        waterAmount.setText(water.getPrettyValue(proportionValue, countOfPortions));
        showAdditionalItems();

        try {
            ((PortionChanger) getActivity()).onPortionChanged(proportionValue, countOfPortions, coffee.getPrettyValue(proportionValue, countOfPortions));
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // The label keeps its layout text unless the coffee ingredient has a name of its own.
        if (!TextUtils.isEmpty(coffee.getNameIfDefined())) {
            coffeeLabel.setText(coffee.getNameIfDefined());
        }

        if (coffee.isCascara()) {
            coffeeIcon.setImageResource(R.drawable.ic_cascara);
        } else {
            coffeeIcon.setImageResource(R.drawable.ic_recipe_coffee_beans);
        }
    }

    /**
     * show must be 1 to 5 to match the list size. Full cups go back to MATCH_PARENT so an earlier
     * partial height does not stick. Later backgrounds are made INVISIBLE, so they keep their
     * place in the layout.
     */
    private void showCups(int show) {
        for (int i = 0; i < show; i++) {
            ImageView cup = cupsBckgs.get(i);
            cup.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = cup.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            cup.setLayoutParams(params);
        }

        for (int i = show; i < cups.size(); i++) {
            cupsBckgs.get(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a suffix for the method name: null or empty gives "", "+milk" gives " + Milk", and
     * "iced" gives " - Iced".
     */
    private String capitalize(String text) {
        if (TextUtils.isEmpty(text)) return "";

        String first = text.substring(0, 1);
        if (first.equals("+")) {
            return " " + text.substring(0, 1) + " " + text.substring(1, 2).toUpperCase() + text.substring(2).toLowerCase();
        } else {
            return " - " + text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
        }
    }

    /**
     * One listener serves all five cup containers. A click maps to a cup number and moves the seek
     * bar, whose listener then does the update.
     */
    private class CupClickListener implements View.OnClickListener {

        CupClickListener(ImageView cup1, ImageView cup2, ImageView cup3, ImageView cup4, ImageView cup5,
                         ImageView cup1Bckg, ImageView cup2Bckg, ImageView cup3Bckg, ImageView cup4Bckg, ImageView cup5Bckg) {
            ((RelativeLayout) cup1.getParent()).setOnClickListener(this);
            cups.add(cup1);
            cupsBckgs.add(cup1Bckg);

            ((RelativeLayout) cup2.getParent()).setOnClickListener(this);
            cups.add(cup2);
            cupsBckgs.add(cup2Bckg);

            ((RelativeLayout) cup3.getParent()).setOnClickListener(this);
            cups.add(cup3);
            cupsBckgs.add(cup3Bckg);

            ((RelativeLayout) cup4.getParent()).setOnClickListener(this);
            cups.add(cup4);
            cupsBckgs.add(cup4Bckg);

            ((RelativeLayout) cup5.getParent()).setOnClickListener(this);
            cups.add(cup5);
            cupsBckgs.add(cup5Bckg);
        }

        @Override
        public void onClick(View v) {
            int show;

            // The cup is identified by the id of the container's second child, its background
            // view. An id that matches none of the cases falls back to cup one.
            switch (((ViewGroup) v).getChildAt(1).getId()) {
                case R.id.second_cup_bckg:
                    show = 2;
                    break;
                case R.id.third_cup_bckg:
                    show = 3;
                    break;
                case R.id.fourth_cup_bckg:
                    show = 4;
                    break;
                case R.id.fifth_cup_bckg:
                    show = 5;
                    break;
                default:
                    show = 1;
                    break;
            }

            // Progress lands on a multiple of ten, so the portion count is whole; cup 3 sets
            // progress 20. SeekBar notifies its listener only when the progress actually changes.
            mSeekBar.setProgress((show - 1) * 10);
        }
    }

    /**
     * Caches a row's views and is stored as that row's tag.
     */
    static class ViewHolder {
        public TextView nameTV;
        public TextView valueTV;
        public ImageView helpIV;
        public ImageView timeIcon;
    }
}
