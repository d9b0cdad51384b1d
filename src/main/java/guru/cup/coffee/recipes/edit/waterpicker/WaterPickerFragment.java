/*
 * Lets the user set a water amount by swiping up or down, and shows it as a wave level, a number
 * and a water-to-coffee ratio. The amount is kept as an integer progress, the count of unit steps
 * above the unit's minimum, clamped between 0 and the unit's maximum progress. Gestures change the
 * progress field through addWatter and deductWatter, which redraw through showWater. The wave
 * helper is built only in a runnable posted to the wave view. The host reads the result through
 * getWaterValue, and recreation keeps the progress through the saved state.
 */
package guru.cup.coffee.recipes.edit.waterpicker;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gelitenight.waveview.library.WaveView;

import guru.cup.coffee.R;
import guru.cup.db.model.IngredientModel;

public class WaterPickerFragment extends Fragment {

    private static final String WATER_PROGRESS_BUNDLE_KEY = "WATER_PROGRESS";
    private static final int WATER_INDICATOR_ITEM_COUNT = 31;
    private static final String USE_SECOND_EXTRA_KEY = "USE_SECOND";

    private GestureDetector mDetector;
    private WaveView waveView;
    private LinearLayout waterIndicatorContainer;
    private TextView waterAmountTv;
    private WaveHelper waveHelper;
    /**
     * Null until it is restored from saved state or computed from the ingredient in onCreateView;
     * the boxed type lets the code tell the two cases apart.
     */
    private Integer progress;
    private WaterUnitForWave waterUnitForWave;
    private TextView ratioTv;

    private IngredientModel waterIngredientModel;
    private float iceValue;
    private float coffeeValue;
    private GestureListener gestureListener;
    /**
     * The length of swipe, in pixels, that moves the progress by one step, read from a dimension
     * resource.
     */
    private int minumalwipeDistanceToChangeValue;
    /**
     * Selects the unit's second, lower minimum, which also raises the maximum progress; for grams
     * the minimum drops from 50 to 5 and the range grows from 60 to 69 steps.
     */
    private boolean useSecond;

    static WaterPickerFragment newInstance(IngredientModel ingredientModel, boolean useSecond, float coffeeValue, float iceValue) {
        WaterPickerFragment fragment = new WaterPickerFragment();
        Bundle args = new Bundle();
        args.putParcelable(WaterPickerActivity.WATER_INGREDIENT_EXTRAS_KEY, ingredientModel);
        args.putFloat(WaterPickerActivity.COFFEE_EXTRAS_KEY, coffeeValue);
        args.putFloat(WaterPickerActivity.ICE_EXTRAS_KEY, iceValue);
        args.putBoolean(USE_SECOND_EXTRA_KEY, useSecond);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The key is missing when the wave did not exist yet; the progress from the ingredient
        // then stays.
        if (savedInstanceState != null && savedInstanceState.containsKey(WATER_PROGRESS_BUNDLE_KEY)) {
            progress = savedInstanceState.getInt(WATER_PROGRESS_BUNDLE_KEY);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_water_picker, container, false);
        gestureListener = new GestureListener();
        mDetector = new GestureDetector(getContext(), gestureListener);
        view.setOnTouchListener(touchListener);
        minumalwipeDistanceToChangeValue = getResources().getDimensionPixelSize(R.dimen.swipe_value_change_offset);
        waterIngredientModel = null;
        if (getArguments() != null) {
            waterIngredientModel = getArguments().getParcelable(WaterPickerActivity.WATER_INGREDIENT_EXTRAS_KEY);
            coffeeValue = getArguments().getFloat(WaterPickerActivity.COFFEE_EXTRAS_KEY);
            iceValue = getArguments().getFloat(WaterPickerActivity.ICE_EXTRAS_KEY);
            useSecond = getArguments().getBoolean(USE_SECOND_EXTRA_KEY, false);
        }
        final WaterUnitForWave waterUnitForWave = this.waterUnitForWave = WaterUnitForWave.get(waterIngredientModel.getUnit());
        if (progress == null) {
            // Rounds to the nearest step, so a saved value opens as itself; for example, 2.6 oz
            // gives (2.6 - 1.8) / 0.1 = 8, which in floating point is just under 8.
            progress = calculateInitProgress(waterUnitForWave, waterIngredientModel.getValue());
        }
        ratioTv = view.findViewById(R.id.ratio);
        waterIndicatorContainer = view.findViewById(R.id.water_indicator_container);
        waveView = view.findViewById(R.id.wave_view);
        waterAmountTv = view.findViewById(R.id.water_amount);
        waveView.setShapeType(WaveView.ShapeType.SQUARE);
        waveView.setWaveColor(
                ContextCompat.getColor(getContext(), R.color.waterColorDark),
                ContextCompat.getColor(getContext(), R.color.waterColorLight)
        );
        if (coffeeValue <= 0) {
            ratioTv.setVisibility(View.INVISIBLE);
        }
        // The lambda reads the progress field when it runs, not when it is posted. A value
        // restored in onActivityCreated, which comes after onCreateView, is therefore the one the
        // wave starts at.
        waveView.post(() -> {
            waveHelper = createWaveHelper(waterUnitForWave, progress);
            waveHelper.start();
            waveHelper.changeProgress(progress);
        });
        // Also posted, so the tick marks are added after this method has returned and the view is
        // in place.
        waterIndicatorContainer.post(WaterPickerFragment.this::createWaterIndicatorItems);
        return view;
    }

    @Override
    public void onDestroy() {
        // waveHelper is created only in the posted runnable, so it can still be null if the
        // fragment is destroyed first.
        if (waveHelper != null) {
            waveHelper.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the wave helper's progress, not the field. With no helper yet, nothing is saved
        // and the ingredient's value is used again on recreation.
        if (waveHelper != null) {
            outState.putInt(WATER_PROGRESS_BUNDLE_KEY, waveHelper.getCurrentProgressValue());
        }
    }

    private void addWatter(int value) {
        // Clamped to getMaxProgress; for grams without the second minimum, progress 58 plus 3
        // becomes 60.
        progress = progress += value;
        if (progress > getMaxProgress()) {
            progress = getMaxProgress();
        }
        showWater();
    }

    private void deductWatter(int value) {
        // Clamped at 0, the step that shows the unit's minimum.
        progress = progress -= value;
        if (progress < 0) {
            progress = 0;
        }
        showWater();
    }

    private int getMaxProgress() {
        return waterUnitForWave.getMaxProgress(useSecond);
    }

    private void showWater() {
        waveHelper.changeProgress(progress);
        setWaterAmountText(progress, waterUnitForWave);
    }

    /**
     * Uses the wave helper's progress and looks the unit up again from the ingredient; grams at
     * progress 20 give 20 * 5 + 50 = 150.
     */
    double getWaterValue() {
        WaterUnitForWave waterUnit = WaterUnitForWave.get(waterIngredientModel.getUnit());
        int progress = waveHelper.getCurrentProgressValue();
        return progress * waterUnit.moveSize + waterUnit.getMinValue(useSecond);
    }

    private WaveHelper createWaveHelper(WaterUnitForWave waterUnit, int progress) {
        setWaterAmountText(progress, waterUnit);
        // The wave is sized at 105 percent of the maximum progress, truncated to an int.
        int waveAmount = (int) (waterUnit.getMaxProgress(useSecond) / 100.0 * 105.0);
        return new WaveHelper(waveView, waveAmount, progress);
    }

    private int calculateInitProgress(WaterUnitForWave waterUnitForWave, float waterAmount) {
        // The inverse of getWaterValue: 150 g gives (150 - 50) / 5 = 20. The result is not
        // clamped, so an amount outside the unit's range maps below 0 or above the maximum.
        return (int) Math.round((waterAmount - waterUnitForWave.getMinValue(useSecond)) / waterUnitForWave.moveSize);
    }

    private void createWaterIndicatorItems() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Starts at 1, which gives 30 ticks: positions 10, 20 and 30 get the middle layout, 5, 15
        // and 25 the long one, and the rest the smallest.
        for (int i = 1; i < WATER_INDICATOR_ITEM_COUNT; i++) {
            View view = inflater.inflate(getIndicatorItemForPosition(i), null);
            // Zero height with weight 1 makes the linear layout share its space equally among the
            // ticks.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0
            );
            params.weight = 1;
            view.setLayoutParams(params);
            waterIndicatorContainer.addView(view);
        }
    }

    private double calculateRatio(double waterAmount) {
        // Ice counts with the water: 150 water, 0 ice and 10 coffee give 15. The ratio view is
        // hidden when coffee is 0 or less.
        return (waterAmount + iceValue) / coffeeValue;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private boolean cancelFastAnim = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Resets the applied distance at the start or cancel of each gesture, so every swipe
            // is measured from zero.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                gestureListener.total = 0;
            }
            return mDetector.onTouchEvent(event);
        }
    };

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * The part of the swipe length already turned into steps during the current gesture.
         */
        private float total;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float x = e1.getX();
            float y = e1.getY();
            float distance = getDistance(x, y, e2);
            float offset;
            // offset is the length not yet applied. The sign of distanceY, which is positive when
            // the finger moved up since the last event, decides whether water is added or removed.
            if (total > distance) {
                offset = total - distance;
            } else {
                offset = distance - total;
            }
            if (distanceY > 0) {
                if (offset > minumalwipeDistanceToChangeValue) {
                    // Only whole steps count: with a 20 px threshold, an offset of 65 gives 3
                    // steps. total then jumps to the current distance, so the 5 px left over is
                    // dropped rather than carried.
                    int interCount  = (int) (offset / minumalwipeDistanceToChangeValue);
                    addWatter(interCount);
                    total = distance;
                }
            } else {
                if (offset > minumalwipeDistanceToChangeValue) {
                    int interCount  = (int) (offset / minumalwipeDistanceToChangeValue);
                    deductWatter(interCount);
                    total = distance;
                }
            }
            return true;
        }

        /**
         * Adds up straight segments from the gesture's first point, through e2's batched
         * historical points, to its current point, using only the first pointer. The historical
         * points cover only this event's batch, so the first segment goes straight from the down
         * point.
         */
        private float getDistance(float x, float y, MotionEvent e2) {
            float distance = 0;
            int historySize = e2.getHistorySize();
            for (int index = 0; index < historySize; index++) {
                float currentX = e2.getHistoricalX(0, index);
                float currentY = e2.getHistoricalY(0, index);
                distance += Math.sqrt(
                        (currentX - x) * (currentX - x)
                                + (currentY - y) * (currentY - y)
                );
                x = currentX;
                y = currentY;
            }
            distance += Math.sqrt(
                    (e2.getX(0) - x) * (e2.getX(0) - x)
                            + (e2.getY(0) - y) * (e2.getY(0) - y)
            );
            return distance;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true on down is what lets the detector go on to report scrolls for this
            // gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are consumed and change nothing; only scroll steps move the amount.
            return true;
        }
    }

    /**
     * Rounds half up to the given number of decimal places: 2.6000000000000005 with exponent 1
     * gives 26 / 10.0 = 2.6.
     */
    private double round(double value, int exponent) {
        final int base = (int) Math.pow(10, exponent);
        return (Math.round(value * base)) / (double) base;
    }

    private int getIndicatorItemForPosition(int i) {
        if (i % 10 == 0) {
            return R.layout.water_picker_indicator_item_middle;
        }
        if (i % 5 == 0) {
            return R.layout.water_picker_indicator_item_long;
        }
        return R.layout.water_picker_indicator_item_smallest;
    }

    private void setWaterAmountText(int progress, WaterUnitForWave waterUnit) {
        // Computed from the progress as in getWaterValue, then rounded to one decimal to hide
        // floating-point error.
        double currentWaterValue = progress * waterUnit.moveSize + waterUnit.getMinValue(useSecond);
        ratioTv.setText(getString(R.string.fragment_recipe_detail_ratio, calculateRatio(currentWaterValue)));
        double value = round(currentWaterValue, 1);
        // Ounces show one decimal, such as 2.6 oz; grams and milliliters are cut to whole numbers,
        // such as 150 g.
        if (waterUnit == WaterUnitForWave.OUNCE) {
            waterAmountTv.setText(String.format("%s %s", value, waterUnit.name));
        } else {
            waterAmountTv.setText(String.format("%d %s", (int) value, waterUnit.name));
        }
    }

    /**
     * The step size and range for each unit. minValue applies normally and secondMinValue when
     * useSecond is set, and both share maxValue.
     */
    private enum WaterUnitForWave {
        GRAM("g", 50, 5, 350, 5),
        MILLILITER("ml", 50, 5, 350, 5),
        OUNCE("oz", 1.8, 0.2, 12.3, 0.1);

        private final String name;
        private final double minValue;
        private final double maxValue;
        private final double secondMinValue;
        private final double moveSize;

        WaterUnitForWave(String name, double minValue, double secondMinValue, double maxValue, double moveSize) {
            this.name = name;
            this.minValue = minValue;
            this.secondMinValue = secondMinValue;
            this.maxValue = maxValue;
            this.moveSize = moveSize;
        }

        private int getMaxProgress(boolean useSecond) {
            // Truncates to whole steps: grams give (350 - 50) / 5 = 60.
            return (int) ((maxValue - getMinValue(useSecond)) / moveSize);
        }

        private double getMinValue(boolean useSecond) {
            return useSecond ? secondMinValue : minValue;
        }

        /**
         * Matches the ingredient's unit string exactly against g, ml and oz; any other value, null
         * included, throws.
         */
        static WaterUnitForWave get(String unit) {
            for (WaterUnitForWave u : values()) {
                if (u.name.equals(unit)) {
                    return u;
                }
            }
            throw new IllegalStateException("Unknown value: " + unit);
        }
    }
}
