/*
 * Shows a radial dial for seconds with a text readout of a minute-and-second value, keeping the
 * choice in selectedTimePoint, which the hosting activity reads when saving. The arguments built
 * by newInstance supply the starting value, an optional estimate and the button flag. onCreateView
 * restores a saved selection if one exists and otherwise copies the original. Each dial pick
 * arrives in onValueSelected, which adjusts the minute when the hand crosses between 59 and 0,
 * then stores the second and refreshes the text. The reset and estimate buttons replace the
 * selection and move the dial, and the fragment also serves as the dial's controller, rounding
 * values through the limiter.
 */
package guru.cup.coffee.recipes.edit.timepicker;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.edit.timepicker.clockview.DefaultTimepointLimiter;
import guru.cup.coffee.recipes.edit.timepicker.clockview.RadialPickerLayout;
import guru.cup.coffee.recipes.edit.timepicker.clockview.TimePickerController;
import guru.cup.coffee.recipes.edit.timepicker.clockview.TimePointLimiter;

public class TimePickerFragment extends Fragment
        implements
        TimePickerController,
        RadialPickerLayout.OnValueSelectedListener {

    private TextView time;

    private View holder;

    /**
     * A view that fades out after the first dial pick; its tag marks that the fade has started.
     */
    private View rotateHolder;

    private TimePoint originalTimePoint;

    private RadialPickerLayout radialPickerLayout;

    /**
     * Used only by roundToNearest, which the dial calls as its controller.
     */
    private TimePointLimiter mLimiter = new DefaultTimepointLimiter();

    private static final String SELECTED_TIME_POINT_BUNDLE_KEY = "SELECTED_TIME_POINT";

    /**
     * Mutable and edited in place by onValueSelected; the activity reads this same object when
     * saving.
     */
    private TimePoint selectedTimePoint;

    private TimePoint estimatedTimePoint;



    public static TimePickerFragment newInstance(TimePoint timePoint, TimePoint estimatedTimePoint, boolean showEstimateButton) {
        TimePickerFragment fragment = new TimePickerFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(TimePickerActivity.TIME_POINT_EXTRA_KEY, timePoint);

        if (estimatedTimePoint != null) {
            bundle.putParcelable(TimePickerActivity.ESTIMATED_TIME_POINT_EXTRA_KEY, estimatedTimePoint);
        }

        bundle.putBoolean(TimePickerActivity.SHOW_ESTIMATE_BUTTON, showEstimateButton);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_picker, container, false);

        // Stays true when there are no arguments, matching the activity's default.
        boolean showEstimateButton = true;

        if (getArguments() != null) {
            originalTimePoint = getArguments().getParcelable(TimePickerActivity.TIME_POINT_EXTRA_KEY);

            if (getArguments().containsKey(TimePickerActivity.ESTIMATED_TIME_POINT_EXTRA_KEY)) {
                estimatedTimePoint = getArguments().getParcelable(TimePickerActivity.ESTIMATED_TIME_POINT_EXTRA_KEY);
            }

            // newInstance always stores this flag, so the false default of getBoolean applies only
            // to arguments built some other way.
            showEstimateButton = getArguments().getBoolean(TimePickerActivity.SHOW_ESTIMATE_BUTTON);
        }


        if (savedInstanceState != null) {
            selectedTimePoint = savedInstanceState.getParcelable(SELECTED_TIME_POINT_BUNDLE_KEY);
        }

        // A copy, so the in-place setMinute and setSecond edits leave originalTimePoint unchanged.
        selectedTimePoint = selectedTimePoint == null ? new TimePoint(originalTimePoint) : selectedTimePoint;


        time = view.findViewById(R.id.time);
        Button reset = view.findViewById(R.id.reset);
        Button resetToExpectedButton = view.findViewById(R.id.estimate);

        radialPickerLayout = view.findViewById(R.id.time_picker);
        holder = view.findViewById(R.id.frameLayout);
        rotateHolder = view.findViewById(R.id.rotateHolder);


        // Initialized with the current selection, so after recreation the dial matches the
        // restored text.
        radialPickerLayout.initialize(getContext(), this, selectedTimePoint, true);
        radialPickerLayout.setOnValueSelectedListener(this);


        if (showEstimateButton) {
            resetToExpectedButton.setVisibility(View.VISIBLE);

        } else {
            resetToExpectedButton.setVisibility(View.INVISIBLE);

        }

        time.setText(formatTimePoint(selectedTimePoint));

        resetToExpectedButton.setOnClickListener(v -> {
            if (estimatedTimePoint == null) {
                // With no estimate, the button falls back to 0:00, the same as reset.
                selectedTimePoint = new TimePoint(0);
            } else {
                // A copy, so later second picks through setSecond leave estimatedTimePoint as it is.
                selectedTimePoint = new TimePoint(estimatedTimePoint);
            }
            time.setText(formatTimePoint(selectedTimePoint));
            radialPickerLayout.setItem(1, selectedTimePoint);
        });

        reset.setOnClickListener(v -> {
            selectedTimePoint = new TimePoint(0, 0);
            time.setText(formatTimePoint(selectedTimePoint));
            radialPickerLayout.setItem(1, selectedTimePoint);

        });

        // Consume all touches on the holder so they don't reach views beneath it
        holder.setOnTouchListener(new View.OnTouchListener() {
            // The listener only swallows events and never performs a click, so the accessibility
            // lint warning is suppressed.
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets a recreated fragment keep the user's pick instead of reverting to the original; it
        // is read back in onCreateView.
        outState.putParcelable(SELECTED_TIME_POINT_BUNDLE_KEY, selectedTimePoint);
    }

    /**
     * Returns the live object, not a copy.
     */
    TimePoint getSelectedTimePoint() {
        return selectedTimePoint;
    }

    /**
     * Examples: 0:00 gives "0 s", 2:05 gives "2:05", 0:07 gives "0:07", 1:30 gives "1:30", and
     * null gives an empty string.
     */
    private String formatTimePoint(TimePoint timePoint) {
        if (timePoint == null) {
            return "";
        }

        int min = timePoint.getMinute();
        int sec = timePoint.getSecond();

        String result;

        if (min == 0 && sec == 0) {
            result = "0 s";
        } else if (sec < 10) {
            result = min + ":0" + sec;
        } else {
            result = min + ":" + sec;
        }

        return result;
    }

    @Override
    public TimePoint roundToNearest(TimePoint timePoint, TimePoint.TYPE forcedToType) {
        // Passes SECOND as the resolution for the limiter.
        return mLimiter.roundToNearest(timePoint, forcedToType, TimePoint.TYPE.SECOND);
    }

    @Override
    public void onValueSelected(TimePoint timePoint) {
        String description = getString(R.string.mdtp_second_picker_description);
        radialPickerLayout.setContentDescription(description + ": " + timePoint.getSecond());

        // Carry the minute over when the second hand wraps past 59 / 0
        if (timePoint.getSecond() == 0 && selectedTimePoint.getSecond() == 59) {
            // Forward wrap: the previous second was 59 and the new one is 0, so the minute becomes
            // one more than the incoming point's minute.
            int min = timePoint.getMinute();
            min++;
            selectedTimePoint.setMinute(min);

        } else if (timePoint.getSecond() == 59 && selectedTimePoint.getSecond() == 0) {
            // Backward wrap from 0 to 59 lowers the minute by one but never below zero.
            int min = timePoint.getMinute() == 0 ? 0 : timePoint.getMinute() - 1;
            selectedTimePoint.setMinute(min);
        }

        // Must run after the wrap checks, because it overwrites the previous second that those
        // checks compare against.
        onTimePointSelected(timePoint);

        // The fade runs only once: it is skipped when the view is already hidden or the tag is
        // set, and the shown code never clears the tag.
        if (rotateHolder.getVisibility() != View.VISIBLE || rotateHolder.getTag() != null) return;

        rotateHolder.setTag("animRunning");

        Animation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setDuration(300L);

        // An AlphaAnimation does not change the view's alpha property, so the view itself is made
        // fully opaque for the fade to start from.
        rotateHolder.setAlpha(1);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the view once the fade ends, because the animation's effect is not kept
                // after it finishes.
                rotateHolder.setVisibility(View.INVISIBLE);
            }
        });

        rotateHolder.startAnimation(animation);


    }

    private void onTimePointSelected(TimePoint timePoint) {
        selectedTimePoint.setSecond(timePoint.getSecond());
        time.setText(formatTimePoint(selectedTimePoint));
    }
}
