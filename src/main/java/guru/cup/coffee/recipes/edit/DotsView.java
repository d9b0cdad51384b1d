/*
 * Custom view that paints three small dots in one color resource along a 45-degree line from the
 * top edge, running from the left or, mirrored, from the right. The direction comes from a
 * styleable integer read once at construction. Each draw spaces the dots by a third of the view's
 * diagonal length and turns that distance into equal x and y offsets.
 */
package guru.cup.coffee.recipes.edit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import guru.cup.coffee.R;

public class DotsView extends View {
    private static final float CIRCLE_RADIUS = 3.5f;
    private static final int CIRCLE_COUNT = 3;

    private final Paint mPaint = new Paint();
    private Orientation orientation;

    public DotsView(Context context) {
        super(context);
        init(context, null);
    }

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DotsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Every constructor ends here; with null attrs the styled lookup yields only defaults.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotsView, 0, 0);

        try {
            // The default is 0, so an unset attribute means LEFT_TO_RIGHT; any
            // other unknown value throws.
            orientation = Orientation.get(a.getInteger(R.styleable.DotsView_dotsOrientation, 0));
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (orientation == Orientation.RIGHT_TO_LEFT) {
            fromRightToLeft(canvas);
        } else {
            fromLeftToRight(canvas);
        }
    }

    private void fromLeftToRight(Canvas canvas) {
        // Worked example for a 30 by 40 view: the diagonal is 50, so the step is about 16.67 and
        // the dot distances are 16.67, 33.33 and 50.
        double step = calculateLineLength() / CIRCLE_COUNT;
        double circleCenterCoordinate;
        double x;
        double y;
        float adjustment;
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.lowWhite));

        for (int j = 1; j <= CIRCLE_COUNT; j++) {
            circleCenterCoordinate = step * j;
            // The angle is fixed at 45 degrees, so cos and sin give the same value: distances
            // 16.67, 33.33 and 50 become offsets of about 11.79, 23.57 and 35.36 on both axes. The
            // dots follow the view's own diagonal only when it is square.
            x = calculateAdjacent(circleCenterCoordinate);
            y = calculateOpposite(circleCenterCoordinate);
            // Only the last dot is moved 1.75 back along both axes, e.g. 35.36 becomes 33.61.
            adjustment = j == CIRCLE_COUNT ? 1.75f : 0.0f;
            canvas.drawCircle((float) (y - adjustment), (float) (x - adjustment), CIRCLE_RADIUS, mPaint);
        }
    }

    private void fromRightToLeft(Canvas canvas) {
        double step = calculateLineLength() / CIRCLE_COUNT;
        double circleCenterCoordinate;
        double x;
        double y;
        float adjustment;
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.lowWhite));

        for (int j = 1; j <= CIRCLE_COUNT; j++) {
            circleCenterCoordinate = step * j;
            x = calculateAdjacent(circleCenterCoordinate);
            y = calculateOpposite(circleCenterCoordinate);
            adjustment = j == CIRCLE_COUNT ? 1.75f : 0.0f;
            // Mirrors the horizontal coordinate against the view width so the line starts at the
            // top-right; the last dot's shift is added horizontally to move it back toward the
            // right.
            canvas.drawCircle((float) (getWidth() - y + adjustment), (float) (x - adjustment), CIRCLE_RADIUS, mPaint);
        }
    }

    private double calculateLineLength() {
        return Math.hypot(getWidth(), getHeight());
    }

    private double calculateAdjacent(double hypotenuse) {
        return Math.cos(Math.PI / 4) * hypotenuse;
    }

    private double calculateOpposite(double hypotenuse) {
        return Math.sin(Math.PI / 4) * hypotenuse;
    }

    private enum Orientation {
        LEFT_TO_RIGHT(0), RIGHT_TO_LEFT(1);

        private final int value;

        Orientation(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants by stored value; a value with no match throws rather
         * than falling back.
         */
        private static Orientation get(int value) {
            for (Orientation it : Orientation.values()) {
                if (it.value == value) {
                    return it;
                }
            }

            throw new IllegalStateException("Unknown orientation type: " + value);
        }
    }
}
