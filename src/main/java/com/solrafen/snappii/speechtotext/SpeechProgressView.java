/*
 * Draws five rounded bars, centred vertically, whose heights animate on a frame loop posted to the
 * view's own handler. play starts the loop, and stop ends it and flattens the bars. Between them,
 * onBeginningOfSpeech, onRmsChanged and onEndOfSpeech switch the bars from a slow idle wave to
 * heights that follow the normalised voice level. Each frame works out target heights as fractions
 * of the drawable height, eases the stored heights toward them, then redraws.
 */
package com.solrafen.snappii.speechtotext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * Bars that wave gently while the recognizer listens and follow the voice level while the user speaks.
 */
public class SpeechProgressView extends View {

    private static final int BARS = 5;
    /**
     * About 60 frames a second; each frame reposts itself with this delay for as long as playing
     * is true.
     */
    private static final long FRAME_DELAY_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float[] heights = new float[BARS];

    private boolean playing;
    private boolean speaking;
    private float level;
    private long startTime;

    /**
     * Checks playing before any work, so a frame still queued when stop runs does nothing and does
     * not repost itself.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                updateHeights();
                invalidate();
                postDelayed(this, FRAME_DELAY_MS);
            }
        }
    };

    public SpeechProgressView(Context context) {
        super(context);
        init();
    }

    public SpeechProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeechProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setColor(Color.DKGRAY);
    }

    public void play() {
        if (playing) {
            return;
        }
        playing = true;
        // startTime anchors the wave phase, so each play starts the animation from the same phase.
        startTime = SystemClock.uptimeMillis();
        post(frame);
    }

    public void stop() {
        playing = false;
        speaking = false;
        level = 0;
        removeCallbacks(frame);
        // Zeroed heights make the next play grow the bars from nothing; onDraw still draws each
        // bar at least one bar width tall.
        Arrays.fill(heights, 0);
        invalidate();
    }

    public void onBeginningOfSpeech() {
        speaking = true;
    }

    /**
     * Maps the dB value linearly onto 0..1 and clamps it: -2 dB or less gives 0, 4 dB gives 0.5,
     * and 10 dB or more gives 1.
     */
    public void onRmsChanged(float rmsdB) {
        // the recognizer reports about -2..10 dB
        level = Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f));
    }

    public void onEndOfSpeech() {
        speaking = false;
        level = 0;
    }

    private void updateHeights() {
        // t is the number of milliseconds since play, used as the phase of both waves.
        double t = SystemClock.uptimeMillis() - startTime;
        for (int i = 0; i < BARS; i++) {
            float target;
            if (speaking) {
                // While speaking, a target lies between 0.2 and 0.2 + 0.8 * level, and each bar's
                // phase is offset by i so the bars ripple; at level 1 and a sine peak the target
                // is 0.2 + 0.8 * 1.0 = 1.0, the full height, and at level 0 it is 0.2.
                target = 0.2f + 0.8f * level * (0.6f + 0.4f * (float) Math.abs(Math.sin(t / 120.0 + i)));
            } else {
                // The idle wave stays between 0.2 and 0.35 of the height, has a period of about
                // 1.57 s (2π times 250 ms), and is shifted by 0.8 rad from bar to bar.
                target = 0.2f + 0.15f * (float) (1 + Math.sin(t / 250.0 - i * 0.8)) / 2f;
            }
            // Moves each height 30% of the way to its target per frame, which smooths sudden level
            // jumps; heading from 0 toward 1.0 it goes 0.3, then 0.51, then 0.657.
            heights[i] += (target - heights[i]) * 0.3f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Five bars with four equal gaps make nine slots of one bar width each; a 180 px content
        // width gives 20 px bars and 20 px gaps.
        float barWidth = width / (BARS * 2 - 1);
        float centerY = getPaddingTop() + height / 2f;
        for (int i = 0; i < BARS; i++) {
            // A bar is never shorter than its width, so at height 0 it is drawn as a circle,
            // because the corner radius is half the width.
            float barHeight = Math.max(barWidth, heights[i] * height);
            // Bars sit in every second slot, with their left edges at 0, 2, 4, 6 and 8 bar widths
            // from the left padding.
            float left = getPaddingLeft() + i * 2 * barWidth;
            rect.set(left, centerY - barHeight / 2f, left + barWidth, centerY + barHeight / 2f);
            canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes a queued frame so no runnable stays posted on the view after it leaves the
        // window.
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }
}
