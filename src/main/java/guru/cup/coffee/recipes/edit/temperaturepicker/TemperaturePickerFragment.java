/*
 * Shows a vertical temperature picker: dragging up or down changes an integer temperature, a bar's
 * height is scaled to it within the unit's range, and a label shows it with a degree sign. Touches
 * pass through touchListener, which resets the gesture accumulator on down or cancel, to a
 * GestureDetector. Its GestureListener turns drag length into step counts for addTemp and
 * deductTemp. The start value comes from saved state or else the IngredientModel argument, whose
 * unit string picks Celsius or Fahrenheit limits and step size. showTemp and the tick marks are
 * posted to run after layout, because bar heights depend on measured sizes.
 */
package guru.cup.coffee.recipes.edit.temperaturepicker;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import guru.cup.coffee.R;
import guru.cup.db.model.IngredientModel;

public class TemperaturePickerFragment extends Fragment {

    private static final String TEMPERATURE_BUNDLE_KEY = "TEMPERATURE";
    private static final int INDICATOR_ITEM_COUNT = 45;

    private GestureDetector mDetector;
    /**
     * Boxed so that null means nothing was restored; onCreateView then falls back to the model's
     * value.
     */
    private Integer temperature;
    /**
     * Cached on first positive read, because showTemp later resizes the indicator itself and its
     * height would no longer be the full scale.
     */
    private Integer totalHeight;

    private IngredientModel temperatureIngredientModel;

    private TextView temperatureTv;
    private View temperatureIndicator;
    private LinearLayout temperatureIndicatorContainer;

    /**
     * Pixel distance a drag must exceed before the temperature moves one step.
     */
    private int minumalwipeDistanceToChangeValue;

    private GestureListener gestureListener;

    private TemperatureUnit temperatureUnit;

    /**
     * Per-unit limits and step: moveSize is the number of degrees one step moves. Fahrenheit moves
     * 2 per step within 50 to 212, and Celsius moves 1 within 10 to 100.
     */
    private enum TemperatureUnit {
        FAHRENHEIT("F", 50, 212, 2),
        CELSIUS("C", 10, 100, 1);

        private final String name;
        private final int minValue;
        private final int maxValue;
        private final int moveSize;

        TemperatureUnit(String name, int minValue, int maxValue, int moveSize) {
            this.name = name;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.moveSize = moveSize;
        }

        private int getMaxProgress() {
            return maxValue - minValue;
        }

        /**
         * Matches the model's unit string against "F" and "C"; any other unit throws
         * IllegalStateException, which onCreateView does not catch.
         */
        private static TemperatureUnit get(String name) {
            for (TemperatureUnit temperatureUnit : TemperatureUnit.values()) {
                if (temperatureUnit.name.equals(name)) {
                    return temperatureUnit;
                }
            }
            throw new IllegalStateException("Unknown value: " + name);
        }
    }

    @NonNull
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A new or cancelled touch resets the accumulated distance to zero, so each drag is
            // measured on its own.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_CANCEL) {
                gestureListener.total = 0;
            }

            // GestureListener.onDown returns true, so the detector keeps receiving the rest of the
            // gesture.
            return mDetector.onTouchEvent(event);
        }
    };

    /**
     * Passes the model in fragment arguments so it is still there when the fragment is recreated.
     */
    static TemperaturePickerFragment newInstance(IngredientModel temperatureIngredientModel) {
        TemperaturePickerFragment fragment = new TemperaturePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(TemperaturePickerActivity.TEMPERATURE_INGREDIENT_BUNDLE_KEY, temperatureIngredientModel);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_temperature_picker, container, false);

        gestureListener = new GestureListener();
        mDetector = new GestureDetector(getContext(), gestureListener);
        view.setOnTouchListener(touchListener);
        minumalwipeDistanceToChangeValue = getResources().getDimensionPixelSize(R.dimen.swipe_value_change_offset);

        // Saved state takes precedence over the argument, so a rotation keeps the user's unsaved
        // choice. The model is still read below because the unit comes from it.
        if (savedInstanceState != null) {
            temperature = savedInstanceState.getInt(TEMPERATURE_BUNDLE_KEY);
        }

        if (getArguments() != null) {
            temperatureIngredientModel = getArguments().getParcelable(TemperaturePickerActivity.TEMPERATURE_INGREDIENT_BUNDLE_KEY);
        }

        if (temperature == null) {
            // Model values are floats; rounding gives the integer the picker steps on, e.g. 92.6
            // becomes 93.
            temperature = Math.round(temperatureIngredientModel.getValue());
        }
        temperatureUnit = TemperatureUnit.get(temperatureIngredientModel.getUnit());

        temperatureIndicator = view.findViewById(R.id.temperature_indicator);
        temperatureIndicatorContainer = view.findViewById(R.id.temperature_indicator_container);
        temperatureTv = view.findViewById(R.id.temperature);

        // Posted so it runs after the first layout pass, when the indicator has a measured height
        // to scale against.
        view.post(new Runnable() {
            @Override
            public void run() {
                showTemp();
            }
        });

        // Also posted until after layout; removeAllViews at its start keeps a repeated run from
        // duplicating the ticks.
        temperatureIndicatorContainer.post(this::createIndicatorItems);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateView restore the value being edited instead of the model's original.
        outState.putInt(TEMPERATURE_BUNDLE_KEY, temperature);
    }

    int getTemperature() {
        return temperature;
    }

    /**
     * Adds factor steps and clamps at maxValue, e.g. Celsius at 98 with factor 3 gives 101,
     * clamped to 100. At the maximum nothing changes and nothing is redrawn.
     */
    private void addTemp(int factor) {
        if (temperature.compareTo(temperatureUnit.maxValue) < 0) {
            temperature += temperatureUnit.moveSize * factor;
            if (temperature.compareTo(temperatureUnit.maxValue) > 0) {
                temperature = temperatureUnit.maxValue;
            }
            showTemp();
        }
    }

    /**
     * Mirrors addTemp but clamps at minValue, e.g. Fahrenheit at 54 with factor 3 gives 54 - 6 =
     * 48, clamped to 50. Unlike addTemp, it redraws even when already at the minimum.
     */
    private void deductTemp(int factor) {
        if (temperature.compareTo(temperatureUnit.minValue) > 0) {
            temperature -= temperatureUnit.moveSize * factor;
            if (temperature.compareTo(temperatureUnit.minValue) < 0) {
                temperature = temperatureUnit.minValue;
            }

        }
        showTemp();
    }

    private void showTemp() {
        int height = calculateHeightBasedOnProgress();
        animateTemperatureIndicator(temperatureIndicator, height);
        setTemperatureText(temperatureUnit);
    }

    /**
     * Maps the temperature linearly onto the cached full height: Celsius 55 on a 450 px bar gives
     * 450 / 90 * 45 = 225 px.
     */
    private int calculateHeightBasedOnProgress() {
        if (totalHeight == null || totalHeight <= 0) {
            totalHeight = temperatureIndicator.getHeight();
        }

        final int actualRange = temperature - temperatureUnit.minValue;
        final int maxRange = temperatureUnit.maxValue - temperatureUnit.minValue;
        return (int) (((double) totalHeight / (double)maxRange) * actualRange);
    }

    /**
     * Resizes the bar by changing its layout params height and requesting a new layout pass.
     */
    private void animateTemperatureIndicator(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.requestLayout();
    }

    private void createIndicatorItems() {
        temperatureIndicatorContainer.removeAllViews();
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        for (int i = 1; i <= INDICATOR_ITEM_COUNT; ++i) {
            View view = layoutInflater.inflate(getIndicatorItemForPosition(i), null);
            // Zero height with weight 1 makes the 45 ticks share the container's height evenly.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0
            );
            params.weight = 1;
            view.setLayoutParams(params);
            view.findViewById(R.id.item).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.temperaturePickerIndicator));
            temperatureIndicatorContainer.addView(view);
        }
    }

    /**
     * Picks the tick length by 1-based position: multiples of 10 are long, other multiples of 5
     * are middle, and the rest are smallest, e.g. 10 long, 15 middle, 7 smallest.
     */
    @LayoutRes
    private int getIndicatorItemForPosition(int position) {
        if (position % 10 == 0) {
            return R.layout.water_picker_indicator_item_long;
        } else if (position % 5 == 0) {
            return R.layout.water_picker_indicator_item_middle;
        } else {
            return R.layout.water_picker_indicator_item_smallest;
        }
    }

    private void setTemperatureText(TemperatureUnit temperatureUnit) {
        // Produces the number, a space, a degree sign and the unit letter, e.g. "93 °C".
        temperatureTv.setText(String.format("%d %s", temperature, "\u00B0" + temperatureUnit.name));
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Path length at which the last step was applied; onScroll measures new movement against
         * it.
         */
        private float total;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are consumed but do not change the value; only scroll steps do.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // start is the distance from the down point to the current point, routed through this
            // event's batched samples. change is how far that distance has moved since the last
            // applied step, in either direction.
            float start =  getDistance(e1.getX(), e1.getY(), e2);
            float change = 0;
            if (total > start) {
                change = total - start;
            } else {
                change = start - total;
            }

            // Scrolling up raises the temperature, scrolling down lowers it
            if (distanceY > 0) {
                if (change > minumalwipeDistanceToChangeValue) {
                    // The threshold must be strictly exceeded, and several widths become several
                    // steps: with a 20 px threshold, 65 px gives factor 3. Setting total to start
                    // then drops the 5 px remainder.
                    int factor = (int) (change / minumalwipeDistanceToChangeValue);
                    addTemp(factor);
                    total = start;
                }
            } else {
                if (change > minumalwipeDistanceToChangeValue) {
                    int factor = (int) (change / minumalwipeDistanceToChangeValue);
                    deductTemp(factor);
                    total = start;
                }
            }
            return true;
        }

        // Length of the path travelled by the first pointer, including its historical points
        private float getDistance(float x, float y, MotionEvent e) {
            float total = 0;
            float curX = x;
            float curY = y;
            // Only the samples batched into this event are available, so the first segment runs
            // straight from the down point to the oldest of them.
            for (int i = 0; i < e.getHistorySize(); ++i) {
                float tmpX = e.getHistoricalX(0, i);
                float tmpY = e.getHistoricalY(0, i);
                float deltaX = tmpX - curX;
                float deltaY = tmpY - curY;
                total += Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
                curX = tmpX;
                curY = tmpY;
            }

            // Closes the path with the segment from the last sample, or from the down point if
            // there is none, to the current point.
            float deltaX = e.getX(0) - curX;
            float deltaY = e.getY(0) - curY;
            total += Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));

            return total;
        }
    }
}
