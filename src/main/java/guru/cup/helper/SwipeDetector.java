/*
 * Fling listener that runs one callback for a downward swipe and another for a leftward swipe.
 * Each fling is tested against both gestures in turn, so one diagonal fling can fire both
 * callbacks. onFling always returns false, leaving the event unconsumed.
 */
package guru.cup.helper;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * Distances are in pixels and velocity in pixels per second, as MotionEvent and
     * GestureDetector report them.
     */
    private final static int SWIPE_MIN_DISTANCE = 200;      // min_distance
    private final static int SWIPE_MAX_OFF_PATH = 250;      // off_path
    private final static int SWIPE_THRESHOLD_VELOCITY = 200; // vely_threshold

    /**
     * Either callback may be null; a null one is skipped.
     */
    Runnable downCallback = null;
    Runnable leftCallback = null;

    public SwipeDetector(Runnable downCallback, Runnable leftCallback) {
        this.downCallback = downCallback;
        this.leftCallback = leftCallback;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {

        // The two results are ignored: both checks always run, and onFling's return value does not
        // depend on them.
        swipeDown(e1, e2, velocityX, velocityY);
        swipeLeft(e1, e2, velocityX, velocityY);

        return false;
    }

    private boolean swipeDown(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // Movement of more than 250 px sideways is not a downward swipe. From (100,100) to
            // (150,400) at velocityY 500, dx is 50 and dy is 300, so the down callback runs.
            if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }

            // top to bottom swipe
            if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                if (downCallback != null) downCallback.run();
                return true;
            }
        } catch (Exception e) {
            // nothing
        }
        return false;
    }

    private boolean swipeLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // Movement of more than 250 px vertically is not a leftward swipe; e1.x minus e2.x
            // must exceed 200, so only right-to-left movement counts.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }

            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (leftCallback != null) leftCallback.run();
                return true;
            }
        } catch (Exception e) {
            // nothing
        }
        return false;
    }
}
