package guru.cup.coffee;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import guru.cup.coffee.introduction.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens as a user reaches them: the launcher first, then each screen it opens. */
public final class AppRun {

    private AppRun() {
    }

    /** Starts SplashActivity (which syncs data.json) and returns the screen it opens. */
    public static <T extends Activity> T start() {
        return follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Waits up to three seconds for the activity that {@code from} starts, and sets it up. */
    public static <T extends Activity> T follow(Activity from) {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return open(next);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
