package guru.cup.helper;

import android.os.CountDownTimer;

/**
 * A CountDownTimer that can be paused; start() after pause() goes on from the time left.
 */
public abstract class CountDownTimerPausable {

    private final long countDownInterval;
    private long millisRemaining;
    private CountDownTimer countDownTimer;
    private boolean isPaused = true;

    public CountDownTimerPausable(long millisInFuture, long countDownInterval) {
        this.millisRemaining = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public synchronized CountDownTimerPausable start() {
        if (isPaused) {
            countDownTimer = new CountDownTimer(millisRemaining, countDownInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    millisRemaining = millisUntilFinished;
                    CountDownTimerPausable.this.onTick(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    millisRemaining = 0;
                    CountDownTimerPausable.this.onFinish();
                }
            }.start();
            isPaused = false;
        }
        return this;
    }

    public void pause() throws IllegalStateException {
        if (isPaused) {
            throw new IllegalStateException("CountDownTimerPausable is already paused");
        }
        countDownTimer.cancel();
        isPaused = true;
    }

    public void cancel() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        isPaused = true;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public long getMillisRemaining() {
        return millisRemaining;
    }
}
