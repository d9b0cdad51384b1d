// Stands in for com.daimajia.swipe.SwipeLayout: the surface (last child) slides aside to show the actions under it.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    private final int mTouchSlop;
    private boolean mSwipeEnabled = true;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mStartOffset;

    /**
     * Unlike the library's SwipeLayout, reads none of its own XML attributes such as drag edge or
     * show mode. The open side is taken instead from where the first child is laid out.
     */
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void close(boolean smooth) {
        View surface = getSurfaceView();
        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(0);
        } else {
            surface.setTranslationX(0);
        }
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    /**
     * How far the surface moves to uncover the actions: to the left when they sit on the right.
     */
    private float getOpenOffset() {
        View bottom = getChildAt(0);
        boolean onRight = bottom.getLeft() + bottom.getRight() >= getWidth();
        return onRight ? -bottom.getWidth() : bottom.getWidth();
    }

    private void startTouch(MotionEvent event) {
        mDownX = event.getX();
        mDownY = event.getY();
        mDragging = false;
        mStartOffset = getSurfaceView().getTranslationX();
    }

    private void checkDrag(MotionEvent event) {
        float dx = event.getX() - mDownX;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDrag(event);
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled) {
            return super.onTouchEvent(event);
        }
        View surface = getSurfaceView();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    checkDrag(event);
                }
                if (mDragging) {
                    float open = getOpenOffset();
                    float offset = mStartOffset + event.getX() - mDownX;
                    surface.setTranslationX(Math.max(Math.min(0, open), Math.min(Math.max(0, open), offset)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    float open = getOpenOffset();
                    boolean opened = Math.abs(surface.getTranslationX()) > Math.abs(open) / 2;
                    // Settles by distance alone, opening only past half the actions' width. No
                    // listener is told, because this stub has nothing like the library's
                    // addSwipeListener.
                    surface.animate().translationX(opened ? open : 0);
                    mDragging = false;
                }
                break;
        }
        return true;
    }
}
