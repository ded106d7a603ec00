package com.module.voicerecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import kr.co.erin.voicerecorder.R;

/**
 * Live waveform of the latest buffer the recorder read, drawn across the view's width: red while
 * recording, grey while only monitoring.
 */
public class WaveformView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private short[] frames;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2f);
    }

    /**
     * Keeps frames as the buffer to draw and redraws in the colour of the recording flag.
     */
    public void showFrames(short[] frames, boolean recording) {
        this.frames = frames;
        paint.setColor(recording
                ? ResourcesCompat.getColor(getResources(), R.color.DarkRed_100_E7322F, null) : Color.GRAY);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        if (frames == null || frames.length == 0 || width == 0) {
            return;
        }
        float middle = getHeight() / 2f;
        float scale = middle / Short.MAX_VALUE;
        // One vertical line per pixel column, as high as the loudest sample that falls in it.
        for (int x = 0; x < width; x++) {
            int from = (int) ((long) x * frames.length / width);
            int to = Math.max(from + 1, (int) ((long) (x + 1) * frames.length / width));
            int peak = 0;
            for (int i = from; i < to && i < frames.length; i++) {
                peak = Math.max(peak, Math.abs(frames[i]));
            }
            canvas.drawLine(x, middle - peak * scale, x, middle + peak * scale, paint);
        }
    }
}
