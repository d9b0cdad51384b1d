/*
 * A Parcelable limiter that rounds time points to allowed values and tells whether a time at a
 * given index is out of range.
 */
package guru.cup.coffee.recipes.edit.timepicker.clockview;

import android.os.Parcelable;

import guru.cup.coffee.recipes.edit.timepicker.TimePoint;

public interface TimePointLimiter extends Parcelable {
    TimePoint roundToNearest(TimePoint time, TimePoint.TYPE timeOfDay, TimePoint.TYPE currentItemShowing);
    boolean isOutOfRange(TimePoint time, int index, TimePoint.TYPE timeOfDay);
}
