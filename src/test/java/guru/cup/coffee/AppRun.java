package guru.cup.coffee;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.atomic.AtomicInteger;

import guru.cup.coffee.introduction.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens as a user reaches them: the launcher first, then each screen it opens. */
public final class AppRun {

    /** The screens' AsyncTasks handed on since the last countBackgroundWork and not yet done. */
    private static AtomicInteger backgroundWork = new AtomicInteger();

    private AppRun() {
    }

    /** Starts SplashActivity (which syncs data.json) and returns the screen it opens. */
    public static <T extends Activity> T start() {
        countBackgroundWork();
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

    /** From now on the screens' AsyncTasks run on their usual executor and are counted for settle. */
    public static void countBackgroundWork() {
        AtomicInteger count = backgroundWork = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            count.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    count.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper until the counted AsyncTasks are done and nothing is left for it to run now. */
    public static void settle() {
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            if (backgroundWork.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the screens' background work did not finish in 30 s");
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
