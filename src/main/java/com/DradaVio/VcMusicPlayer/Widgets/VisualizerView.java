package com.DradaVio.VcMusicPlayer.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * A view that draws a wave form as connected lines.
 */
public class VisualizerView extends View {
    private byte[] waveData;
    private float[] linePoints;
    private Rect viewBounds;
    private Paint linePaint;

    /**
     * Class constructor taking a context and a line color. Use this constructor to create
     * {@link VisualizerView} objects from your own code.
     *
     * @param context - The current Context.
     * @param color - The color of the drawn lines.
     */
    public VisualizerView(Context context, int color) {
        super(context);
        initVisualizerView(color);
    }

    /**
     * Sets up internal variables, initializes the view and prepares the paints.
     */
    private void initVisualizerView(int color) {
        waveData = null;
        viewBounds = new Rect();
        linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(color);
    }

    /**
     * Updates the wave form to be rendered.
     *
     * @param waveform - The byte array containing the wave form.
     */
    public void setWaveform(byte[] waveform) {
        waveData = waveform;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (waveData != null) {
            // The buffer is reused and only grows. Each segment takes four floats: x0, y0, x1, y1.
            if (linePoints == null || linePoints.length < waveData.length * 4) {
                linePoints = new float[waveData.length * 4];
            }
            viewBounds.set(0, 0, getWidth(), getHeight());
            // n samples make n - 1 segments, each joining sample i to sample i + 1.
            for (int i = 0; i < waveData.length - 1; i++) {
                // Integer arithmetic spreads x from 0 at the first sample to the full width at the
                // last.
                linePoints[i * 4] = viewBounds.width() * i / (waveData.length - 1);
                // Adding 128 and casting back flips the sign bit, so an unsigned byte of 128 lands
                // on the centre line. For example, with height 200 the byte 0xFF maps to 127,
                // giving y = 100 + 127 * 100 / 128 = 199.
                linePoints[i * 4 + 1] = viewBounds.height() / 2 + ((byte) (waveData[i] + 128)) * (viewBounds.height() / 2) / 128;
                linePoints[i * 4 + 2] = viewBounds.width() * (i + 1) / (waveData.length - 1);
                linePoints[i * 4 + 3] = viewBounds.height() / 2 + ((byte) (waveData[i + 1] + 128)) * (viewBounds.height() / 2) / 128;
            }
            // Only this waveform's segments: the rest of a longer, earlier one stays undrawn.
            canvas.drawLines(linePoints, 0, Math.max(waveData.length - 1, 0) * 4, linePaint);
        }
    }
}
