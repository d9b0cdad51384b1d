/*
 * Turns times into display text: a TimePoint through one of two string resources chosen by whether
 * its minutes are zero, and a count of seconds into min and s text.
 */
package guru.cup.helper;

import android.content.Context;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.edit.timepicker.TimePoint;

public class Formatter {

    private Formatter() {}

    public static String formatTime(Context context, TimePoint time) {
        return time.getMinute() == 0
                ? context.getString(R.string.formatted_time_without_minutes, time.getSecond())
                : context.getString(R.string.formatted_time_with_minutes, time.getMinute(), time.getSecond());
    }


    public static String formatDuration(int seconds) {
        int minute = seconds / 60;
        int second = seconds % 60;

        // The seconds check comes first, so 0 gives "0 min" and 120 gives "2 min"; 45 gives "45 s"
        // and 90 gives "1 min 30 s".
        if (second == 0) {
            return minute + " min";
        }

        if (minute == 0) {
            return second + " s";
        }

        return minute + " min " + second + " s";
    }
}
