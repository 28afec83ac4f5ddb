/*
 * Shows a fan of emotion icons arched around an anchor view and reports which one the user picks.
 * Touches reach onTouch, which feeds a GestureDetector while the fan is hidden: a long press opens
 * it in drag mode and a tap opens it in release mode. While the fan is open, handleDragTouch
 * enlarges the icon nearest the finger on each move and closes on lift, whereas handleReleaseTouch
 * picks the nearest icon on lift. Both report through a SelectionListener, and getSelectedEmotion
 * reads the Emotion tag of the chosen icon. prepare() or show() must set the anchor rectangle
 * before layout or touch handling, since positions and inside/outside tests are measured from it.
 */
package com.lanvino.Views.EmotionsView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.AppResources.Styleable;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.AnalyticsEvents.EventLabel;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.guard.Triggers.Trigger;

/**
 * Measures itself to the full display so that icons can be placed at coordinates taken from the
 * anchor's on-screen position.
 */
public class EmotionsView extends ViewGroup implements View.OnTouchListener {

    /*
     **************************************************************
     *  classes
     **************************************************************
     */
    public static interface SelectionListener {
        /**
         * onItemPressed fires on a long press. onItemReleased fires when the fan opens by tap or
         * show(), and again when a tap-opened fan is released.
         */
        public void onItemPressed(Trigger item);
        public void onItemReleased(Trigger item);
        /**
         * The flag is true when reported from a move during a long-press drag and false when
         * reported at the release of a tap-opened fan.
         */
        public void onDragOutside(boolean isEnded);
        public void onDragInside(boolean isEnded);
        /**
         * Called on lift or cancel at the end of a long-press drag, before the fan starts closing,
         * so getSelectedEmotion still returns the last hovered icon.
         */
        public void onReleased();
    }

    /**
     * Each entry pairs a number with an icon drawable, a Unicode code point, a label string
     * resource and an analytics label; entries 8 to 18 share one label resource.
     */
    public enum Emotion {
        EMOTION_HAPPY(1, R.drawable.emotion_1_happy, 0x1F603, R.string.bubbles_autoPlay_script_emoji_laugh, AnalyticsEvents.EventLabel.EMOTION_1_HAPPY),
        EMOTION_SHY(2, R.drawable.emotion_2_shy, 0x1F642, R.string.bubbles_autoPlay_script_emoji_smile, AnalyticsEvents.EventLabel.EMOTION_2_SHY),
        EMOTION_SURPRISE(3, R.drawable.emotion_3_surprise, 0x1F628, R.string.bubbles_autoPlay_script_emoji_suprise, AnalyticsEvents.EventLabel.EMOTION_3_SURPRISE),
        EMOTION_SAD(4, R.drawable.emotion_4_sad, 0x1F62D, R.string.bubbles_autoPlay_script_emoji_cry, AnalyticsEvents.EventLabel.EMOTION_4_SAD),
        EMOTION_ANGRY(5, R.drawable.emotion_5_angry, 0x1F624, R.string.bubbles_autoPlay_script_emoji_angry, AnalyticsEvents.EventLabel.EMOTION_5_ANGRY),
        EMOTION_LOVE(6, R.drawable.emotion_6_love, 0x2764, R.string.bubbles_autoPlay_script_emoji_heart, AnalyticsEvents.EventLabel.EMOTION_6_LOVE),
        EMOTION_LIKE(7, R.drawable.emotion_7_like, 0x1F44D, R.string.bubbles_autoPlay_script_emoji_thumbsUp, AnalyticsEvents.EventLabel.EMOTION_7_LIKE),
        EMOTION_8_TEAR_JOY(8, R.drawable.emotion_8_tearjoy, 0x1F602, R.string.bubbles_autoPlay_script_emoji_common, AnalyticsEvents.EventLabel.EMOTION_8_TEAR_JOY),
        EMOTION_9_HEART_EYES(9, R.drawable.emotion_9_heart_eyes, 0x1F60D, R.string.bubbles_autoPlay_script_emoji_common, AnalyticsEvents.EventLabel.EMOTION_9_HEART_EYES),
        EMOTION_10_KISS_HEART(10, R.drawable.emotion_10_kiss_heart, 0x1F618, R.string.bubbles_autoPlay_script_emoji_common, AnalyticsEvents.EventLabel.EMOTION_10_KISS_HEART),
        EMOTION_11_OK(11, R.drawable.emotion_11_ok, 0x1F44C, R.string.bubbles_autoPlay_script_emoji_common, AnalyticsEvents.EventLabel.EMOTION_11_OK),
        EMOTION_12_SMILE_TEETH(12, R.drawable.emotion_12_smile_teeth, 0x1F601, R.string.bubbles_autoPlay_script_emoji_common, AnalyticsEvents.EventLabel.EMOTION_12_SMILE_TEETH),
        EMOTION_13_LOUDLY_CRYING(13, R.drawable.emotion_13_loudly_crying, 0x1F62D, R.string.bubbles_autoPlay_script_emoji_common, AnalyticsEvents.EventLabel.EMOTION_13_LOUDLY_CRYING),
        EMOTION_14_UNAMUSED(14, R.drawable.emotion_14_unamused, 0x1F612, R.string.bubbles_autoPlay_script_emoji_common, AnalyticsEvents.EventLabel.EMOTION_14_UNAMUSED),
        EMOTION_15_DOUBLE_HEART(15, R.drawable.emotion_15_double_heart, 0x1F495, R.string.bubbles_autoPlay_script_emoji_common, AnalyticsEvents.EventLabel.EMOTION_15_DOUBLE_HEART),
        EMOTION_16_NO_SEE_MONKEY(16, R.drawable.emotion_16_no_see_monkey, 0x1F648, R.string.bubbles_autoPlay_script_emoji_common, AnalyticsEvents.EventLabel.EMOTION_16_NO_SEE_MONKEY),
        EMOTION_17_ARROW_HEART(17, R.drawable.emotion_17_arrow_heart, 0x1F498, R.string.bubbles_autoPlay_script_emoji_common, AnalyticsEvents.EventLabel.EMOTION_17_ARROW_HEART),
        EMOTION_18_APPLAUD(18, R.drawable.emotion_18_applaud, 0x1F44F, R.string.bubbles_autoPlay_script_emoji_common, AnalyticsEvents.EventLabel.EMOTION_18_APPLAUD);

        int number;
        int iconRes;
        int codePoint;
        int labelRes;
        EventLabel reportType;

        private Emotion(int number, int iconRes, int codePoint, int labelRes, EventLabel reportType) {
            this.number = number;
            this.iconRes = iconRes;
            this.codePoint = codePoint;
            this.labelRes = labelRes;
            this.reportType = reportType;
        }

        public int getIconRes(){
            return iconRes;
        }

        public int getCodePoint(){
            return codePoint;
        }

        public int getLabelRes(){
            return labelRes;
        }

        public EventLabel getReportType(){ return reportType; }

        /**
         * Returns the constant's name, or null when emotion is null, because the resulting
         * NullPointerException is swallowed.
         */
        public static String toName(Emotion emotion) {
            String name = null;
            try {
                name = emotion.toString();
            } catch(Exception e) {}

            return name;
        }

        /**
         * Inverse of toName that returns null instead of throwing when name is null or matches no
         * constant. For example, fromName("EMOTION_HAPPY") gives EMOTION_HAPPY, but
         * fromName("happy") gives null because valueOf is case-sensitive.
         */
        public static Emotion fromName(String name) {
            Emotion emotion = null;
            try {
                emotion = Emotion.valueOf(name);
            } catch(Exception e) {}

            return emotion;
        }
    }

    /*
     **************************************************************
     *  fields
     **************************************************************
     */
    // attributes
    private float emotionSize;
    /**
     * Scale factor applied to the hovered icon during a drag. emotionSize is the icon side in
     * pixels, and radius is the distance from the anchor center to each icon center.
     */
    private float selectedScale;
    private int radius;
    private Context context;

    // content
    private Trigger currentItem;
    /**
     * Anchor bounds in screen coordinates. Icon layout, the enter and exit translations and
     * notifyDragArea all measure from it, so it must be set by prepare() first.
     */
    private Rect anchorRect;
    private View anchorView;
    private SelectionListener listener;

    /**
     * Set by dismiss() and cleared only by prepare(). While it is true, touches close the fan and
     * the gesture callbacks skip opening it.
     */
    private boolean suppressed = false;
    /**
     * The icon under the finger, cleared whenever the fan opens; getSelectedEmotion derives its
     * answer from it.
     */
    private View selectedView;
    /**
     * Field initializers run after the super constructor, so getContext() is already available
     * here. The detector is consulted only while the fan is hidden, and it relies on listener and
     * currentItem having been set by prepare().
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(final MotionEvent e) {
            listener.onItemPressed(currentItem);
            longPressed = true;
            selectedView = null;
            // The fan appears 100 ms after the long press, and only if dismiss() was not called in
            // the meantime.
            postDelayed(new Runnable() {
                public void run() {
                    if (!suppressed) {
                        setVisibility(View.VISIBLE);
                        animateMenu(true);
                    }
                }
            }, 100);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap opens the fan in release mode, where the next lift selects the nearest icon
            // instead of tracking moves.
            longPressed = false;
            listener.onItemReleased(currentItem);
            selectedView = null;
            if (!suppressed) {
                setVisibility(View.VISIBLE);
                animateMenu(true);
            }
            return true;
        }

    });

    /**
     * Chooses between handleDragTouch and handleReleaseTouch while the fan is visible. It is true
     * after a long press and false after a tap or show().
     */
    boolean longPressed = false;

    /*
     **************************************************************
     *  initialization
     **************************************************************
     */
    public EmotionsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // In edit mode, attributes are not read and the context field stays unset; onMeasure and
        // onLayout also skip their work there.
        if (!isInEditMode()) {
            this.context = context;
            readAttributes(context, attrs);
        }
    }

    /*
    **************************************************************
    *  initialization
    **************************************************************
    */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Styleable indices 0, 1 and 2 hold icon size, radius and selected scale. Icon size is
            // read as a plain float of pixels, defaulting to 35 dp converted to pixels; radius is
            // read as a dimension, defaulting to 130 dp. Without attrs all three stay 0, so icons
            // measure to zero and sit on the anchor center.
            TypedArray a = context.obtainStyledAttributes(attrs, Styleable.EmotionsView, 0, 0);

            // extract attributes
            emotionSize = a.getFloat(0, OneTalkApplication.dpToPx(35));
            selectedScale = a.getFloat(2, 1.5f);
            radius = a.getDimensionPixelOffset(1, OneTalkApplication.dpToPx(130));
            a.recycle();
        }

        // default configuration
        setOnTouchListener(this);
    }

    /*
     **************************************************************
     *  public API
     **************************************************************
     */
    public void dismiss() {
        // Marks the fan suppressed before hiding it, so that a pending long-press open or a later
        // gesture cannot reopen it until prepare() runs again.
        suppressed = true;
        if (getVisibility() == VISIBLE) {
            animateMenu(false);
        }
    }

    public void show(Trigger item, View anchor, SelectionListener listener) {
        // Does nothing while speech recognition is running or while the fan is already open.
        if (SpeechManager.getInstance().isRecognizing() || getVisibility() == VISIBLE) {
            return;
        }

        prepare(item, anchor, listener);

        // Opens directly in release mode, the same state a tap produces, and notifies
        // onItemReleased as the tap path does.
        longPressed = false;
        listener.onItemReleased(currentItem);
        selectedView = null;

        setVisibility(View.VISIBLE);
        animateMenu(true);
    }

    /*
    **************************************************************
    *  events
    **************************************************************
    */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ignore if we are suppressed
        if (suppressed) {
            // Every touch is consumed here, and a fan that is still showing is closed.
            if (getVisibility() == VISIBLE) {
                animateMenu(false);
            }

            return true;
        }

        // While speech recognition runs, touches are consumed with no effect. Otherwise, a hidden
        // fan lets the gesture detector decide whether the touch is consumed, and a visible fan
        // always consumes it.
        boolean consumed = true;
        if (!SpeechManager.getInstance().isRecognizing()) {
            if (getVisibility() != VISIBLE) {
                consumed = gestureDetector.onTouchEvent(motionEvent);
            } else if (longPressed) {
                handleDragTouch(motionEvent);
            } else {
                handleReleaseTouch(motionEvent);
            }
        }

        return consumed;
    }

    private void handleDragTouch (MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (getVisibility() == VISIBLE) {
                    // Raw coordinates are used because findNearestChild compares them with each
                    // icon's global visible rectangle.
                    View nearestChild = findNearestChild(motionEvent.getRawX(), motionEvent.getRawY());
                    if (nearestChild != null) {
                        if (listener != null) {
                            listener.onDragInside(true);
                        }

                        // if child is different than current, scale up
                        if (selectedView == null || selectedView != nearestChild) {
                            // Only when the hovered icon changes: it grows to selectedScale over
                            // 100 ms and every other icon returns to 1, leaving just the hovered
                            // icon enlarged.
                            ViewAnimator.of(nearestChild).animate().scale(selectedScale).duration(100);
                            for (int i = 0; i < getChildCount(); i++) {
                                View child = getChildAt(i);
                                if (child != nearestChild) {
                                    ViewAnimator.of(child).animate().scale(1.0f).duration(100);
                                }
                            }
                        }
                        selectedView = nearestChild;

                    // if child is null, scale all down to normal
                    } else {
                        // Leaving all icons restores them quickly (30 ms) and clears the
                        // selection. The view then reports whether the finger is over the anchor
                        // or outside it.
                        if (selectedView != null) {
                            selectedView = null;
                            for (int i = 0; i < getChildCount(); i++) {
                                View child = getChildAt(i);
                                ViewAnimator.of(child).animate().scale(1.0f).duration(30);
                            }
                        }

                        notifyDragArea(motionEvent, true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getVisibility() == VISIBLE) {
                    // onReleased runs before closing starts, while selectedView still holds the
                    // last hovered icon.
                    if (listener != null) {
                        listener.onReleased();
                    }
                    animateMenu(false);
                }
                break;
        }
    }

    private void handleReleaseTouch (MotionEvent motionEvent) {
        // In release mode only the lift decides the selection, and moves are ignored. With no icon
        // nearby, selectedView stays null and the anchor inside/outside result is reported
        // instead.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getVisibility() == VISIBLE) {
                    View nearestChild = findNearestChild(motionEvent.getRawX(), motionEvent.getRawY());
                    if (nearestChild != null) {
                        selectedView = nearestChild;
                        if (listener != null) {
                            listener.onDragInside(false);
                            listener.onItemReleased(currentItem);
                        }
                    } else {
                        if (listener != null) {
                            notifyDragArea(motionEvent, false);
                            listener.onItemReleased(currentItem);
                        }
                    }

                    animateMenu(false);
                }
                break;
        }
    }

    private void notifyDragArea(MotionEvent motionEvent, boolean isMove) {
        // Tests the finger's raw screen point against the anchor rectangle; the casts truncate the
        // coordinates to whole pixels.
        if (!anchorRect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY())) {
            if (listener != null) {
                listener.onDragOutside(isMove);
            }
        } else {
            if (listener != null) {
                listener.onDragInside(isMove);
            }
        }
    }

    /*
     **************************************************************
     *  getters / setters
     **************************************************************
     */
    public Emotion getSelectedEmotion() {
        // Children must carry an Emotion tag, as createEmotionView sets, or this cast fails.
        return selectedView != null? (Emotion)selectedView.getTag() : null;
    }

    /*
     **************************************************************
     *  inner methods
     **************************************************************
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isInEditMode()) {
            // Claims the whole display size regardless of the parent's specs, and forces every
            // icon to an exact emotionSize square.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            setMeasuredDimension(metrics.widthPixels, metrics.heightPixels);

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec((int) emotionSize, MeasureSpec.EXACTLY);
                int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec((int) emotionSize, MeasureSpec.EXACTLY);
                child.measure(widthMeasureSpec2, heightMeasureSpec2);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isInEditMode()) {
            int total = getChildCount();
            // Icons are spaced evenly from -110 to -210 degrees with y pointing down. The first
            // sits above and slightly left of the anchor, and the last sits to its left and
            // slightly below. With 18 icons the step is -100/17 ≈ -5.88 degrees. With one icon the
            // step is -Infinity, but only the first angle is used.
            float spacing = -100 / (float) (total - 1);
            float angle = -110;
            for (int i = 0; i < total; i++) {
                Rect rect = getChildRectAtAngle(angle);
                angle += spacing;
                View child = getChildAt(i);
                child.layout(rect.left, rect.top, rect.right, rect.bottom);
            }
        }
    }

    private Rect getChildRectAtAngle(float angle) {
        // Converts polar to screen coordinates, using the anchor's screen coordinates directly as
        // layout coordinates. For example, with a radius of 390 px at -110 degrees, the icon
        // center lands about 133 px left of and 366 px above the anchor center. The rect is an
        // emotionSize square around that point.
        double x = getAnchorViewCenterX() + radius * Math.cos(Math.toRadians(angle));
        double y = getAnchorViewCenterY() + radius * Math.sin(Math.toRadians(angle));
        return new Rect((int) (x - emotionSize / 2), (int) (y - emotionSize / 2),
                (int) (x + emotionSize / 2), (int) (y + emotionSize / 2));
    }

    private float getAnchorViewCenterX() {
        return anchorRect.centerX();
    }

    private float getAnchorViewCenterY() {
        return anchorRect.centerY();
    }

    /**
     * Picks the icon whose center is closest to the point, but only among icons within 1.2 icon
     * widths of it. For example, a 105 px icon accepts points under 126 px away (a squared
     * distance of 15876). Returns null when no icon qualifies or there are no children.
     */
    private View findNearestChild(float x, float centerY) {
        double minDist = Double.MAX_VALUE;
        View nearestView = null;
        for (int i = 0; i < getChildCount(); i++) {
            Rect childRect = new Rect();
            getChildAt(i).getGlobalVisibleRect(childRect);
            double dist = squaredDistance(x, centerY, childRect.centerX(), childRect.centerY());
            if (dist < Math.pow(getChildAt(i).getMeasuredWidth() * 1.2f, 2) && dist < minDist) {
                minDist = dist;
                nearestView = getChildAt(i);
            }
        }
        return nearestView;
    }

    private static double squaredDistance(double x1, double y1, double x2, double y2) {
        return Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2);
    }

    /*
    **************************************************************
    *  animation
    **************************************************************
    */
    public void animateMenu(final boolean visible) {
        // Posts the work to the UI thread. Each icon animates, and visibility is set 150 ms later;
        // when hiding, the last icon's exit end listener also sets GONE. With no icons, visibility
        // changes at once.
        post(new Runnable() {
            @Override
            public void run() {
                // animate children
                if (EmotionsView.this.getChildCount() > 0) {
                    for (int i = 0; i < EmotionsView.this.getChildCount(); i++) {
                        animateChild(visible, EmotionsView.this.getChildAt(i),
                                i == EmotionsView.this.getChildCount() - 1);
                    }
                    EmotionsView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EmotionsView.this.setVisibility(visible ? View.VISIBLE :
                                    View.GONE);
                        }
                    }, 150);
                } else {
                    EmotionsView.this.setVisibility(visible ? View.VISIBLE :
                            View.GONE);
                }
            }
        });
    }

    /**
     * Only the last child is flagged, so that only its exit animation hides the whole view.
     */
    private void animateChild(boolean visible, View child, boolean lastChild) {
        Rect rect = getHitRectOf(child);
        if (visible) {
            animateChildIn(child, rect);
        } else {
            animateChildOut(child, rect, lastChild);
        }
    }

    private Rect getHitRectOf(View child) {
        Rect rect = new Rect();
        child.getHitRect(rect);
        return rect;
    }

    private void animateChildIn(final View child, Rect rect) {
        // Each icon starts halfway between its laid-out spot and the anchor center at half
        // opacity, then slides to its spot over 100 ms. For example, an icon centered at x 500
        // with the anchor at x 600 starts with translationX 50.
        ViewAnimator
            .of(child)
            .animate()
                .translationXPair(((getAnchorViewCenterX() - rect.exactCenterX()) / 2), 0)
                .translationYPair(((getAnchorViewCenterY() - rect.exactCenterY()) / 2), 0)
                .alphaPair(0.5f, 1f)
                .duration(100)
                .interpolator(new AccelerateInterpolator())
                .setStartListener(new ViewAnimator.Callbacks.StartListener() {
                    @Override
                    public void onStart() {
                    }
                })
                .setEndListener(new ViewAnimator.Callbacks.EndListener() {
                    public void onEnd() {
                        resetChild(child);
                    }
                });
    }

    private void animateChildOut(final View child, Rect rect, final boolean lastChild) {
        // Mirrors animateChildIn in half the time, moving toward the anchor and fading to 0.5.
        // Opacity is raised again by the next enter's alphaPair.
        ViewAnimator
            .of(child)
            .animate()
                .translationXPair(0, ((getAnchorViewCenterX() - rect.exactCenterX()) / 2))
                .translationYPair(0, ((getAnchorViewCenterY() - rect.exactCenterY()) / 2))
                .alpha(0.5f)
                .duration(50)
                .interpolator(new AccelerateInterpolator())
                .setEndListener(new ViewAnimator.Callbacks.EndListener() {
                    public void onEnd() {
                        resetChild(child);
                        if (lastChild) {
                            // Only the last child hides the whole view, once its exit ends.
                            setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Sets scale and translation directly, without animating, so the next drag or entry starts
     * from rest.
     */
    private void resetChild(View child) {
        ViewAnimator
                .of(child)
                    .scale(1.0f)
                    .translation(0, 0);
    }

    /**
     * Must run before the fan is opened or laid out. It clears suppressed, which undoes a previous
     * dismiss().
     */
    public void prepare(Trigger item, View anchor, SelectionListener listener) {
        currentItem = item;
        setAnchorView(anchor);
        this.listener = listener;
        suppressed = false;
    }

    private void setAnchorView(View anchor) {
        anchorView = anchor;
        // The anchor rectangle is refreshed only while the fan is hidden, so an open fan keeps its
        // geometry.
        if (getVisibility() != VISIBLE) {
            anchorRect = getScreenRect(anchorView);
        }
    }

    private Rect getScreenRect(View view) {
        Rect relativeTo = new Rect();
        // Falls back to an empty rectangle at the origin if the location lookup throws, which
        // places the fan around the screen's top-left corner.
        try {
            int[] locations = new int[2];
            view.getLocationOnScreen(locations);
            relativeTo = new Rect(locations[0], locations[1], locations[0] + view.getWidth(), locations[1] + view.getHeight());
        } catch (Exception e) {
        }
        return relativeTo;
    }

    /*
     **************************************************************
     *  API following
     **************************************************************
     */
    public void addEmotions(View ...btns) {
        // After adding, every child, old and new, is measured at emotionSize at once, so
        // findNearestChild has measured widths before the next measure pass.
        for (View btn : btns) {
            addView(btn);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View btn = getChildAt(i);
            int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec((int) emotionSize, MeasureSpec.EXACTLY);
            int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec((int) emotionSize, MeasureSpec.EXACTLY);
            btn.measure(widthMeasureSpec2, heightMeasureSpec2);
        }
    }

    public View createEmotionView(int emotionRes, Emotion tag) {
        // The Emotion tag is what getSelectedEmotion returns for this icon.
        RoundedImageView emotion = new RoundedImageView(context);
        emotion.setLayoutParams(new ViewGroup.LayoutParams((int) emotionSize, (int) emotionSize));
        emotion.setImageResource(emotionRes);
        emotion.setTag(tag);

        return emotion;
    }

}
