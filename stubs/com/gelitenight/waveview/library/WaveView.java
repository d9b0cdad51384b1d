// Stands in for com.gelitenight.waveview.library.WaveView: water up to its level with a sine wave on top.
package com.gelitenight.waveview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
    private static final int WAVE_STEPS = 64;
    // The behind wave runs a quarter wave ahead of the front one.
    private static final float BEHIND_WAVE_SHIFT = 0.25f;

    /**
     * SQUARE fills the view's whole rectangle, the only shape drawn here.
     */
    public enum ShapeType {
        SQUARE
    }

    private final Paint mBehindWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFrontWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mWavePath = new Path();
    private ShapeType mShapeType = ShapeType.SQUARE;
    private boolean mShowWave;
    private float mWaterLevelRatio = 0.5f;
    private float mWaveShiftRatio;
    private float mAmplitudeRatio = 0.05f;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeType(ShapeType shapeType) {
        mShapeType = shapeType;
        invalidate();
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        mBehindWavePaint.setColor(behindWaveColor);
        mFrontWavePaint.setColor(frontWaveColor);
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        mShowWave = showWave;
        invalidate();
    }

    public float getWaterLevelRatio() {
        return mWaterLevelRatio;
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        mWaterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public float getWaveShiftRatio() {
        return mWaveShiftRatio;
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        mWaveShiftRatio = waveShiftRatio;
        invalidate();
    }

    public float getAmplitudeRatio() {
        return mAmplitudeRatio;
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        mAmplitudeRatio = amplitudeRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowWave) {
            return;
        }
        drawWave(canvas, mBehindWavePaint, mWaveShiftRatio + BEHIND_WAVE_SHIFT);
        drawWave(canvas, mFrontWavePaint, mWaveShiftRatio);
    }

    /**
     * Fills the view from the bottom up to the water level, whose top edge is one sine wave across
     * the width, moved along by shift (in widths) and as high as amplitudeRatio of the height.
     */
    private void drawWave(Canvas canvas, Paint paint, float shift) {
        float width = getWidth();
        float height = getHeight();
        float level = height * (1f - mWaterLevelRatio);
        float amplitude = height * mAmplitudeRatio;

        mWavePath.reset();
        mWavePath.moveTo(0, height);
        for (int i = 0; i <= WAVE_STEPS; i++) {
            float x = width * i / WAVE_STEPS;
            double angle = 2 * Math.PI * ((float) i / WAVE_STEPS - shift);
            mWavePath.lineTo(x, level + amplitude * (float) Math.sin(angle));
        }
        mWavePath.lineTo(width, height);
        mWavePath.close();
        canvas.drawPath(mWavePath, paint);
    }
}
