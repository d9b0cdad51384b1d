package guru.cup.coffee.recipes.edit.timepicker.clockview;

import android.os.Parcel;

import guru.cup.coffee.recipes.edit.timepicker.TimePoint;

/**
 * Limits nothing: every time point is in range and kept as it is.
 */
public class DefaultTimepointLimiter implements TimePointLimiter {

    @Override
    public TimePoint roundToNearest(TimePoint time, TimePoint.TYPE timeOfDay, TimePoint.TYPE currentItemShowing) {
        return time;
    }

    @Override
    public boolean isOutOfRange(TimePoint time, int index, TimePoint.TYPE timeOfDay) {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
