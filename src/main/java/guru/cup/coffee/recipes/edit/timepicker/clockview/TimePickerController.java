/*
 * Rounds a time point to the nearest allowed value for a time-of-day type.
 */
package guru.cup.coffee.recipes.edit.timepicker.clockview;

import guru.cup.coffee.recipes.edit.timepicker.TimePoint;

public interface TimePickerController {
    TimePoint roundToNearest(TimePoint time, TimePoint.TYPE timeOfDay);
}
