/*
 * A mutable minute-and-second value that travels through Intents and Bundles as a Parcelable,
 * written and read as two ints in the same order. The two-int and seconds constructors reduce each
 * field modulo 60, while the setters and the parcel constructor store values as given. Equality,
 * hashing and ordering all use the total seconds count, and add wraps that total within one hour.
 */
package guru.cup.coffee.recipes.edit.timepicker;

import android.os.Parcel;
import android.os.Parcelable;

public class TimePoint implements Parcelable, Comparable<TimePoint> {

    private int minute;
    private int second;


    public static final Parcelable.Creator<TimePoint> CREATOR
            = new Parcelable.Creator<TimePoint>() {

        @Override
        public TimePoint createFromParcel(Parcel in) {
            return new TimePoint(in);
        }

        @Override
        public TimePoint[] newArray(int size) {
            return new TimePoint[size];
        }
    };

    public TimePoint(TimePoint other) {
        this(other.minute, other.second);
    }

    /**
     * Splits a total, e.g. 125 becomes 2 min 5 s.
     */
    public TimePoint(int totalInSeconds) {
        this(totalInSeconds / 60, totalInSeconds % 60);
    }

    /**
     * Java's remainder keeps the sign, so 75 minutes becomes 15 but negative inputs stay negative.
     */
    public TimePoint(int minute, int second) {
        this.minute = minute % 60;
        this.second = second % 60;
    }

    /**
     * The read order must match writeToParcel: minute first, then second.
     */
    public TimePoint(Parcel p) {
        this.minute = p.readInt();
        this.second = p.readInt();
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public int getTotalTimeInSeconds() {
        return (minute * 60) + second;
    }

    /**
     * Unlike the constructors, the setters store values unreduced, so a minute of 60 or more is
     * possible here.
     */
    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    /**
     * Example: 9:50 plus SECOND 15 gives a total of 605, so 10:05. For MINUTE only the minute
     * changes: 59:30 plus MINUTE 1 gives 3630, and 3630 % 3600 / 60 leaves minute 0 with the
     * second still 30.
     */
    public void add(TYPE type, int amount) {
        if (type == TYPE.MINUTE) {
            amount *= 60;
        }

        int total = toSeconds() + amount;

        // SECOND intentionally falls through to also update the minute
        switch (type) {
            case SECOND:
                this.second = total % 3600 % 60;
            case MINUTE:
                this.minute = total % 3600 / 60;
        }
    }

    public int get(TYPE type) {
        switch (type) {
            case SECOND:
                return getSecond();
            case MINUTE:
                return getMinute();
            default:
                throw new IllegalStateException("Unknown type: " + type);
        }
    }

    public int toSeconds() {
        return (minute * 60) + second;
    }

    public enum TYPE {
        MINUTE, SECOND;
    }

    /**
     * Gives the same result as the seconds-count constructor.
     */
    public static TimePoint crete(int seconds) {
        int min = seconds / 60;
        int sec = seconds % 60;


        return new TimePoint(min, sec);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(minute);
        parcel.writeInt(second);
    }

    /**
     * A null other gives false; SECOND compares both fields, while MINUTE compares only the
     * minute.
     */
    public boolean equals(TimePoint other, TYPE tillType) {
        if (other == null) {
            return false;
        } else {
            boolean result = true;

            // Compares from the given unit up to minutes
            switch (tillType) {
                case SECOND:
                    result = result && other.getSecond() == getSecond();
                case MINUTE:
                    result = result && other.getMinute() == getMinute();
            }

            return result;
        }
    }

    @Override
    public int compareTo(TimePoint o) {
        // Negative when this point has fewer total seconds than o.
        return this.hashCode() - o.hashCode();
    }

    @Override
    public int hashCode() {
        return toSeconds();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TimePoint timePoint = (TimePoint) obj;
        // Compares total seconds, so a minute of 1 with second 0 equals a minute of 0 with second
        // 60 set through the setters.
        return hashCode() == timePoint.hashCode();
    }

    @Override
    public String toString() {
        return minute + "m " + second + "s";
    }
}
