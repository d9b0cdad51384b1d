/*
 * Lets the user set an amount of ground coffee by dragging vertically, and shows the
 * water-to-coffee ratio, the amount text and a cup whose fill height tracks the amount. Touches
 * pass through touchListener to a GestureDetector whose GestureListener turns drag distance into
 * whole steps for addCoffee or deductCoffee. These clamp the BigDecimal amount to unit-specific
 * bounds and call showRatioAndAmount, which redraws the text and resizes the cup through fillCup.
 * Increases also play a one-shot burst of grounds translations plus the grinder drawable
 * animation, guarded by a running flag, and the activity reads the result through getCoffeeValue.
 */
package guru.cup.coffee.recipes.edit.coffeepicker;

import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import guru.cup.coffee.R;
import guru.cup.db.model.IngredientModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Random;

public class CoffeePickerFragment extends Fragment {

    /**
     * setScale rounds the inexact double literals so these hold exactly 0.2, 1.4 and 0.05, keeping
     * repeated additions free of binary fraction noise.
     */
    private static final BigDecimal OZ_MIN = new BigDecimal(0.2).setScale(1, RoundingMode.HALF_UP);
    private static final BigDecimal OZ_MAX = new BigDecimal(1.4).setScale(1, RoundingMode.HALF_UP);
    private static final BigDecimal OZ_STEP = new BigDecimal(0.05).setScale(2, RoundingMode.HALF_UP);

    /**
     * Gram bounds and step, used for any unit other than "oz".
     */
    private static final BigDecimal GRAMS_MIN = new BigDecimal(5);
    private static final BigDecimal GRAMS_MAX = new BigDecimal(40);
    private static final BigDecimal GRAMS_STEP = new BigDecimal(0.5).setScale(1, RoundingMode.HALF_UP);

    /**
     * Starts from the ingredient value at scale 2, then changes only by whole steps clamped to the
     * unit's bounds.
     */
    private BigDecimal coffee;
    /**
     * Water amount from the activity's intent, 0 when absent; the numerator of the ratio.
     */
    private float watterValue;

    private TextView ratioTv;
    private TextView waterAmountTv;
    private LinearLayout cupFillingView;
    /**
     * Null until the first fillCup; then holds the cup view's height at that moment divided by
     * 1.6, cached so later resizes of the same view don't shift the base.
     */
    private Integer cupFillingViewHeight;
    private View grinderShakeHolder;

    private GestureDetector mDetector;
    private GestureListener gestureListener;
    private IngredientModel coffeeIngredientModel;

    private int minimalCupFillHeight;
    /**
     * Pixel length of drag that makes one step.
     */
    private int minumalwipeDistanceToChangeValue;
    private View animateViewOne;
    private View animateViewTwo;
    private View animateViewThree;
    private View animateViewFour;
    private View animateViewFive;
    private View animateViewSix;
    private View animateViewSeven;
    private View animateViewEight;
    private View animateViewNine;


    private static final int MINIMAL_ANIM_DURATION = 180;
    private static final int MAXIMAL_ANIM_DURATION = 250;



    private ImageView grinder;
    /**
     * True while a grounds burst is running; only the end of the first view's animation clears it.
     */
    private boolean animationsRunning;


    public static CoffeePickerFragment newInstance(IngredientModel ingredientModel) {
        CoffeePickerFragment fragment = new CoffeePickerFragment();
        Bundle args = new Bundle();
        args.putParcelable(CoffeePickerActivity.COFFEE_INGREDIENT_EXTRAS_KEY, ingredientModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_coffee_picker, container, false);
        gestureListener = new GestureListener();
        mDetector = new GestureDetector(getContext(), gestureListener);
        v.setOnTouchListener(touchListener);

        minumalwipeDistanceToChangeValue = getResources().getDimensionPixelSize(R.dimen.swipe_value_change_offset);

        ratioTv = (TextView) v.findViewById(R.id.ratio);
        waterAmountTv = (TextView) v.findViewById(R.id.water_amount);
        cupFillingView  = (LinearLayout) v.findViewById(R.id.cup_fill);
        grinderShakeHolder = v.findViewById(R.id.grinderShakeHolder);

        animateViewOne = v.findViewById(R.id.animate_one);
        animateViewTwo = v.findViewById(R.id.animate_two);
        animateViewThree = v.findViewById(R.id.animate_three);
        animateViewFour = v.findViewById(R.id.animate_four);
        animateViewFive = v.findViewById(R.id.animate_five);
        animateViewSix = v.findViewById(R.id.animate_six);
        animateViewSeven = v.findViewById(R.id.animate_seven);
        animateViewEight = v.findViewById(R.id.animate_eight);
        animateViewNine = v.findViewById(R.id.animate_nine);
        grinder = (ImageView) v.findViewById(R.id.grinder);

        // Taken from the activity's intent rather than the fragment arguments.
        watterValue = getActivity().getIntent().getFloatExtra(CoffeePickerActivity.WATTER_EXTRAS_KEY, 0);
        coffeeIngredientModel = getArguments().getParcelable(CoffeePickerActivity.COFFEE_INGREDIENT_EXTRAS_KEY);
        animationSpread = getResources().getDimensionPixelSize(R.dimen.grind_anim_spread);

        float coffeeValue = coffeeIngredientModel.getValue();
        // Example: a stored 15.0 becomes 15.00, and a float such as 0.35f, not exact in binary,
        // rounds to 0.35.
        coffee = new BigDecimal(coffeeValue).setScale(2, BigDecimal.ROUND_HALF_UP);
        minimalCupFillHeight = getResources().getDimensionPixelSize(R.dimen.coffe_cup_min_fill);

        // Posted so the first fill runs after layout, when the cup view has a real height; read
        // here it would still be 0.
        v.post(new Runnable() {
            @Override
            public void run() {
                showRatioAndAmount(false);
            }
        });

        // Makes sure the grinder drawable starts at rest.
        stopGrinderAnim();
        return v;
    }

    private void showRatioAndAmount(boolean animate){
        ratioTv.setText(getString(R.string.fragment_recipe_detail_ratio, calculateRatio()));
        String coffeeInCupValue;
        // Two decimals for ounces because their step is 0.05; one for grams, whose step is 0.5.
        if(coffeeIngredientModel.getUnit().equals("oz")){
            coffeeInCupValue = new DecimalFormat("0.00").format(coffee.doubleValue());
        }
        else{
            coffeeInCupValue = new DecimalFormat("0.0").format(coffee.doubleValue());
        }
        waterAmountTv.setText(String.format("%s %s", coffeeInCupValue, coffeeIngredientModel.getUnit()));
        // When animating, the cup resize waits 180 ms, the shortest grind animation length. It is
        // skipped if the view is gone or the fragment has been detached by then.
        if(animate) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cupFillingView != null && null != getActivity()){
                        fillCup();
                    }
                }
            }, MINIMAL_ANIM_DURATION);
        }
        else{
            fillCup();
        }
    }

    private void addCoffee(int multiplicator){
        // Nothing happens at the maximum, so no animation plays there. Example in grams: 39.0 plus
        // 3 steps of 0.5 gives 40.5, clamped to 40.
        if(coffee.compareTo(getMaxValue()) < 0){
            coffee = coffee.add(getStep().multiply(new BigDecimal(multiplicator)));
            if(coffee.compareTo(getMaxValue()) > 0){
                coffee = getMaxValue();
            }
            showRatioAndAmount(true);
            launchAnimations();
        }
    }

    private void deductCoffee(int multiplicator){
        if(coffee.compareTo(getMinValue()) > 0){
            coffee = coffee.subtract(getStep().multiply(new BigDecimal(multiplicator)));
            if(coffee.compareTo(getMinValue()) < 0){
                coffee = getMinValue();
            }
        }
        // Unlike addCoffee, this refreshes the display even when already at the minimum, and never
        // animates.
        showRatioAndAmount(false);
    }

    private void startGrinderAnim(){
        // Needs the grinder's drawable to implement Animatable, or the cast throws. Each call
        // schedules its own stop 300 ms later, even when the drawable was already running.
        Animatable animatedVectorDrawable = (Animatable) grinder.getDrawable();
        if(!animatedVectorDrawable.isRunning()) {
            animatedVectorDrawable.start();
        }
        grinder.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopGrinderAnim();
            }
        }, 300);
    }

    private void stopGrinderAnim(){
        if(grinder != null) {
            Animatable animatedVectorDrawable = (Animatable) grinder.getDrawable();
            if (animatedVectorDrawable.isRunning()) {
                animatedVectorDrawable.stop();
            }
        }
    }

    private void fillCup() {
        // Measured once; later calls reuse this base even though the view's own height changes
        // below.
        if(cupFillingViewHeight == null){
            cupFillingViewHeight = (int)(cupFillingView.getHeight() / 1.6);
        }
        // Maps the amount to 0–100 percent of the unit's range, then to pixels above the minimal
        // fill. Example in grams with a 400 px base and 40 px minimal fill: 22.5 gives (22.5 - 5)
        // / 0.35 = 50 %, so the height is 360 / 100 * 50 + 40 = 220 px.
        double range = getMaxValue().doubleValue() - getMinValue().doubleValue();
        double valueRange = range / 100;
        double selectedValueInPercent = (coffee.doubleValue() - getMinValue().doubleValue()) / (valueRange);

        double realFillHeight = cupFillingViewHeight - minimalCupFillHeight;
        double pixelOnPercent = realFillHeight / 100;
        double viewFillHeight = pixelOnPercent * selectedValueInPercent;

        ViewGroup.LayoutParams layoutParams = cupFillingView.getLayoutParams();
        layoutParams.height = (int) viewFillHeight + minimalCupFillHeight;
        cupFillingView.setLayoutParams(layoutParams);
    }

    private double calculateRatio() {
        // Water per unit of coffee; for example, 300 / 20 = 15.
        return watterValue / coffee.doubleValue();
    }

    private BigDecimal getMaxValue() {
        // Exact, case-sensitive match; every other unit falls through to grams.
        if(coffeeIngredientModel.getUnit().equals("oz")){
            return OZ_MAX;
        }
        return GRAMS_MAX;
    }

    private BigDecimal getMinValue() {
        if(coffeeIngredientModel.getUnit().equals("oz")){
            return OZ_MIN;
        }
        return GRAMS_MIN;
    }

    private BigDecimal getStep() {
        if(coffeeIngredientModel.getUnit().equals("oz")){
            return OZ_STEP;
        }
        return GRAMS_STEP;
    }

    double getCoffeeValue() {
        return coffee.doubleValue();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View panel, MotionEvent ev) {

            // Resets the accumulated distance at the start or cancel of each gesture so onScroll
            // measures from zero; every event is still handed to the detector.
            if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_CANCEL)
                gestureListener.total = 0.0f;
            return mDetector.onTouchEvent(ev);
        }
    };

    private class GestureListener
            extends GestureDetector.SimpleOnGestureListener {
        private float total = 0f;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here is what makes GestureDetector go on reporting the scroll that
            // follows.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // actual is the path length from the down point, and delta is how far it has moved
            // since the last applied change. distanceY is positive when the finger moves up, which
            // adds; downward deducts. Example with a 20 px threshold: delta 45 gives 2 steps, and
            // the leftover 5 px is dropped because total jumps to actual.
            float actual = getDistance(e1.getX(), e1.getY(), e2);
            final float delta = total > actual? total - actual : actual - total;
            if (distanceY > 0) {
                if (delta > minumalwipeDistanceToChangeValue) {
                    int addCoffee = (int)(delta / minumalwipeDistanceToChangeValue);
                    addCoffee(addCoffee);
                    total = actual;
                }
            } else {
                if (delta > minumalwipeDistanceToChangeValue) {
                    int deductCoffee = (int)(delta / minumalwipeDistanceToChangeValue);
                    deductCoffee(deductCoffee);
                    total = actual;
                }
            }
            return true;
        }

        private float getDistance(float startXEvent, float startYEvent, MotionEvent e2) {
            // Sums straight segments from the start point through the samples batched into e2 and
            // then to e2's current position, for the first pointer only.
            int historySize = e2.getHistorySize() ;
            float distance = 0;
            float eventStartX = startXEvent;
            float eventStartY = startYEvent;

            for ( int h = 0 ; h < historySize ; h++) {
                float historicalX = e2.getHistoricalX(0, h);
                float historicalY = e2.getHistoricalY(0, h);
                distance += Math.sqrt(Math.pow( historicalX - eventStartX, 2) + Math.pow( historicalY - eventStartY, 2) );
                eventStartX = historicalX;
                eventStartY = historicalY;
            }
            distance += Math.sqrt(Math.pow( e2.getX(0) - eventStartX, 2) + Math.pow( e2.getY(0) - eventStartY, 2) );
            return distance;
        }
    }

    int animationSpread;

    private void launchAnimations() {
        if(!animationsRunning) {
            animationsRunning = true;
            // The first view runs the full 250 ms and carries the flag reset; the others take 180
            // to 249 ms, so it ends last. Views one to three drift left, the rest right.
            startGrindAnimation(animateViewOne, -getRandomAnimSpread(), MAXIMAL_ANIM_DURATION, true);
            startGrindAnimation(animateViewTwo, -getRandomAnimSpread(), getRandomAnimDuration(), false);
            startGrindAnimation(animateViewThree, -getRandomAnimSpread(), getRandomAnimDuration(), false);
            startGrindAnimation(animateViewFour, getRandomAnimSpread(), getRandomAnimDuration(), false);
            startGrindAnimation(animateViewFive, getRandomAnimSpread(), getRandomAnimDuration(), false);
            startGrindAnimation(animateViewSix, getRandomAnimSpread(), getRandomAnimDuration(), false);
            startGrindAnimation(animateViewSeven, getRandomAnimSpread(), getRandomAnimDuration(), false);
            startGrindAnimation(animateViewEight, getRandomAnimSpread(), getRandomAnimDuration(), false);
            startGrindAnimation(animateViewNine, getRandomAnimSpread(), getRandomAnimDuration(), false);
            startGrinderAnim();
        }
    }

    private int getRandomAnimDuration(){
        // nextInt(70) + 180 yields 180 to 249.
        return new Random().nextInt(MAXIMAL_ANIM_DURATION - MINIMAL_ANIM_DURATION) + MINIMAL_ANIM_DURATION;
    }

    private int getRandomAnimSpread(){
        // Yields 0 to animationSpread - 1; animationSpread must be positive or nextInt throws.
        return new Random().nextInt(animationSpread - 0) + 0;
    }

    private void startGrindAnimation(final View view, int xMagimum, int duration, final boolean isLastAnim){
        int yOff = getResources().getDimensionPixelSize(R.dimen.grind_anim_height);
        // Moves from the view's own position to the horizontal offset and a fixed downward offset;
        // the view is visible only while the animation runs.
        TranslateAnimation anim = new TranslateAnimation(0, xMagimum, 0, yOff);
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                if(isLastAnim) {
                    animationsRunning = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(anim);
    }
}
