/*
 * Drives a WaveView's water level and wave motion from an integer progress value scaled against a
 * fixed maximum. The constructor stores the progress and at once starts the slow wave set. Each
 * later rebuild through initSlowAnimation, initFastAnimation or slow() ends the current
 * AnimatorSet and starts a replacement that moves waveShiftRatio and amplitudeRatio forever.
 * changeProgress feeds animate(), which owns a separate waterLevelRatio animator and records the
 * new progress, so later rebuilds read the latest level. cancel() ends both animators.
 */
package guru.cup.coffee.recipes.edit.waterpicker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.gelitenight.waveview.library.WaveView;

import java.util.ArrayList;

/**
 * Helper class to make wave swing and change height as progress changed.
 */

public class WaveHelper {
    private WaveView mWaveView;
    private AnimatorSet mAnimatorSet;
    private ObjectAnimator progressAnimation;
    private final int maxProgressValue;
    /**
     * Last progress passed to animate(), or the constructor value; dividing it by maxProgressValue
     * gives the water level ratio from 0 to 1.
     */
    private int currentProgressValue;
    /**
     * Tracks which wave set is running: null before the first initSlowAnimation, false after the
     * slow set, true after the fast set; slow() leaves it unchanged.
     */
    private Boolean fastAnimRunning = null;
    /**
     * Ratios computed by animate(); only newHeightInPercentage reaches the view.
     */
    float currentHeightInPercentage;
    float newHeightInPercentage;

    WaveHelper(WaveView waveView, int maxProgressValue, int progressValue) {
        mWaveView = waveView;
        this.maxProgressValue = maxProgressValue;
        currentProgressValue = progressValue; //0-maxProgressValue
        mAnimatorSet = new AnimatorSet();
        initSlowAnimation();
    }

    void start() {
        mWaveView.setShowWave(true);
    }

    /**
     * Sets water level based on progress value.
     * @param newProgressValue user progress to indicate water level
     */
    void changeProgress(int newProgressValue){
        animate(newProgressValue);

    }

    int getCurrentProgressValue() {
        return this.currentProgressValue;
    }

    private void animate(int newProgressValue) {
        // The float cast keeps the division fractional: progress 50 of max 100 gives 0.5, where
        // int division would give 0. A max of 0 yields NaN or Infinity.
        currentHeightInPercentage = (float)currentProgressValue / maxProgressValue;
        newHeightInPercentage = (float) newProgressValue / maxProgressValue;
        // Start and end values are equal, so the water level jumps straight to the new ratio
        // instead of sliding. The previous level's animator is cancelled first.
        if (progressAnimation != null) {
            progressAnimation.cancel();
        }
        progressAnimation = ObjectAnimator.ofFloat(
                mWaveView, "waterLevelRatio", newHeightInPercentage, newHeightInPercentage);
        progressAnimation.setDuration(300);
        // Repeating forever keeps the level held until cancel() or the next animate() stops this
        // animator.
        progressAnimation.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimation.setInterpolator(new DecelerateInterpolator());
        progressAnimation.start();
        // Stored after the start so that the next rebuild of the wave set places the water at this
        // level.
        this.currentProgressValue = newProgressValue;
    }

    public void initSlowAnimation(){
        // Runs on first call (null) or when switching back from the fast animation
        if (fastAnimRunning == null || fastAnimRunning){
            ArrayList<Animator> animatorList = new ArrayList<Animator>();

            // With only an end value given, ObjectAnimator reads the current waveShiftRatio as its
            // start, then repeats the shift to 1 each second.
            ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(
                    mWaveView, "waveShiftRatio", 1f);
            waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
            waveShiftAnim.setDuration(1000);
            waveShiftAnim.setInterpolator(new LinearInterpolator());
            animatorList.add(waveShiftAnim);

            // Amplitude and level are set directly so the view is right before the new set starts
            // animating.
            mWaveView.setAmplitudeRatio(0.001f);
            float newWaterLevelRatio = (float) currentProgressValue / maxProgressValue;
            mWaveView.setWaterLevelRatio(newWaterLevelRatio);
            ObjectAnimator waveVerticalAnim = ObjectAnimator.ofFloat(
                    mWaveView, "amplitudeRatio", 0.007f, 0.003f, 0.007f);
            waveVerticalAnim.setRepeatCount(ValueAnimator.INFINITE);
            waveVerticalAnim.setDuration(500);
            waveVerticalAnim.setInterpolator(new LinearInterpolator());
            animatorList.add(waveVerticalAnim);

            // Ending the old set stops its endless animators; without this both sets would write
            // the same properties.
            mAnimatorSet.end();
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(animatorList);
            mAnimatorSet.start();
        }
        fastAnimRunning = false;

    }

    public void initFastAnimation(){
        // Skips the rebuild when the fast set is already flagged; the flag is no longer null
        // because the constructor ran initSlowAnimation.
        if (!fastAnimRunning){
            ArrayList<Animator> animatorList = new ArrayList<Animator>();

            ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(
                    mWaveView, "waveShiftRatio", 1f);
            waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
            waveShiftAnim.setDuration(1000);
            waveShiftAnim.setInterpolator(new LinearInterpolator());
            animatorList.add(waveShiftAnim);

            mWaveView.setAmplitudeRatio(0.001f);
            float newWaterLevelRatio = (float) currentProgressValue / maxProgressValue;
            mWaveView.setWaterLevelRatio(newWaterLevelRatio);
            ObjectAnimator waveVerticalAnim = ObjectAnimator.ofFloat(
                    mWaveView, "amplitudeRatio", 0.015f, 0.01f, 0.015f);
            waveVerticalAnim.setRepeatCount(ValueAnimator.INFINITE);
            waveVerticalAnim.setRepeatMode(ValueAnimator.REVERSE);
            waveVerticalAnim.setDuration(500);
            waveVerticalAnim.setInterpolator(new LinearInterpolator());
            animatorList.add(waveVerticalAnim);

            mAnimatorSet.end();
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(animatorList);
            mAnimatorSet.start();
        }

        fastAnimRunning = true;

    }

    /**
     * Rebuilds every time and leaves fastAnimRunning as it was, so the init methods still decide
     * from the set they last started.
     */
    public void slow(){
        ArrayList<Animator> animatorList = new ArrayList<Animator>();

        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(
                mWaveView, "waveShiftRatio", 1f);
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setDuration(1000);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        animatorList.add(waveShiftAnim);

        mWaveView.setAmplitudeRatio(0.001f);
        float newWaterLevelRatio = (float) currentProgressValue / maxProgressValue;
        mWaveView.setWaterLevelRatio(newWaterLevelRatio);
        ObjectAnimator waveVerticalAnim = ObjectAnimator.ofFloat(
                mWaveView, "amplitudeRatio", 0.015f, 0.005f, 0.005f);
        waveVerticalAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveVerticalAnim.setRepeatMode(ValueAnimator.REVERSE);
        waveVerticalAnim.setDuration(500);
        waveVerticalAnim.setInterpolator(new LinearInterpolator());
        animatorList.add(waveVerticalAnim);

        mAnimatorSet.end();
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();

    }
    /**
     * Ends mAnimatorSet and the water level animator of the last animate().
     */
    public void cancel() {
        if (mAnimatorSet != null) {
            mAnimatorSet.end();
        }
        // progressAnimation stays null until the first changeProgress call.
        if (progressAnimation != null) {
            progressAnimation.end();
        }
    }
}
