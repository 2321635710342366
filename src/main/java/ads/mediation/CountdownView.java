/*
 * Draws a filled circle with a clockwise ring and the remaining seconds, driven by two messages on
 * a main-looper handler. start() resets the state, records startTime and posts both messages. The
 * tick message lowers remainingSeconds once a second and, at zero, sets finished and calls the
 * finish listener. The animation message reposts every 16 ms and moves progress toward the elapsed
 * fraction of totalSeconds. Once finished, onDraw swaps the ring and number for a ×, and clicks
 * then reach the skip listener; reset() and cancelMessages() stop both loops.
 */
package ads.mediation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;

/**
 * Circular countdown view with a progress ring and the remaining seconds.
 *
 * When the countdown finishes, the ring and number are replaced by a skip
 * icon (×). Clicks are reported to the skip listener only once the countdown
 * has finished or the progress has reached the end.
 */
public class CountdownView extends View {

    public interface CountdownFinishedListener {
        void onFinished();
    }

    public interface SkipListener {
        void onSkip();
    }

    // --- Appearance ---
    public int     backgroundColor      = Color.parseColor("#33000000"); // translucent black
    public int     progressColor        = 0xFFFFFFFF;
    public int     textColor            = 0xFFFFFFFF;
    public int     iconColor            = 0xFFFFFFFF;
    public float   textSize             = 14f;
    public float   strokeWidth          = 2f;
    /**
     * Read from the totalSeconds XML attribute; at runtime it goes through setTotalSeconds, which
     * also resets the view.
     */
    public int     totalSeconds         = 5;
    public int     remainingSeconds     = 5;
    public String  textFormat           = "%d";
    public float   iconSize             = 16f;
    public float   iconStroke           = 2f;
    public boolean finished             = false;
    public float   progress             = 0f;   // 0..1
    /**
     * Wall-clock time set by start(); both messages measure elapsed time against it, so progress
     * only tracks real time after start() has run.
     */
    public long    startTime;

    public boolean autoClose = false;

    // --- Paints ---
    public Paint   fillPaint;
    public Paint   strokePaint;
    public Paint   textPaint;
    public Paint   iconPaint;
    public RectF   arcRect;

    // --- Listeners ---
    public CountdownFinishedListener finishListener;
    public SkipListener              skipListener;

    // Message 1 ticks the visible countdown number once per second.
    // Message 2 advances the progress ring in small steps at about 60 fps
    // while it lags behind the elapsed time.
    public Handler handler = new Handler(Looper.getMainLooper()) {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_COUNTDOWN_TICK:
                    // With totalSeconds 0 the first tick marks the countdown finished and fires the
                    // finish callback.
                    if (!finished) {
                        // start() posts the first tick one second in, so the number drops then:
                        // with totalSeconds 5 it shows 5 at start and reaches 0 after about 5 s.
                        if (remainingSeconds > 0) remainingSeconds--;
                        long elapsed = System.currentTimeMillis() - startTime;
                        // Example: totalSeconds 5 and 2,500 ms elapsed give 0.5; past 5,000 ms the
                        // min keeps it at 1.
                        float targetProgress = Math.min(1f, elapsed / (totalSeconds * 1000f));
                        // The ring jumps to the exact elapsed fraction on each tick, making up any
                        // lag left by the animation steps.
                        progress = targetProgress;
                        invalidate();
                        // The next tick is chained one second after this one runs, so any handler
                        // delays add up instead of lining up with startTime.
                        if (remainingSeconds > 0) {
                            handler.sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, 1_000);
                        } else {
                            finished = true;
                            // Forces a full ring even if the elapsed fraction is still just short
                            // of 1 when the last tick lands.
                            progress = 1f;
                            invalidate();
                            if (finishListener != null) finishListener.onFinished();
                        }
                    }
                    break;
                case MSG_PROGRESS_ANIM:
                    if (!finished) {
                        long elapsed = System.currentTimeMillis() - startTime;
                        float targetProgress = Math.min(1f, elapsed / (totalSeconds * 1000f));
                        // This message is reposted until the countdown finishes, so the ring keeps
                        // following the elapsed time.
                        if (progress < targetProgress) {
                            // For any totalSeconds of 1 or more the target grows by at most 0.016
                            // per 16 ms frame, so 0.02 steps keep up; with totalSeconds 5 it grows
                            // about 0.0032 per frame, and the clamp below usually sets progress to
                            // the target itself.
                            progress += 0.02f;
                            if (progress > targetProgress) {
                                progress = targetProgress;
                            }
                            invalidate();
                        }
                        // The repost happens even when no step was taken, so this loop ends only
                        // when finished becomes true or cancelMessages removes it.
                        handler.sendEmptyMessageDelayed(MSG_PROGRESS_ANIM, 16); // ~60fps
                    }
                    break;
            }
        }
    };

    public CountdownView(Context context) {
        this(context, null);
    }

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context,
                         AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Reads each styled attribute with the current field value as its default, then builds the
     * four paints from the resulting colors and sizes. It runs from the three-argument
     * constructor, which the other two reach through this(...), so the paints exist before any
     * setter touches them.
     */
    public final void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.CountdownView, defStyle, 0);
        try {
            backgroundColor = a.getColor(R.styleable.CountdownView_backgroundColor, backgroundColor);
            progressColor   = a.getColor(R.styleable.CountdownView_progressColor,   progressColor);
            textColor       = a.getColor(R.styleable.CountdownView_textColor,       textColor);
            iconColor       = a.getColor(R.styleable.CountdownView_iconColor,       iconColor);
            textSize        = a.getDimension(R.styleable.CountdownView_textSize,        textSize);
            strokeWidth     = a.getDimension(R.styleable.CountdownView_strokeWidth,     strokeWidth);
            totalSeconds    = a.getInteger(R.styleable.CountdownView_totalSeconds,    totalSeconds);
            textFormat      = a.getString(R.styleable.CountdownView_textFormat);
            // getString yields null when the attribute is absent, and onDraw passes textFormat
            // straight to String.format, so it must be a format that takes one int.
            if (textFormat == null) textFormat = "%d";
            iconSize        = a.getDimension(R.styleable.CountdownView_iconSize,        iconSize);
            iconStroke      = a.getDimension(R.styleable.CountdownView_iconStroke,      iconStroke);
            autoClose       = a.getBoolean(R.styleable.CountdownView_autoClose,        autoClose);
        } finally {
            a.recycle();
        }

        // Syncs the shown number with the XML totalSeconds, so the first frame shows the full
        // count before start() runs.
        remainingSeconds = totalSeconds;
        progress         = 0f;

        // Initialize Paints
        fillPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(backgroundColor);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(progressColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        iconPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(iconColor);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(iconStroke);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);

        arcRect = new RectF();

        // Click listener for skip action
        setOnClickListener(this::onSkipClicked);
    }

    // Public API
    // -------------------------------------------------------------------------

    public void setOnCountdownFinishedListener(CountdownFinishedListener listener) {
        this.finishListener = listener;
    }

    public void setOnSkipClickListener(SkipListener listener) {
        this.skipListener = listener;
    }

    public void setAutoCloseWhenFinished(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public void setProgressColor(@ColorInt
    int color) {
        // Each color and size setter updates both the field and its paint, so the next draw uses
        // the new value without rebuilding paints.
        this.progressColor = color;
        strokePaint.setColor(color);
        invalidate();
    }

    @Override
    public void setBackgroundColor(@ColorInt
    int color) {
        this.backgroundColor = color;
        fillPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(@ColorInt
    int color) {
        this.textColor = color;
        textPaint.setColor(color);
        invalidate();
    }

    public void setIconColor(@ColorInt
    int color) {
        this.iconColor = color;
        iconPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(float sizePx) {
        this.textSize = sizePx;
        textPaint.setTextSize(sizePx);
        invalidate();
    }

    public void setTotalSeconds(int seconds) {
        this.totalSeconds     = seconds;
        // reset() cancels a running countdown, so the caller must call start() again to see it
        // move.
        reset();
    }

    public void setTextFormat(String format) {
        this.textFormat = format;
        invalidate();
    }

    public void setIconSize(float sizePx) {
        // iconSize is read on every draw, so no paint needs updating here.
        this.iconSize = sizePx;
        invalidate();
    }

    /** Start or restart the countdown. */
    public void start() {
        // Clearing pending messages first keeps a restart from leaving a second tick or animation
        // loop running beside the new one.
        cancelMessages();
        finished  = false;
        remainingSeconds = totalSeconds;
        progress = 0f;
        startTime = System.currentTimeMillis();
        // With a positive totalSeconds the first tick arrives after one second; with 0 it is
        // posted at once, and the tick handler finds remainingSeconds already 0 and finishes
        // straight away.
        handler.sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, totalSeconds > 0 ? 1_000 : 0);
        // Posted with no delay, so the ring starts moving right after start() returns.
        handler.sendEmptyMessage(MSG_PROGRESS_ANIM);
    }

    /** Reset to initial state without auto-starting. */
    public void reset() {
        // Unlike start(), this leaves startTime as it is and posts nothing, so the view sits at
        // the full count with an empty ring until start() is called.
        cancelMessages();
        finished  = false;
        remainingSeconds = totalSeconds;
        progress = 0f;
        invalidate();
    }

    /** Cancel any pending timer messages. */
    public void cancelMessages() {
        handler.removeMessages(MSG_COUNTDOWN_TICK);
        handler.removeMessages(MSG_PROGRESS_ANIM);
    }

    // -------------------------------------------------------------------------
    // Skip handling
    // -------------------------------------------------------------------------

    private void onSkipClicked(View v) {
        // Progress can reach 1 through the animation loop before the last delayed tick lands, so a
        // click may skip while the number still shows 1.
        if (skipListener != null && (finished || progress >= 1.0f)) {
            skipListener.onSkip();
        }
    }

    // -------------------------------------------------------------------------
    // Drawing
    // -------------------------------------------------------------------------

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // Shrinking the radius by half the stroke width keeps the ring's outer edge inside the
        // view; for a 100×80 view with strokeWidth 2 the radius is 39.
        float radius = Math.min(w, h) / 2f - strokeWidth / 2f;

        // Fill circle
        canvas.drawCircle(cx, cy, radius, fillPaint);

        if (!finished) {
            // Progress arc – draw from -90° (top), clockwise
            float sweep = progress * 360f;
            // The sweep is progress times 360, so progress 0.25 draws a quarter ring from the top
            // toward the right.
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90f, sweep, false, strokePaint);

            // Countdown number
            String text = String.format(textFormat, remainingSeconds);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Offsetting the baseline by half of top plus bottom centers the glyphs vertically on
            // cy, instead of putting the baseline there.
            canvas.drawText(text, cx, cy - (fm.top + fm.bottom) / 2f, textPaint);
        } else {
            // Draw skip icon (×)
            float half = iconSize / 2f;
            // Two diagonals iconSize wide and tall, crossing at the center, form the ×.
            canvas.drawLine(cx - half, cy - half, cx + half, cy + half, iconPaint);
            canvas.drawLine(cx + half, cy - half, cx - half, cy + half, iconPaint);
        }
    }
    
    /**
     * These are the two what values the handler switches on; cancelMessages removes both.
     */
    static final int MSG_COUNTDOWN_TICK = 1;
    static final int MSG_PROGRESS_ANIM = 2;
}
