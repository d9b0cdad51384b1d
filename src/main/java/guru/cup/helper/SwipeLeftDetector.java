/*
 * Fling listener that runs a single callback on a right-to-left fling longer than 120 px, with at
 * most 250 px vertical drift and a horizontal speed above 200. It always returns false.
 */
package guru.cup.helper;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeLeftDetector extends GestureDetector.SimpleOnGestureListener {

    private final static int SWIPE_MIN_DISTANCE = 120;      // min_distance
    private final static int SWIPE_MAX_OFF_PATH = 250;      // off_path
    private final static int SWIPE_THRESHOLD_VELOCITY = 200; // vely_threshold

    Runnable callback = null;

    public SwipeLeftDetector(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {

        try {
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }

            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (callback != null) callback.run();
            }
        } catch (Exception e) {
            // nothing
        }
        return false;
    }
}
