/*
 * Draws a ring around a circular inner area, sized by inner and outer diameters and a stroke width
 * taken from XML attributes or setDimensions. Outside progress mode it paints a base ring plus up
 * to three translucent glow rings, whose widths come from setStrokeWidth and whose colors come
 * from setColor, resetColor or setColorDefault. In progress mode it paints a red ring and a
 * spinning arc that reposts itself every 30 ms. The public animate methods apply state changes
 * through CircleAnimation. The color setters use paints that are created only outside the layout
 * editor.
 */
package com.lanvino.Views.CircleView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;

public class CircleView extends View {

    private Paint
            progressPaint,
            alertPaint,
            basePaint,
            innerGlow,
            middleGlow,
            outerGlow;

    /**
     * Static, so every instance shares them and each construction reloads them from resources.
     */
    public static int grayColor;
    public static int greenColor;
    public static int redColor;
    /**
     * setStrokeWidth divides by this to map a dp amount onto the available ring width.
     */
    private static int strokeScale;

    public int innerDiameter;
    public int outerDiameter;
    public int strokeWidth;
    public int maxStrokeWidth;
    private boolean progressMode = false;
    private float fullArc = 300;
    private float arcSpeed = 5;
    private float arcStart = fullArc;
    private RectF arcBounds = new RectF();

    /**
     * One spinner tick: advances the start angle and redraws, and onDraw posts the next tick while
     * progress mode is on.
     */
    public Runnable spinnerRunnable = new Runnable() {
        @Override
        public void run(){
            arcStart += arcSpeed;
            invalidate();
        }
    };

    //==================================================================================//
    // 						[CONSTRUTORES]
    //==================================================================================//

    public CircleView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // In the layout editor no attributes are read and no paints are created, so the paints
        // stay null.
        if(isInEditMode()) return;

        readAttributes(context, attrs);
        initPaints();
    }


    //==================================================================================//
    // 						[MÉTODOS PRIVADOS CHAVES]
    //==================================================================================//

    private void readAttributes(Context context, AttributeSet attrs) {

        grayColor = context.getResources().getColor(R.color.avatar_gray);
        greenColor = context.getResources().getColor(R.color.avatar_green);
        redColor = context.getResources().getColor(R.color.chat_status_red);

        strokeScale = OneTalkApplication.dpToPx(62) / 2;

        // Without attrs, the diameters and stroke stay 0 until setDimensions.
        if(attrs != null) {

            TypedArray typedArray = context.obtainStyledAttributes(
                    attrs, com.lanvino.AppResources.Styleable.CircleView, 0, 0);
            // Indices 0, 1 and 2 follow the styleable's attribute order; the defaults are 140 dp,
            // 202 dp and 8 dp.
            innerDiameter = typedArray.getDimensionPixelOffset(
                    0, OneTalkApplication.dpToPx(140));
            outerDiameter = typedArray.getDimensionPixelOffset(
                    1, OneTalkApplication.dpToPx(202));
            strokeWidth = typedArray.getDimensionPixelOffset(
                    2, OneTalkApplication.dpToPx(8));
            typedArray.recycle();
        }

        // Ring room on each side between the two diameters, e.g. outer 202 px and inner 140 px
        // give 31 px.
        maxStrokeWidth = (outerDiameter - innerDiameter) / 2;
    }

    public void setDimensions(int innerDiameter, int outerDiameter, int strokeWidth) {

        this.innerDiameter = innerDiameter;
        this.outerDiameter = outerDiameter;
        this.strokeWidth = strokeWidth;

        maxStrokeWidth = (this.outerDiameter - this.innerDiameter) / 2;

        // Rebuilds all paints, which drops colors and glow widths set before.
        initPaints();
    }

    private void initPaints() {

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(grayColor);

        alertPaint = new Paint();
        alertPaint.setAntiAlias(true);
        alertPaint.setStyle(Style.STROKE);
        alertPaint.setStrokeWidth(strokeWidth);
        alertPaint.setColor(redColor);

        basePaint = new Paint();
        basePaint.setAntiAlias(true);
        basePaint.setStyle(Style.STROKE);
        basePaint.setStrokeWidth(strokeWidth);
        basePaint.setColor(grayColor);

        innerGlow = new Paint();
        innerGlow.setAntiAlias(true);
        innerGlow.setStyle(Style.STROKE);
        // Glows start transparent with zero width, so onDraw skips them until setStrokeWidth
        // widens them.
        innerGlow.setStrokeWidth(0);
        innerGlow.setColor(Color.TRANSPARENT);

        middleGlow = new Paint();
        middleGlow.setAntiAlias(true);
        middleGlow.setStyle(Style.STROKE);
        middleGlow.setStrokeWidth(0);
        middleGlow.setColor(Color.TRANSPARENT);

        outerGlow = new Paint();
        outerGlow.setAntiAlias(true);
        outerGlow.setStyle(Style.STROKE);
        outerGlow.setStrokeWidth(0);
        outerGlow.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if(isInEditMode()) return;

        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        if(!progressMode) {

            // Radius is the inner radius plus half the stroke less 2 px, so the stroke overlaps
            // the inner area by 2 px: inner 140 and stroke 8 give 70 + 4 - 2 = 72, a band from 68
            // to 76. The inner glow is drawn last, on top.
            canvas.drawCircle(centerX, centerY, (innerDiameter / 2) + halfStrokeWidth(basePaint) - 2, basePaint);
            if(safeStrokeWidth(outerGlow) > 0) {
                canvas.drawCircle(centerX, centerY, (innerDiameter / 2) + halfStrokeWidth(outerGlow) - 2, outerGlow);
            }
            if(safeStrokeWidth(middleGlow) > 0) {
                canvas.drawCircle(centerX, centerY, (innerDiameter / 2) + halfStrokeWidth(middleGlow) - 2, middleGlow);
            }
            if(safeStrokeWidth(innerGlow) > 0) {
                canvas.drawCircle(centerX, centerY, (innerDiameter / 2) + halfStrokeWidth(innerGlow) - 2, innerGlow);
            }

        } else {

            canvas.drawCircle(centerX, centerY, (innerDiameter / 2) + halfStrokeWidth(alertPaint) - 2, alertPaint);
            // Each side of the box is innerDiameter plus one stroke width, putting the arc's
            // centerline at the inner radius plus half the stroke.
            arcBounds.set(centerX - (innerDiameter / 2) - halfStrokeWidth(progressPaint) - 2,
                    centerY - (innerDiameter / 2) - halfStrokeWidth(progressPaint) - 2,
                    centerX + (innerDiameter / 2) + halfStrokeWidth(progressPaint) - 2,
                    centerY + (innerDiameter / 2) + halfStrokeWidth(progressPaint) - 2);
            // Sweep is arcSpeed plus arcStart modulo fullArc: at arcStart 300 it is 5 degrees,
            // grows 5 per tick to 300 at 595, then falls back to 5 at 600, while the start angle
            // keeps turning.
            canvas.drawArc(arcBounds, arcStart, arcSpeed + (arcStart % fullArc), false, progressPaint);
            // Each progress-mode draw schedules the next tick 30 ms later, replacing one still
            // pending, so only one tick chain runs. The spinner stops only when progressMode turns
            // off.
            this.removeCallbacks(spinnerRunnable);
            this.postDelayed(spinnerRunnable, 30);
        }
    }

    public void setIsProgressMode(boolean progressMode) {
        this.progressMode = progressMode;
        if(progressMode) {
            // Restarting at fullArc makes the sweep begin again at its shortest, 5 degrees.
            arcStart = fullArc;
        }
    }

    public float getMaxStrokeWidth() {
        return maxStrokeWidth;
    }

    /**
     * Both helpers return 0 for a null paint, which is the layout-editor case.
     */
    private float safeStrokeWidth(Paint paint) {
        return paint != null ? paint.getStrokeWidth() : 0;
    }

    private float halfStrokeWidth(Paint paint) {
        return paint != null ? paint.getStrokeWidth() / 2 : 0;
    }

    public void setStrokeWidth(int strokeSize) {

        if(!isInEditMode()) {

            // Scales strokeSize from dp by maxStrokeWidth / strokeScale using integer division.
            // The middle glow adds 0.6 of this capped at 0.6 of maxStrokeWidth, and the outer adds
            // 1.2 capped at maxStrokeWidth. E.g. max 31, scale 31, dpToPx result 10 and base 8
            // give middle min(14, 18.6) = 14 and outer min(20, 31) = 20.
            int newStrokeSize = ((OneTalkApplication.dpToPx(strokeSize) * maxStrokeWidth) / strokeScale);
            innerGlow.setStrokeWidth(this.strokeWidth);
            middleGlow.setStrokeWidth((this.strokeWidth + (newStrokeSize * 0.6f)) < (maxStrokeWidth * 0.6f) ?
                    (this.strokeWidth + (newStrokeSize * 0.6f)) : maxStrokeWidth * 0.6f);
            outerGlow.setStrokeWidth((this.strokeWidth + (newStrokeSize * 1.2f)) < maxStrokeWidth ?
                    (this.strokeWidth + (newStrokeSize * 1.2f)) : maxStrokeWidth);
        }
    }

    public void setColor(int color) {
        // Hides the base ring and shows all glows in one color at 36%, 12% and 10% opacity, which
        // percentToAlpha truncates to 91, 30 and 25.
        basePaint.setColor(Color.TRANSPARENT);
        innerGlow.setColor(color);
        innerGlow.setAlpha(percentToAlpha(36));
        middleGlow.setColor(color);
        middleGlow.setAlpha(percentToAlpha(12));
        outerGlow.setColor(color);
        outerGlow.setAlpha(percentToAlpha(10));
    }

    public void resetColor() {
        // Glow widths are kept but the glows become invisible.
        basePaint.setColor(grayColor);
        innerGlow.setColor(Color.TRANSPARENT);
        middleGlow.setColor(Color.TRANSPARENT);
        outerGlow.setColor(Color.TRANSPARENT);
    }

    public void setColorDefault(int color) {
        basePaint.setColor(color);
        innerGlow.setColor(Color.TRANSPARENT);
        middleGlow.setColor(Color.TRANSPARENT);
        outerGlow.setColor(Color.TRANSPARENT);
    }

    private int percentToAlpha(int percent) {
        return (percent * 255) / 100;
    }

    public void animateGlow(int strokeWidth, int color) {

        CircleAnimation circleAnimation = new CircleAnimation(this, strokeWidth, color);
        this.startAnimation(circleAnimation);
    }

    public void fadeToColor(int color) {

        // Stroke size 0 brings the middle and outer glows back to the base stroke width, unless
        // their caps are smaller.
        CircleAnimation circleAnimation = new CircleAnimation(this, 0, color);
        this.startAnimation(circleAnimation);
    }

    public void animateDefaultColor(int color, int duration, Animation.AnimationListener listener) {

        CircleAnimation circleAnimation = new CircleAnimation(this, color);
        circleAnimation.setDuration(duration);
        circleAnimation.setAnimationListener(listener);
        this.startAnimation(circleAnimation);
    }

    public void startProgress() {

        CircleAnimation circleAnimation = new CircleAnimation(this, true);
        this.startAnimation(circleAnimation);
    }

    public void restartAnimation() {
        // Cancels the running animation, then 10 ms later restores the gray non-progress look
        // through a fresh CircleAnimation.
        this.clearAnimation();
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                CircleAnimation circleAnimation = new CircleAnimation(CircleView.this);
                CircleView.this.startAnimation(circleAnimation);
            }
        }, 10);
    }
}
