package guru.cup.coffee.recipes.edit.timepicker.clockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.edit.timepicker.TimePoint;

/**
 * Clock face with one hand. Touching the dial picks the shown item (minutes or seconds, 0-59)
 * from the angle, rounded through the controller.
 */
public class RadialPickerLayout extends View {

    public interface OnValueSelectedListener {
        void onValueSelected(TimePoint timePoint);
    }

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TimePickerController controller;
    private OnValueSelectedListener listener;
    private TimePoint time;
    private TimePoint.TYPE itemShowing = TimePoint.TYPE.SECOND;

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.midWhite));
        handPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        handPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The last argument (12/24 h mode) means nothing for minutes and seconds.
     */
    public void initialize(Context context, TimePickerController controller, TimePoint initialTime, boolean is24HourMode) {
        this.controller = controller;
        this.time = initialTime;
        invalidate();
    }

    public void setOnValueSelectedListener(OnValueSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Index 0 shows the minutes, 1 the seconds.
     */
    public void setItem(int index, TimePoint time) {
        itemShowing = index == 0 ? TimePoint.TYPE.MINUTE : TimePoint.TYPE.SECOND;
        this.time = time;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, circlePaint);

        // Numbers every 5 units, 0 at the top.
        float textRadius = radius * 0.82f;
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = 0; i < 60; i += 5) {
            double angle = Math.toRadians(i * 6);
            canvas.drawText(String.valueOf(i),
                    cx + (float) (textRadius * Math.sin(angle)),
                    cy - (float) (textRadius * Math.cos(angle)) - textOffset, textPaint);
        }

        double angle = Math.toRadians(time.get(itemShowing) * 6);
        float handRadius = radius * 0.65f;
        float x = cx + (float) (handRadius * Math.sin(angle));
        float y = cy - (float) (handRadius * Math.cos(angle));
        canvas.drawLine(cx, cy, x, y, handPaint);
        canvas.drawCircle(x, y, handPaint.getStrokeWidth() * 2, handPaint);
        canvas.drawCircle(cx, cy, handPaint.getStrokeWidth(), handPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Clockwise angle from 12 o'clock, 6 degrees per unit.
                double degrees = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f,
                        getHeight() / 2f - event.getY()));
                int value = (int) Math.round((degrees + 360) % 360 / 6) % 60;
                if (value != time.get(itemShowing)) {
                    // A new point: the listener compares it with the time it holds.
                    TimePoint selected = itemShowing == TimePoint.TYPE.MINUTE
                            ? new TimePoint(value, time.getSecond())
                            : new TimePoint(time.getMinute(), value);
                    selected = controller.roundToNearest(selected, null);
                    if (listener != null) {
                        listener.onValueSelected(selected);
                    }
                    invalidate();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
