/*
 * TextView that, after every layout pass, searches for an integer pixel text size at which its
 * displayed text fits on a single line inside the padded content area. init builds a private copy
 * of the paint and a SizeTester that measures the text, after any transformation method, as one
 * line of width measureText and height fontSpacing. onLayout calls adjustSize, which
 * binary-searches sizes from minTextSize up to just below the view height using that tester. It
 * then applies the size in pixels, removes vertical padding, and fades the view in when the size
 * has changed.
 */
package guru.cup.helper.layout;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * TextView that fits its text size to the available space.
 * Any android TextView attribute could be used.
 */
public class AutoSizeTextView extends TextView {

    /**
     * Reused on each pass; only right and bottom are ever set, so it stays anchored at the origin
     * like the measured text rect.
     */
    private final RectF _availableSpaceRect = new RectF();
    private SizeTester _sizeTester;
    /**
     * Lower bound of the size search, in pixels.
     */
    private int minTextSize = 5;
    private TextPaint _paint;

    public AutoSizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // A separate TextPaint copy lets trial sizes be set without changing the size the view
        // draws with.
        _paint = new TextPaint(getPaint());

        _sizeTester = new SizeTester() {
            final RectF textRect = new RectF();

            @SuppressLint("NewApi")
            @Override
            public int onTestSize(int suggestedSize, RectF availableSpace) {
                _paint.setTextSize(suggestedSize);
                TransformationMethod method = getTransformationMethod();
                String text;
                if (method != null) {
                    text = method.getTransformation(getText(), AutoSizeTextView.this).toString();
                } else {
                    text = getText().toString();
                }

                // Only one line is measured: height is the font spacing and width the full text
                // width, so wrapping is never taken into account.
                textRect.bottom = _paint.getFontSpacing();
                textRect.right = _paint.measureText(text);
                textRect.offsetTo(0, 0);
                // Both rects start at the origin, so contains compares size alone; -1 means the
                // text fits and larger sizes are tried, 1 means it is too big.
                if (availableSpace.contains(textRect))
                    return -1;
                return 1;
            }
        };
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        adjustSize(getText(), getMeasuredWidth(), getMeasuredHeight());
    }

    private void adjustSize(CharSequence text, int width, int height) {
        if (text == null || text.length() <= 0 || width <= 0 || height <= 0) return; //skip if nothing to resize

        Animation a = new AlphaAnimation(0, 1);
        a.setDuration(200);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Making the view visible when the fade starts means a view hidden before layout
                // shows up once its size changes.
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AutoSizeTextView.this.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // no operation
            }
        });

        //start resizing
        _availableSpaceRect.right = width - getPaddingLeft() - getPaddingRight();
        _availableSpaceRect.bottom = height - getPaddingBottom() - getPaddingTop();

        // The view height is the exclusive upper bound, so the chosen size stays below the view's
        // own height.
        final int finalTextSize = binarySearch(minTextSize, height, _sizeTester, _availableSpaceRect);
        // Fades in only when the size changes, not on every layout pass.
        if (finalTextSize != getTextSize()) startAnimation(a);

        //set text size and adjust paddings
        setTextSize(TypedValue.COMPLEX_UNIT_PX, finalTextSize);
        // Top and bottom padding are zeroed after sizing, so later passes measure against the full
        // height.
        setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
    }

    private int binarySearch(final int start, final int end, final SizeTester sizeTester, final RectF rectF) {
        int lastBest = start;

        int lo = start;
        int hi = end - 1;
        int mid;

        while (lo <= hi) {
            // The unsigned shift halves the sum even if it exceeds Integer.MAX_VALUE.
            mid = (lo + hi) >>> 1;

            final int midValCmp = sizeTester.onTestSize(mid, rectF);
            // Trace with sizes up to 20 fitting and a 40 px tall view: mid 22 is too big (hi 21),
            // then 13, 17, 19 and 20 fit, raising lo to 21; mid 21 is too big, hi and lastBest
            // become 20, and the loop ends returning 20.
            if (midValCmp < 0) { // too small
                lastBest = lo;
                lo = mid + 1;

            } else if (midValCmp > 0) { // too big
                hi = mid - 1;
                lastBest = hi;

            } else {
                return mid;  // exactly fits
            }
        }

        return lastBest;
    }

    private interface SizeTester {
        /**
         * @param suggestedSize Size of text to be tested
         * @param availableSpace available space in which text must fit
         * @return an integer < 0 if after applying {@code suggestedSize} to
         * text, it takes less space than {@code availableSpace}, > 0
         * otherwise
         */
        int onTestSize(int suggestedSize, RectF availableSpace);
    }
}
