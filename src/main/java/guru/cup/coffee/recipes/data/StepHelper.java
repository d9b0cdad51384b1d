/*
 * Holds the brewing step catalogue for five brew methods as string ids and answers questions about
 * those ids. getSteps hands out a lazily built, ordered default id list per method. The is...
 * predicates classify an id within a method, and the ...ToChange methods map an id to a sibling
 * variant (with or without count, temperature or remaining water), returning null when no switch
 * applies. Other lookups turn an id into parameter types, a string resource, a default duration or
 * a current id. getAllWaterToStep and getRemainingWater walk a recipe's steps up to a selected
 * index, apply each step's saved water parameter through addWater or deductWater, and format the
 * result in the user's water measure.
 */
package guru.cup.coffee.recipes.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import guru.cup.coffee.R;
import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.MethodModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.db.model.StepModel;
import guru.cup.helper.Convertor;
import guru.cup.settings.Settings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper whose only state is the five cached step lists below; each is created on
 * first request and then kept for as long as the class stays loaded.
 */
public class StepHelper {

    /**
     * Per-method default step lists, each null until its getter first runs and reused after that;
     * getSteps is the only public way to reach them.
     */
    private static List<String> aeropressSteps;
    private static List<String> frenchPressSteps;
    private static List<String> cuppingSteps;
    private static List<String> harioSteps;
    private static List<String> chemexSteps;

    /**
     * Private so the class is used only through its static methods.
     */
    private StepHelper() {

    }

    /**
     * Returns the default ordered step ids for a brew method by delegating to the matching lazy
     * getter. The same list object comes back on every call for a method, so any change a caller
     * makes to it is seen by every later caller. Each of the five method types has its own case.
     */
    public static List<String> getSteps(MethodModel.MethodType methodType) {
        switch (methodType) {
            case AEROPRESS:
                return getAeropressSteps();
            case CHEMEX:
                return getChemexSteps();
            case HARIO:
                return getHarioSteps();
            case FRENCH_PRESS:
                return getFrenchPressSteps();
            case CUPPING:
                return getCuppingSteps();
            default:
                // Reached only for a method type without a case above; the exception names the
                // type instead of returning an empty list.
                throw new IllegalStateException("Unknown method type: " + methodType.name());
        }
    }

    /**
     * Builds the AeroPress list on the first call and caches it in aeropressSteps, so later calls
     * skip the adds. The order of the add calls is the order of the returned list.
     */
    private static List<String> getAeropressSteps() {
        if (aeropressSteps == null) {
            aeropressSteps = new ArrayList<>();
            // Every method's list starts with the shared id grind_coffee_to_size, which has no
            // method prefix; none of the water, stir or wiggle checks below matches it.
            aeropressSteps.add("grind_coffee_to_size");
            aeropressSteps.add("aeropress_rinse_filter");
            // Both the combined coffee-and-water step and a separate add-water step are included,
            // each in its with-temperature form; getAddWaterAndCoffeeStepIdToChange switches them
            // to the plain forms.
            aeropressSteps.add("aeropress_add_coffee_and_water_with_temperature");
            aeropressSteps.add("aeropress_add_water_with_temperature");
            // The default stir and wiggle steps are the _qty forms; getAddCountStepIdToChange and
            // getWiggleStepIdToChange switch them to the forms without the _qty suffix.
            aeropressSteps.add("aeropress_stir_qty");
            aeropressSteps.add("aeropress_turbulent_wiggle_qty");
            aeropressSteps.add("aeropress_bloom");
            aeropressSteps.add("aeropress_brew");
            aeropressSteps.add("aeropress_press");
            // Only AeroPress ends with an unprefixed cup step; the water checks below accept the
            // cup ids only under AEROPRESS.
            aeropressSteps.add("add_water_with_temperature_to_cup");
        }
        return aeropressSteps;
    }


    /**
     * Chemex list built with the same lazy pattern: seven ids ending with chemex_finish, which
     * getStepDetailDataForId maps to the trash-the-filter name.
     */
    private static List<String> getChemexSteps() {
        if (chemexSteps == null) {
            chemexSteps = new ArrayList<>();
            chemexSteps.add("grind_coffee_to_size");
            chemexSteps.add("chemex_rinse_filter");
            chemexSteps.add("chemex_add_coffee_and_water_with_temperature");
            chemexSteps.add("chemex_add_water_with_temperature");
            chemexSteps.add("chemex_stir_qty");
            chemexSteps.add("chemex_bloom");
            chemexSteps.add("chemex_finish");
        }
        return chemexSteps;
    }

    /**
     * Hario list mirrors the Chemex one id for id, with the hario_ prefix.
     */
    private static List<String> getHarioSteps() {
        if (harioSteps == null) {
            harioSteps = new ArrayList<>();
            harioSteps.add("grind_coffee_to_size");
            harioSteps.add("hario_rinse_filter");
            harioSteps.add("hario_add_coffee_and_water_with_temperature");
            harioSteps.add("hario_add_water_with_temperature");
            harioSteps.add("hario_stir_qty");
            harioSteps.add("hario_bloom");
            harioSteps.add("hario_finish");
        }
        return harioSteps;
    }

    /**
     * The French press list has no rinse step and ends with frenchpress_plunge_press. Apart from
     * that it keeps the grind, add coffee and water, add water, stir, bloom, brew order.
     */
    private static List<String> getFrenchPressSteps() {
        if (frenchPressSteps == null) {
            frenchPressSteps = new ArrayList<>();
            frenchPressSteps.add("grind_coffee_to_size");
            frenchPressSteps.add("frenchpress_add_coffee_and_water_with_temperature");
            frenchPressSteps.add("frenchpress_add_water_with_temperature");
            frenchPressSteps.add("frenchpress_stir_qty");
            frenchPressSteps.add("frenchpress_bloom");
            frenchPressSteps.add("frenchpress_brew");
            frenchPressSteps.add("frenchpress_plunge_press");
        }
        return frenchPressSteps;
    }

    /**
     * The cupping list uses both a Chemex and a Hario filter: each is rinsed at the start and the
     * coffee is filtered through each near the end. It has no combined coffee-and-water id; coffee
     * goes in with cupping_add_coffee_and_sniff, and water with
     * cupping_add_water_with_temperature.
     */
    private static List<String> getCuppingSteps() {
        if (cuppingSteps == null) {
            cuppingSteps = new ArrayList<>();
            cuppingSteps.add("grind_coffee_to_size");
            cuppingSteps.add("cupping_rinse_chemex_filter");
            cuppingSteps.add("cupping_rinse_hario_filter");
            cuppingSteps.add("cupping_add_coffee_and_sniff");
            cuppingSteps.add("cupping_add_water_with_temperature");
            cuppingSteps.add("cupping_brew");
            cuppingSteps.add("cupping_stir_qty");
            cuppingSteps.add("cupping_clear");
            cuppingSteps.add("cupping_filter_via_chemex");
            cuppingSteps.add("cupping_filter_via_hario");
            cuppingSteps.add("cupping_taste");
        }
        return cuppingSteps;
    }

    /**
     * True only for the AeroPress wiggle step, in either the plain or the _qty form. It compares
     * the parsed type with == instead of switching, so for any other method type it returns false
     * and has no exception branch. The id must not be null, since equals is called on it.
     */
    public static boolean isWiggleStep(String methodType, String id) {
        return MethodModel.MethodType.get(methodType) == MethodModel.MethodType.AEROPRESS
                && (id.equals("aeropress_turbulent_wiggle") || id.equals("aeropress_turbulent_wiggle_qty"));
    }

    /**
     * Recognises the stir step of the given method in both its _qty and plain forms. The id has to
     * carry the prefix of that same method: a Chemex type with "hario_stir" returns false. The old
     * id aeropress_stir_well_qty is not matched here; getReplacementStepId maps it to
     * aeropress_stir_qty.
     */
    public static boolean isStirStep(String methodType, String id) {
        MethodModel.MethodType type = MethodModel.MethodType.get(methodType);
        switch (type) {
            case AEROPRESS:
                return id.equals("aeropress_stir_qty") || id.equals("aeropress_stir");
            case CHEMEX:
                return id.equals("chemex_stir_qty") || id.equals("chemex_stir");
            case HARIO:
                return id.equals("hario_stir_qty") || id.equals("hario_stir");
            case FRENCH_PRESS:
                return id.equals("frenchpress_stir_qty") || id.equals("frenchpress_stir");
            case CUPPING:
                return id.equals("cupping_stir_qty") || id.equals("cupping_stir");
            default:
                throw new IllegalStateException("Unknown method type: " + type.name());
        }
    }

    /**
     * Cascara ids are recognised only for AeroPress and French press, and the other three types
     * answer false for any id. No default list contains a cascara id. getStepDetailDataForId and
     * getStepDuration have no case for them, so both throw if given one.
     */
    public static boolean isAddWaterCascaraStep(String methodType, String id) {
        MethodModel.MethodType type = MethodModel.MethodType.get(methodType);
        switch (type) {
            case AEROPRESS:
                return id.equals("aeropress_add_cascara_and_water");
            case CHEMEX:
                return false;
            case HARIO:
                return false;
            case FRENCH_PRESS:
                return id.equals("frenchpress_add_cascara_and_water");
            case CUPPING:
                return false;
            default:
                throw new IllegalStateException("Unknown method type: " + type.name());
        }
    }


    /**
     * Matches every water-pouring id of the method in both the plain and with-temperature
     * variants, and in both the set-amount and remaining forms. It also matches the combined
     * coffee-and-water ids, which makes it wider than isStepWithOptionRemainingWater.
     */
    public static boolean isAddWaterStep(String methodType, String id) {
        MethodModel.MethodType type = MethodModel.MethodType.get(methodType);
        switch (type) {
            case AEROPRESS:
                // AeroPress also accepts the four unprefixed cup ids, which exist only for this
                // method.
                return id.equals("aeropress_add_coffee_and_water_with_temperature")
                        || id.equals("aeropress_add_coffee_and_water")
                        || id.equals("aeropress_add_water_with_temperature")
                        || id.equals("aeropress_add_water")
                        || id.equals("aeropress_add_remaining_water")
                        || id.equals("aeropress_add_remaining_water_with_temperature")
                        || id.equals("add_water_to_cup")
                        || id.equals("add_water_with_temperature_to_cup")
                        || id.equals("add_remaining_water_to_cup")
                        || id.equals("add_remaining_water_with_temperature_to_cup");
            case CHEMEX:
                return id.equals("chemex_add_coffee_and_water_with_temperature")
                        || id.equals("chemex_add_coffee_and_water")
                        || id.equals("chemex_add_water_with_temperature")
                        || id.equals("chemex_add_water")
                        || id.equals("chemex_add_remaining_water")
                        || id.equals("chemex_add_remaining_water_with_temperature");
            case HARIO:
                return id.equals("hario_add_coffee_and_water_with_temperature")
                        || id.equals("hario_add_coffee_and_water")
                        || id.equals("hario_add_water_with_temperature")
                        || id.equals("hario_add_water")
                        || id.equals("hario_add_remaining_water")
                        || id.equals("hario_add_remaining_water_with_temperature");
            case FRENCH_PRESS:
                return id.equals("frenchpress_add_coffee_and_water_with_temperature")
                        || id.equals("frenchpress_add_coffee_and_water")
                        || id.equals("frenchpress_add_water_with_temperature")
                        || id.equals("frenchpress_add_water")
                        || id.equals("frenchpress_add_remaining_water")
                        || id.equals("frenchpress_add_remaining_water_with_temperature");
            // Cupping has no coffee-and-water id, so only its four add-water forms count.
            case CUPPING:
                return id.equals("cupping_add_water")
                        || id.equals("cupping_add_water_with_temperature")
                        || id.equals("cupping_add_remaining_water")
                        || id.equals("cupping_add_remaining_water_with_temperature");
            default:
                throw new IllegalStateException("Unknown method type: " + type.name());
        }
    }

    /**
     * True for the water steps that can be switched between adding a set amount and adding
     * whatever water remains. These are the plain and remaining forms, each with and without
     * temperature, and they are the ids getRemainingWaterStepToChange can map. The
     * coffee-and-water ids are left out because they have no remaining form.
     */
    public static boolean isStepWithOptionRemainingWater(String methodType, String id) {
        MethodModel.MethodType type = MethodModel.MethodType.get(methodType);
        switch (type) {
            case AEROPRESS:
                return id.equals("aeropress_add_water")
                        || id.equals("aeropress_add_water_with_temperature")
                        || id.equals("aeropress_add_remaining_water")
                        || id.equals("aeropress_add_remaining_water_with_temperature")
                        || id.equals("add_water_to_cup")
                        || id.equals("add_water_with_temperature_to_cup")
                        || id.equals("add_remaining_water_to_cup")
                        || id.equals("add_remaining_water_with_temperature_to_cup");
            case CHEMEX:
                return id.equals("chemex_add_remaining_water")
                        || id.equals("chemex_add_remaining_water_with_temperature")
                        || id.equals("chemex_add_water_with_temperature")
                        || id.equals("chemex_add_water");
            case HARIO:
                return id.equals("hario_add_remaining_water")
                        || id.equals("hario_add_remaining_water_with_temperature")
                        || id.equals("hario_add_water_with_temperature")
                        || id.equals("hario_add_water");
            case FRENCH_PRESS:
                return id.equals("frenchpress_add_remaining_water")
                        || id.equals("frenchpress_add_remaining_water_with_temperature")
                        || id.equals("frenchpress_add_water_with_temperature")
                        || id.equals("frenchpress_add_water");
            case CUPPING:
                return id.equals("cupping_add_remaining_water")
                        || id.equals("cupping_add_remaining_water_with_temperature")
                        || id.equals("cupping_add_water")
                        || id.equals("cupping_add_water_with_temperature");
            default:
                throw new IllegalStateException("Unknown method type: " + type.name());
        }
    }

    /**
     * Matches only the remaining-water forms. getAllWaterToStep and getRemainingWater treat such a
     * step as using up all of the water, so their totals jump to the full amount or to zero when
     * one is passed.
     */
    public static boolean isRemainingWaterStep(String methodType, String id) {
        MethodModel.MethodType type = MethodModel.MethodType.get(methodType);
        switch (type) {
            case AEROPRESS:
                return id.equals("aeropress_add_remaining_water")
                        || id.equals("aeropress_add_remaining_water_with_temperature")
                        || id.equals("add_remaining_water_to_cup")
                        || id.equals("add_remaining_water_with_temperature_to_cup");
            case CHEMEX:
                return id.equals("chemex_add_remaining_water")
                        || id.equals("chemex_add_remaining_water_with_temperature");
            case HARIO:
                return id.equals("hario_add_remaining_water")
                        || id.equals("hario_add_remaining_water_with_temperature");
            case FRENCH_PRESS:
                return id.equals("frenchpress_add_remaining_water")
                        || id.equals("frenchpress_add_remaining_water_with_temperature");
            case CUPPING:
                return id.equals("cupping_add_remaining_water")
                        || id.equals("cupping_add_remaining_water_with_temperature");
            default:
                throw new IllegalStateException("Unknown method type: " + type.name());
        }
    }

    /**
     * Returns the wiggle id to switch to, or null when nothing changes. With withCount true,
     * aeropress_turbulent_wiggle becomes aeropress_turbulent_wiggle_qty; with false the reverse
     * happens. An id already in the requested form, any other id, or a non-AeroPress type gives
     * null, so null means keep the current id.
     */
    public static String getWiggleStepIdToChange(String methodType, String id, boolean withCount) {
        // Only AeroPress has a wiggle step, so every other method type goes straight to the null
        // return.
        if (MethodModel.MethodType.get(methodType) == MethodModel.MethodType.AEROPRESS) {
            if (withCount) {
                if (id.equals("aeropress_turbulent_wiggle")) {
                    return "aeropress_turbulent_wiggle_qty";
                }
            } else {
                if (id.equals("aeropress_turbulent_wiggle_qty")) {
                    return "aeropress_turbulent_wiggle";
                }
            }
        }
        return null;
    }


    /**
     * Same contract as getWiggleStepIdToChange, applied to each method's stir step. withCount true
     * turns the plain stir id into its _qty form, false turns the _qty form back, and anything
     * else yields null. For example CHEMEX with "chemex_stir" and true gives "chemex_stir_qty",
     * while CHEMEX with "chemex_stir_qty" and true gives null.
     */
    public static String getAddCountStepIdToChange(String methodType, String id, boolean withCount) {
        MethodModel.MethodType type = MethodModel.MethodType.get(methodType);
        switch (type) {
            case AEROPRESS:
                if (withCount) {
                    if (id.equals("aeropress_stir")) {
                        return "aeropress_stir_qty";
                    }
                } else {
                    if (id.equals("aeropress_stir_qty")) {
                        return "aeropress_stir";
                    }
                }
                // Each break leaves the switch for the shared null return at the end instead of
                // falling into the next method's case.
                break;
            case CHEMEX:
                if (withCount) {
                    if (id.equals("chemex_stir")) {
                        return "chemex_stir_qty";
                    }
                } else {
                    if (id.equals("chemex_stir_qty")) {
                        return "chemex_stir";
                    }
                }
                break;
            case HARIO:
                if (withCount) {
                    if (id.equals("hario_stir")) {
                        return "hario_stir_qty";
                    }
                } else {
                    if (id.equals("hario_stir_qty")) {
                        return "hario_stir";
                    }
                }
                break;
            case FRENCH_PRESS:
                if (withCount) {
                    if (id.equals("frenchpress_stir")) {
                        return "frenchpress_stir_qty";
                    }
                } else {
                    if (id.equals("frenchpress_stir_qty")) {
                        return "frenchpress_stir";
                    }
                }
                break;
            case CUPPING:
                if (withCount) {
                    if (id.equals("cupping_stir")) {
                        return "cupping_stir_qty";
                    }
                } else {
                    if (id.equals("cupping_stir_qty")) {
                        return "cupping_stir";
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unknown method type: " + type.name());
        }

        return null;
    }

    /**
     * Switches an add-water id between its set-amount and remaining forms and keeps the
     * temperature flag. For example AEROPRESS with "add_water_to_cup" and true gives
     * "add_remaining_water_to_cup". Ids that isStepWithOptionRemainingWater does not match, and
     * ids already in the target form, give null.
     */
    public static String getRemainingWaterStepToChange(String methodType, String id, boolean forSelection) {
        MethodModel.MethodType type = MethodModel.MethodType.get(methodType);
        switch (type) {
            case AEROPRESS:
                // forSelection true: from the set-amount form to the remaining form.
                if (forSelection) {
                    if (id.equals("aeropress_add_water")) {
                        return "aeropress_add_remaining_water";
                    }
                    if (id.equals("aeropress_add_water_with_temperature")) {
                        return "aeropress_add_remaining_water_with_temperature";
                    }
                    if (id.equals("add_water_to_cup")) {
                        return "add_remaining_water_to_cup";
                    }
                    if (id.equals("add_water_with_temperature_to_cup")) {
                        return "add_remaining_water_with_temperature_to_cup";
                    }
                } else {
                    // forSelection false: back from the remaining form to the set-amount form,
                    // with the same temperature flag.
                    if (id.equals("aeropress_add_remaining_water")) {
                        return "aeropress_add_water";
                    }
                    if (id.equals("aeropress_add_remaining_water_with_temperature")) {
                        return "aeropress_add_water_with_temperature";
                    }
                    if (id.equals("add_remaining_water_to_cup")) {
                        return "add_water_to_cup";
                    }
                    if (id.equals("add_remaining_water_with_temperature_to_cup")) {
                        return "add_water_with_temperature_to_cup";
                    }
                }
                break;
            case CHEMEX:
                if (forSelection) {
                    if (id.equals("chemex_add_water")) {
                        return "chemex_add_remaining_water";
                    }
                    if (id.equals("chemex_add_water_with_temperature")) {
                        return "chemex_add_remaining_water_with_temperature";
                    }
                } else {
                    if (id.equals("chemex_add_remaining_water")) {
                        return "chemex_add_water";
                    }
                    if (id.equals("chemex_add_remaining_water_with_temperature")) {
                        return "chemex_add_water_with_temperature";
                    }
                }
                break;
            case HARIO:
                if (forSelection) {
                    if (id.equals("hario_add_water")) {
                        return "hario_add_remaining_water";
                    }
                    if (id.equals("hario_add_water_with_temperature")) {
                        return "hario_add_remaining_water_with_temperature";
                    }
                } else {
                    if (id.equals("hario_add_remaining_water")) {
                        return "hario_add_water";
                    }
                    if (id.equals("hario_add_remaining_water_with_temperature")) {
                        return "hario_add_water_with_temperature";
                    }
                }
                break;
            case FRENCH_PRESS:
                if (forSelection) {
                    if (id.equals("frenchpress_add_water")) {
                        return "frenchpress_add_remaining_water";
                    }
                    if (id.equals("frenchpress_add_water_with_temperature")) {
                        return "frenchpress_add_remaining_water_with_temperature";
                    }
                } else {
                    if (id.equals("frenchpress_add_remaining_water")) {
                        return "frenchpress_add_water";
                    }
                    if (id.equals("frenchpress_add_remaining_water_with_temperature")) {
                        return "frenchpress_add_water_with_temperature";
                    }
                }
                break;
            case CUPPING:
                if (forSelection) {
                    if (id.equals("cupping_add_water")) {
                        return "cupping_add_remaining_water";
                    }
                    if (id.equals("cupping_add_water_with_temperature")) {
                        return "cupping_add_remaining_water_with_temperature";
                    }
                } else {
                    if (id.equals("cupping_add_remaining_water")) {
                        return "cupping_add_water";
                    }
                    if (id.equals("cupping_add_remaining_water_with_temperature")) {
                        return "cupping_add_water_with_temperature";
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unknown method type: " + type.name());
        }
        return null;
    }

    /**
     * Switches the temperature variant of a water-pouring id of the method and keeps its kind:
     * coffee-and-water, water, remaining water and, for AeroPress, the cup ids.
     * changeWithTemperature true gives the _with_temperature form and false removes it. An id
     * already in the target form, or outside this set, gives null.
     */
    public static String getAddWaterAndCoffeeStepIdToChange(String methodType, String id, boolean changeWithTemperature) {
        MethodModel.MethodType type = MethodModel.MethodType.get(methodType);
        switch (type) {
            case AEROPRESS:
                if (changeWithTemperature) {
                    if (id.equals("aeropress_add_coffee_and_water")) {
                        return "aeropress_add_coffee_and_water_with_temperature";
                    }
                    if (id.equals("aeropress_add_water")) {
                        return "aeropress_add_water_with_temperature";
                    }
                    if (id.equals("aeropress_add_remaining_water")) {
                        return "aeropress_add_remaining_water_with_temperature";
                    }
                    if (id.equals("add_water_to_cup")) {
                        return "add_water_with_temperature_to_cup";
                    }
                    if (id.equals("add_remaining_water_to_cup")) {
                        return "add_remaining_water_with_temperature_to_cup";
                    }
                } else {
                    if (id.equals("aeropress_add_coffee_and_water_with_temperature")) {
                        return "aeropress_add_coffee_and_water";
                    }
                    if (id.equals("aeropress_add_water_with_temperature")) {
                        return "aeropress_add_water";
                    }
                    if (id.equals("aeropress_add_remaining_water_with_temperature")) {
                        return "aeropress_add_remaining_water";
                    }
                    if (id.equals("add_water_with_temperature_to_cup")) {
                        return "add_water_to_cup";
                    }
                    if (id.equals("add_remaining_water_with_temperature_to_cup")) {
                        return "add_remaining_water_to_cup";
                    }
                }
                break;
            case CHEMEX:
                if (changeWithTemperature) {
                    if (id.equals("chemex_add_coffee_and_water")) {
                        return "chemex_add_coffee_and_water_with_temperature";
                    }
                    if (id.equals("chemex_add_water")) {
                        return "chemex_add_water_with_temperature";
                    }
                    if (id.equals("chemex_add_remaining_water")) {
                        return "chemex_add_remaining_water_with_temperature";
                    }
                } else {
                    if (id.equals("chemex_add_coffee_and_water_with_temperature")) {
                        return "chemex_add_coffee_and_water";
                    }
                    if (id.equals("chemex_add_water_with_temperature")) {
                        return "chemex_add_water";
                    }
                    if (id.equals("chemex_add_remaining_water_with_temperature")) {
                        return "chemex_add_remaining_water";
                    }
                }
                break;
            case HARIO:
                if (changeWithTemperature) {
                    if (id.equals("hario_add_coffee_and_water")) {
                        return "hario_add_coffee_and_water_with_temperature";
                    }
                    if (id.equals("hario_add_water")) {
                        return "hario_add_water_with_temperature";
                    }
                    if (id.equals("hario_add_remaining_water")) {
                        return "hario_add_remaining_water_with_temperature";
                    }
                } else {
                    if (id.equals("hario_add_coffee_and_water_with_temperature")) {
                        return "hario_add_coffee_and_water";
                    }
                    if (id.equals("hario_add_water_with_temperature")) {
                        return "hario_add_water";
                    }
                    if (id.equals("hario_add_remaining_water_with_temperature")) {
                        return "hario_add_remaining_water";
                    }
                }
                break;
            case FRENCH_PRESS:
                if (changeWithTemperature) {
                    if (id.equals("frenchpress_add_coffee_and_water")) {
                        return "frenchpress_add_coffee_and_water_with_temperature";
                    }
                    if (id.equals("frenchpress_add_water")) {
                        return "frenchpress_add_water_with_temperature";
                    }
                    if (id.equals("frenchpress_add_remaining_water")) {
                        return "frenchpress_add_remaining_water_with_temperature";
                    }
                } else {
                    if (id.equals("frenchpress_add_coffee_and_water_with_temperature")) {
                        return "frenchpress_add_coffee_and_water";
                    }
                    if (id.equals("frenchpress_add_water_with_temperature")) {
                        return "frenchpress_add_water";
                    }
                    if (id.equals("frenchpress_add_remaining_water_with_temperature")) {
                        return "frenchpress_add_remaining_water";
                    }
                }
                break;
            case CUPPING:
                // Cupping has no coffee-and-water id, so only its water and remaining-water forms
                // switch.
                if (changeWithTemperature) {
                    if (id.equals("cupping_add_water")) {
                        return "cupping_add_water_with_temperature";
                    }
                    if (id.equals("cupping_add_remaining_water")) {
                        return "cupping_add_remaining_water_with_temperature";
                    }
                } else {
                    if (id.equals("cupping_add_water_with_temperature")) {
                        return "cupping_add_water";
                    }
                    if (id.equals("cupping_add_remaining_water_with_temperature")) {
                        return "cupping_add_remaining_water";
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unknown method type: " + type.name());
        }
        return null;
    }

    /**
     * Returns the parameter types to offer for a step. For a reduced form, such as a stir without
     * _qty, a water step without temperature or a remaining-water step, it builds a StepModel from
     * the database for the full sibling id and returns that model's types instead of the step's
     * own. Full forms, and any id not listed for the method, return the passed step's own types
     * without touching the database.
     */
    public static List<StepModel.ParameterType> getStepParams(SQLiteDatabase database, String methodType, StepModel stepModel) {
        MethodModel.MethodType type = MethodModel.MethodType.get(methodType);
        switch (type) {
            case AEROPRESS:
                // The _qty wiggle answers for itself; the plain wiggle borrows the types of the
                // _qty one.
                if (stepModel.getId().equals("aeropress_turbulent_wiggle_qty")) {
                    return stepModel.getParameterTypes();
                } else if (stepModel.getId().equals("aeropress_turbulent_wiggle")) {
                    StepModel wiggleStepModel = new StepModel(database, "aeropress_turbulent_wiggle_qty");
                    return wiggleStepModel.getParameterTypes();
                } else if (stepModel.getId().equals("aeropress_stir_qty")) {
                    return stepModel.getParameterTypes();
                } else if (stepModel.getId().equals("aeropress_stir")) {
                    StepModel stirStepModel = new StepModel(database, "aeropress_stir_qty");
                    return stirStepModel.getParameterTypes();

                } else if (stepModel.getId().equals("aeropress_add_coffee_and_water")) {
                    // The plain coffee-and-water step reports the types of its with-temperature
                    // form. The with-temperature form has no branch of its own and reaches the
                    // step's own types at the end of the case.
                    StepModel addCoffeeStepRemaining = new StepModel(database, "aeropress_add_coffee_and_water_with_temperature");
                    return addCoffeeStepRemaining.getParameterTypes();
                } else if (stepModel.getId().equals("aeropress_add_water")) {
                    // All three reduced add-water forms, including the remaining form with
                    // temperature, are looked up as aeropress_add_water_with_temperature. A
                    // remaining-water step therefore shows the same parameters as a normal
                    // add-water step with temperature.
                    StepModel addRemainingWaterStep = new StepModel(database, "aeropress_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();
                } else if (stepModel.getId().equals("aeropress_add_remaining_water")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "aeropress_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();
                } else if (stepModel.getId().equals("aeropress_add_remaining_water_with_temperature")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "aeropress_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();

                } else if (stepModel.getId().equals("add_water_to_cup")) {
                    // The cup ids follow the same rule, all pointing at
                    // add_water_with_temperature_to_cup.
                    StepModel addWaterStep = new StepModel(database, "add_water_with_temperature_to_cup");
                    return addWaterStep.getParameterTypes();
                } else if (stepModel.getId().equals("add_remaining_water_with_temperature_to_cup")) {
                    StepModel addWaterRemainingStep = new StepModel(database, "add_water_with_temperature_to_cup");
                    return addWaterRemainingStep.getParameterTypes();
                } else if (stepModel.getId().equals("add_remaining_water_to_cup")) {
                    StepModel addWaterRemainingStep = new StepModel(database, "add_water_with_temperature_to_cup");
                    return addWaterRemainingStep.getParameterTypes();
                }
                // Any other AeroPress id, including the full forms, keeps its own parameter types.
                return stepModel.getParameterTypes();
            // Chemex, Hario and French press repeat the AeroPress mapping for stir and water ids
            // with their own prefixes; they have no wiggle or cup ids.
            case CHEMEX:
                if (stepModel.getId().equals("chemex_stir_qty")) {
                    return stepModel.getParameterTypes();
                } else if (stepModel.getId().equals("chemex_stir")) {
                    StepModel stirStepModel = new StepModel(database, "chemex_stir_qty");
                    return stirStepModel.getParameterTypes();
                } else if (stepModel.getId().equals("chemex_add_coffee_and_water")) {
                    StepModel addCoffeeStepRemaining = new StepModel(database, "chemex_add_coffee_and_water_with_temperature");
                    return addCoffeeStepRemaining.getParameterTypes();
                } else if (stepModel.getId().equals("chemex_add_water")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "chemex_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();
                } else if (stepModel.getId().equals("chemex_add_remaining_water")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "chemex_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();
                } else if (stepModel.getId().equals("chemex_add_remaining_water_with_temperature")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "chemex_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();

                }
                return stepModel.getParameterTypes();
            case HARIO:
                if (stepModel.getId().equals("hario_stir_qty")) {
                    return stepModel.getParameterTypes();
                } else if (stepModel.getId().equals("hario_stir")) {
                    StepModel stirStepModel = new StepModel(database, "hario_stir_qty");
                    return stirStepModel.getParameterTypes();
                } else if (stepModel.getId().equals("hario_add_coffee_and_water")) {
                    StepModel addCoffeeStepRemaining = new StepModel(database, "hario_add_coffee_and_water_with_temperature");
                    return addCoffeeStepRemaining.getParameterTypes();
                } else if (stepModel.getId().equals("hario_add_water")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "hario_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();
                } else if (stepModel.getId().equals("hario_add_remaining_water")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "hario_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();
                } else if (stepModel.getId().equals("hario_add_remaining_water_with_temperature")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "hario_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();

                }
                return stepModel.getParameterTypes();
            case FRENCH_PRESS:
                if (stepModel.getId().equals("frenchpress_stir_qty")) {
                    return stepModel.getParameterTypes();
                } else if (stepModel.getId().equals("frenchpress_stir")) {
                    StepModel stirStepModel = new StepModel(database, "frenchpress_stir_qty");
                    return stirStepModel.getParameterTypes();
                } else if (stepModel.getId().equals("frenchpress_add_coffee_and_water")) {
                    StepModel addCoffeeStepRemaining = new StepModel(database, "frenchpress_add_coffee_and_water_with_temperature");
                    return addCoffeeStepRemaining.getParameterTypes();
                } else if (stepModel.getId().equals("frenchpress_add_water")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "frenchpress_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();
                } else if (stepModel.getId().equals("frenchpress_add_remaining_water")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "frenchpress_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();
                } else if (stepModel.getId().equals("frenchpress_add_remaining_water_with_temperature")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "frenchpress_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();

                }
                return stepModel.getParameterTypes();
            // Cupping maps its stir and its three reduced water forms in the same way; it has no
            // coffee-and-water id to map.
            case CUPPING:
                if (stepModel.getId().equals("cupping_stir_qty")) {
                    return stepModel.getParameterTypes();
                } else if (stepModel.getId().equals("cupping_stir")) {
                    StepModel stirStepModel = new StepModel(database, "cupping_stir_qty");
                    return stirStepModel.getParameterTypes();
                } else if (stepModel.getId().equals("cupping_add_water")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "cupping_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();
                } else if (stepModel.getId().equals("cupping_add_remaining_water")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "cupping_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();
                } else if (stepModel.getId().equals("cupping_add_remaining_water_with_temperature")) {
                    StepModel addRemainingWaterStep = new StepModel(database, "cupping_add_water_with_temperature");
                    return addRemainingWaterStep.getParameterTypes();

                }
                return stepModel.getParameterTypes();
            default:
                throw new IllegalStateException("Unknown method type: " + type.name());
        }
    }

    /**
     * Lists the steps whose duration is mandatory: the bloom and brew steps of each method, plus
     * the old id aeropress_brew_with_plunger. Cupping has no bloom id, so only cupping_brew is
     * listed for it. Each of these ids also gets 0 from getStepDuration.
     */
    public static boolean isStepDurationMandatory(String stepId) {
        return stepId.equals("aeropress_bloom")
                || stepId.equals("frenchpress_bloom")
                || stepId.equals("frenchpress_bloom")
                || stepId.equals("chemex_bloom")
                || stepId.equals("hario_bloom")
                || stepId.equals("aeropress_brew_with_plunger")
                || stepId.equals("aeropress_brew")
                || stepId.equals("cupping_brew")
                || stepId.equals("frenchpress_brew");
    }

    /**
     * Maps a step id to the string resource id of its display name. Variants of one step share a
     * name: the _qty, plain, with-temperature and remaining forms collapse to one resource, so the
     * name never tells them apart. The old ids grind_coffee_with_grinder, aeropress_stir_well_qty
     * and aeropress_brew_with_plunger are matched alongside their replacements.
     */
    public static int getStepDetailDataForId(String stepId) {
        switch (stepId) {
            case "grind_coffee_with_grinder":
            case "grind_coffee_to_size":
                return R.string.step_name_grind_coffee;
            case "aeropress_rinse_filter":
            case "chemex_rinse_filter":
            case "hario_rinse_filter":
                return R.string.step_name_rinse_filter;
            case "cupping_rinse_chemex_filter":
                return R.string.step_name_rinse_chemex_filter;
            case "cupping_rinse_hario_filter":
                return R.string.step_name_rinse_hario_filter;
            case "aeropress_add_coffee_and_water_with_temperature":
            case "aeropress_add_coffee_and_water":
            case "chemex_add_coffee_and_water_with_temperature":
            case "chemex_add_coffee_and_water":
            case "frenchpress_add_coffee_and_water_with_temperature":
            case "hario_add_coffee_and_water":
            case "frenchpress_add_coffee_and_water":
            case "hario_add_coffee_and_water_with_temperature":
                return R.string.step_name_add_coffee_and_water;
            case "cupping_add_coffee_and_sniff":
                return R.string.step_name_add_coffee;
            case "aeropress_stir_qty":
            case "cupping_stir":
            case "frenchpress_stir_qty":
            case "hario_stir_qty":
            case "aeropress_stir":
            case "hario_stir":
            case "chemex_stir":
            case "cupping_stir_qty":
            case "frenchpress_stir":
            case "chemex_stir_qty":
            case "aeropress_stir_well_qty":
                return R.string.step_name_stir;
            case "add_water_with_temperature_to_cup":
            case "add_remaining_water_with_temperature_to_cup":
            case "add_water_to_cup":
                return R.string.step_name_add_water_into_cup;
            // Every add-water and remaining-water form of the four prefixed methods shares the
            // generic add-water name, whatever its temperature flag.
            case "frenchpress_add_water_with_temperature":
            case "aeropress_add_water_with_temperature":
            case "frenchpress_add_remaining_water":
            case "frenchpress_add_water":
            case "chemex_add_remaining_water_with_temperature":
            case "cupping_add_remaining_water_with_temperature":
            case "hario_add_water":
            case "hario_add_remaining_water":
            case "chemex_add_water":
            case "chemex_add_water_with_temperature":
            case "cupping_add_water_with_temperature":
            case "cupping_add_water":
            case "hario_add_water_with_temperature":
            case "aeropress_add_water":
            case "frenchpress_add_remaining_water_with_temperature":
            case "hario_add_remaining_water_with_temperature":
            case "aeropress_add_remaining_water_with_temperature":
            case "cupping_add_remaining_water":
            case "aeropress_add_remaining_water":
            case "chemex_add_remaining_water":
            case "add_remaining_water_to_cup":
                return R.string.step_name_add_water;
            case "aeropress_bloom":
            case "frenchpress_bloom":
            case "hario_bloom":
            case "chemex_bloom":
                return R.string.step_name_bloom;
            case "aeropress_brew_with_plunger":
            case "cupping_brew":
            case "aeropress_brew":
            case "frenchpress_brew":
                return R.string.step_name_brew;
            case "cupping_clear":
                return R.string.step_name_clear;
            case "cupping_taste":
                return R.string.step_name_taste;
            case "aeropress_press":
                return R.string.step_name_press;
            case "hario_finish":
            case "chemex_finish":
                return R.string.step_name_trash_the_filter_with_grounds;
            case "cupping_filter_via_chemex":
                return R.string.step_name_filter_coffee_using_chemex;
            case "frenchpress_plunge_press":
                return R.string.step_name_plunge_press;
            case "cupping_filter_via_hario":
                return R.string.step_name_filter_coffee_using_hario;
            // Both wiggle forms share one name, as with the stir forms above.
            case "aeropress_turbulent_wiggle":
            case "aeropress_turbulent_wiggle_qty":
                return R.string.step_name_turbulent_wiggle;
            // An unknown id throws instead of returning a fallback resource, so every id a recipe
            // can contain needs a case here and in getStepDuration.
            default:
                throw new IllegalStateException("Unknown step id: " + stepId);
        }
    }

    /**
     * Returns a fixed default duration for each step id, drawn from the values 0, 40, 20, 30 and
     * 10. Three separate case groups all return 20 and are split only by kind of step. For example
     * chemex_rinse_filter gives 40 and chemex_stir_qty gives 10. An unknown id, including any
     * cascara id, throws as in getStepDetailDataForId.
     */
    public static int getStepDuration(String stepId) {
        switch (stepId) {
            case "grind_coffee_with_grinder":
            case "grind_coffee_to_size":
            case "hario_bloom":
            case "aeropress_brew_with_plunger":
            case "cupping_brew":
            case "aeropress_brew":
            case "frenchpress_brew":
            case "aeropress_bloom":
            case "frenchpress_bloom":
            case "chemex_bloom":
            case "cupping_taste":
            case "aeropress_press":
                // Grind, bloom, brew, taste and press get 0; every id accepted by
                // isStepDurationMandatory is in this group.
                return 0;
            case "aeropress_rinse_filter":
            case "chemex_rinse_filter":
            case "hario_rinse_filter":
            case "cupping_filter_via_chemex":
            case "cupping_filter_via_hario":
                return 40;
            case "aeropress_add_coffee_and_water_with_temperature":
            case "aeropress_add_coffee_and_water":
            case "chemex_add_coffee_and_water_with_temperature":
            case "chemex_add_coffee_and_water":
            case "frenchpress_add_coffee_and_water_with_temperature":
            case "hario_add_coffee_and_water":
            case "frenchpress_add_coffee_and_water":
            case "hario_add_coffee_and_water_with_temperature":
                return 20;
            case "cupping_clear":
            case "frenchpress_plunge_press":
            case "cupping_add_coffee_and_sniff":
            case "hario_finish":
            case "chemex_finish":
                return 20;
            case "add_water_with_temperature_to_cup":
            case "add_remaining_water_with_temperature_to_cup":
            case "add_water_to_cup":
            case "frenchpress_add_water_with_temperature":
            case "aeropress_add_water_with_temperature":
            case "frenchpress_add_remaining_water":
            case "frenchpress_add_water":
            case "chemex_add_remaining_water_with_temperature":
            case "cupping_add_remaining_water_with_temperature":
            case "hario_add_water":
            case "hario_add_remaining_water":
            case "chemex_add_water":
            case "chemex_add_water_with_temperature":
            case "cupping_add_water_with_temperature":
            case "cupping_add_water":
            case "hario_add_water_with_temperature":
            case "aeropress_add_water":
            case "frenchpress_add_remaining_water_with_temperature":
            case "hario_add_remaining_water_with_temperature":
            case "aeropress_add_remaining_water_with_temperature":
            case "cupping_add_remaining_water":
            case "aeropress_add_remaining_water":
            case "chemex_add_remaining_water":
            case "add_remaining_water_to_cup":
                return 20;
            case "cupping_rinse_chemex_filter":
            case "cupping_rinse_hario_filter":
                return 30;
            case "cupping_stir_qty":
            case "frenchpress_stir":
            case "chemex_stir_qty":
            case "aeropress_stir_well_qty":
            case "cupping_stir":
            case "aeropress_stir_qty":
            case "frenchpress_stir_qty":
            case "hario_stir_qty":
            case "aeropress_stir":
            case "hario_stir":
            case "chemex_stir":
            case "aeropress_turbulent_wiggle":
            case "aeropress_turbulent_wiggle_qty":
                return 10;
            default:
                throw new IllegalStateException("Unknown step id: " + stepId);
        }
    }


    /**
     * Maps three old ids to the ids that replaced them: grind_coffee_with_grinder,
     * aeropress_brew_with_plunger and aeropress_stir_well_qty. Any other id, including a current
     * one, returns null, so a caller can read null as meaning no replacement is needed.
     */
    public static String getReplacementStepId(String stepId) {
        if (stepId.equals("grind_coffee_with_grinder")) {
            return "grind_coffee_to_size";
        } else if (stepId.equals("aeropress_brew_with_plunger")) {
            return "aeropress_brew";
        } else if (stepId.equals("aeropress_stir_well_qty")) {
            return "aeropress_stir_qty";
        }
        return null;
    }

    /**
     * Returns the formatted total water poured up to and including the step at selectedStep, for
     * the recipe scaled by quantity and multiplier. It finds the water ingredient, converts it to
     * the user's water measure and scales it to allWater, then replays the steps in order.
     * stepModels and the recipe's steps JSON array are read at the same index, so both must list
     * the steps in the same order.
     */
    public static String getAllWaterToStep(Context context, int selectedStep, RecipeModel recipeModel, List<StepModel> stepModels, float quantity, double multiplier) {
        double allWater = 0.0F;
        double waterToStep = 0.0F;
        double gramsOrML = 0.0F;
        String watterMeasureUnit = "";
        try {
            // Scans every ingredient; if more than one has the water measure, the last one wins.
            // With none, gramsOrML stays 0 and the unit stays empty, so the result is "0 " with no
            // unit. An exception part way stops the scan and keeps what was read before it.
            for (int i = 0; i < recipeModel.getIngridients().length(); ++i) {
                IngredientModel ingredientModel = new IngredientModel(recipeModel.getIngridients().getJSONObject(i));
                switch (ingredientModel.getMeasure()) {
                    case "water":
                        // The ingredient is converted to the measure chosen in Settings before its
                        // value and unit are read. The total therefore shares one unit with every
                        // absolute amount that addWater converts to that same measure.
                        ingredientModel.convertValue(Settings.getWatterMeasure(context));
                        gramsOrML = ingredientModel.getValue().floatValue();
                        watterMeasureUnit = ingredientModel.getUnit();
                        break;
                }
            }
        } catch (Exception ex) {

        }
        // Scales the base amount: 250 of water with quantity 2 and multiplier 1.5 gives allWater
        // 750. Percentage and fraction parameters are later taken of this already scaled figure.
        allWater = gramsOrML * quantity * multiplier;

        // Each entry of this array is a step's saved state, which addWater checks against the
        // model at the same index.
        JSONArray steps = recipeModel.getSteps();

        StepModel currentStep;
        // Loops over all step models but acts only on indices up to selectedStep. An exception in
        // one step is caught and leaves the running total unchanged, and the loop goes on with the
        // next step.
        for (int i = 0; i < stepModels.size(); ++i) {
            currentStep = stepModels.get(i);
            try {
                // <= includes the selected step itself, while getRemainingWater stops before it.
                // With selectedStep -1 no step counts and the result is 0.
                if (i <= selectedStep) {
                    // Checked before the WATER parameter test, so a remaining-water step never
                    // goes through addWater even if it has a WATER parameter.
                    if (isRemainingWaterStep(recipeModel.getMethod(), currentStep.getId())) {
                        // a "remaining water" step fills up to the full amount
                        waterToStep = allWater;
                    } else if (currentStep.getParameterTypes().contains(StepModel.ParameterType.WATER)) {
                        // Example: with allWater 500, a first step of 20 % adds 100 and a later
                        // step with unit / and value 2 adds 250, so selecting the later step gives
                        // 350. A remaining-water step between them would first set the total to
                        // 500, and the later step would then add its 250 on top.
                        waterToStep = addWater(context, waterToStep, allWater, steps.getJSONObject(i), currentStep, quantity, multiplier);
                    }
                }
            } catch (Exception ex) {

            }
        }
        // Clamped to 0 for display. addWater only adds, so the total drops below 0 only when a
        // parameter value is negative.
        if (waterToStep < 0) {
            waterToStep = 0;
        }
        DecimalFormat decimalFormat;
        // Ounces are shown with two decimals and any other unit as a whole number. DecimalFormat
        // rounds half-even by default, so 350.5 shows as "350" and 351.5 as "352". The separators
        // follow the default locale.
        if (watterMeasureUnit.equals("oz")) {
            decimalFormat = new DecimalFormat("0.00");
        } else {
            decimalFormat = new DecimalFormat("0");
        }

        return decimalFormat.format(waterToStep) + " " + watterMeasureUnit;
    }

    /**
     * Returns the formatted water still left to pour before the step at selectedStep. It starts
     * from the full scaled amount and subtracts each earlier step's water through deductWater. The
     * ingredient lookup, scaling, index pairing between stepModels and the steps JSON, error
     * handling and formatting all match getAllWaterToStep.
     */
    public static String getRemainingWater(Context context, int selectedStep, RecipeModel recipeModel, List<StepModel> stepModels, float quantity, double multiplier) {
        double allWater = 0.0F;
        double remainingWater = 0.0F;

        double gramsOrML = 0.0F;
        String watterMeasureUnit = "";
        try {
            for (int i = 0; i < recipeModel.getIngridients().length(); ++i) {
                IngredientModel ingredientModel = new IngredientModel(recipeModel.getIngridients().getJSONObject(i));
                switch (ingredientModel.getMeasure()) {
                    case "water":
                        ingredientModel.convertValue(Settings.getWatterMeasure(context));
                        gramsOrML = ingredientModel.getValue().floatValue();
                        watterMeasureUnit = ingredientModel.getUnit();
                        break;
                }
            }
        } catch (Exception ex) {

        }
        allWater = gramsOrML * quantity * multiplier;
        // Starts from the full amount, so with selectedStep 0 nothing is deducted and the whole
        // scaled water is reported.
        remainingWater = allWater;


        JSONArray steps = recipeModel.getSteps();

        StepModel currentStep;
        for (int i = 0; i < stepModels.size(); ++i) {
            currentStep = stepModels.get(i);
            try {
                // Strict < leaves out the selected step, so the result is what is left before that
                // step pours. With allWater 500 and a first step of 20 %, selecting the second
                // step reports 400.
                if (i < selectedStep) {
                    if (isRemainingWaterStep(recipeModel.getMethod(), currentStep.getId())) {
                        // A remaining-water step uses up everything, so any later water step
                        // deducts from 0 and the value goes negative until the clamp below.
                        remainingWater = 0;
                    } else if (currentStep.getParameterTypes().contains(StepModel.ParameterType.WATER)) {
                        // Steps without a WATER parameter leave remainingWater as it is.
                        remainingWater = deductWater(context, remainingWater, allWater, steps.getJSONObject(i), currentStep, quantity, multiplier);
                    }
                }
            } catch (Exception ex) {

            }
        }
        // Steps that together ask for more than allWater, or a water step after a remaining-water
        // step, leave a negative value; it is shown as 0.
        if (remainingWater < 0) {
            remainingWater = 0;
        }
        DecimalFormat decimalFormat;
        if (watterMeasureUnit.equals("oz")) {
            decimalFormat = new DecimalFormat("0.00");
        } else {
            decimalFormat = new DecimalFormat("0");
        }

        return decimalFormat.format(remainingWater) + " " + watterMeasureUnit;
    }

    /**
     * Computes one step's deduction from the step's saved state in the recipe JSON, as the mirror
     * of addWater with the sign reversed. The state applies only when its templateId equals the
     * model's id and it has a parameters array. Otherwise, or on any JSON error, remainingWater
     * comes back unchanged.
     */
    private static double deductWater(Context context, double remainingWater, double allWater, JSONObject state, StepModel currentStep, float quantity, double multiplier) {
        String measureUnit = Settings.getWatterMeasure(context);
        try {
            // A state and model at the same index that carry different ids give no deduction at
            // all.
            if (state.getString("templateId").equals(currentStep.getId()) && state.has("parameters")) {
                JSONArray parameters = state.getJSONArray("parameters");
                // Parameters are checked in array order. The first one with a recognised unit ends
                // the loop by returning, so any later water parameter of the same step is ignored.
                for (int j = 0; j < parameters.length(); ++j) {
                    JSONObject parameter = parameters.getJSONObject(j);

                    String unit = parameter.getString("unit");
                    // Parameters with any other unit are skipped and the loop moves on to the next
                    // one.
                    if (unit.equals("%")) {

                        Integer value = parameter.getInt("value");
                        // Percent of the scaled total: allWater 500 gives 5 per percent, so a
                        // value of 20 deducts 100. getInt reads the value as an integer.
                        double percentageOfStep = allWater / 100;
                        double deductWaterValue = percentageOfStep * value;
                        return remainingWater - deductWaterValue;
                    } else if (unit.equals("/")) {
                        Integer value = parameter.getInt("value");
                        // Fraction of the scaled total: allWater 500 with value 4 deducts 125.
                        double deductWaterValue = allWater / value;
                        return remainingWater - deductWaterValue;
                    } else if (unit.equals("ml") || unit.equals("g") || unit.equals("oz")) {
                        // Absolute amounts are narrowed to float and then converted from their own
                        // unit to the Settings water measure through Convertor.
                        float value = Double.valueOf(parameter.getDouble("value")).floatValue();
                        double deductWaterValue = Convertor.convert(unit, measureUnit, value);

                        // Percent and fraction amounts are taken of allWater and so already
                        // include the scaling, but an absolute amount is multiplied by quantity
                        // and multiplier here. For example 100 ml with quantity 2 and multiplier
                        // 1.0 deducts 200 if the conversion leaves it at 100.
                        return remainingWater - deductWaterValue * quantity * multiplier;
                    }
                }
            }
        } catch (Exception ex) {

        }
        // Reached when the state does not match, has no parameter with a recognised unit, or fails
        // to parse.
        return remainingWater;
    }


    /**
     * Adds one step's water to the running total, with the same matching and unit rules as
     * deductWater. Percent and fraction amounts are taken of the scaled allWater. Absolute ml, g
     * or oz values are converted to the Settings measure and then scaled by quantity and
     * multiplier. Only the first parameter with a recognised unit counts, and a mismatched or
     * unreadable state leaves waterToStep unchanged.
     */
    private static double addWater(Context context, double waterToStep, double allWater, JSONObject state, StepModel currentStep, float quantity, double multiplier) {
        String measureUnit = Settings.getWatterMeasure(context);
        try {
            // Both the id match and the presence of parameters are required; a state with a
            // different templateId adds nothing.
            if (state.getString("templateId").equals(currentStep.getId()) && state.has("parameters")) {
                JSONArray parameters = state.getJSONArray("parameters");
                for (int j = 0; j < parameters.length(); ++j) {
                    JSONObject parameter = parameters.getJSONObject(j);

                    String unit = parameter.getString("unit");
                    if (unit.equals("%")) {

                        Integer value = parameter.getInt("value");
                        double percentageOfStep = allWater / 100;
                        double addWaterValue = percentageOfStep * value;
                        // Example: waterToStep 100, allWater 500 and value 30 give 100 + 150 =
                        // 250.
                        return waterToStep + addWaterValue;
                    } else if (unit.equals("/")) {
                        Integer value = parameter.getInt("value");
                        // A value of 3 with allWater 600 adds 200, one third of the total.
                        double addWaterValue = allWater / value;
                        return waterToStep + addWaterValue;
                    } else if (unit.equals("ml") || unit.equals("g") || unit.equals("oz")) {
                        float value = Double.valueOf(parameter.getDouble("value")).floatValue();
                        double addWaterValue = Convertor.convert(unit, measureUnit, value);

                        // An absolute 60 g with quantity 2 and multiplier 1.5 adds 180 if the
                        // conversion keeps it at 60.
                        return waterToStep + addWaterValue * quantity * multiplier;
                    }
                }
            }
        } catch (Exception ex) {

        }
        // Reached when nothing applies, so the running total passes through unchanged.
        return waterToStep;
    }


}
