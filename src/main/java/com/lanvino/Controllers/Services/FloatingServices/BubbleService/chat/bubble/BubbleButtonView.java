/*
 * A floating button bubble with a background image, font icon and label, added to the window as
 * soon as it is built. Its style picks the size, and its AnimationType picks how show and hide
 * run. NONE toggles visibility, SCALE_UP scales the view from or to zero, and POP slides it
 * vertically inside a window stretched to 1.5 times displayWidth. The hiding flag marks a hide
 * animation in progress. A show can then cut the hide short, and the end action sets GONE only if
 * no show came in between. getBounds reports the rectangle the button covers in window
 * coordinates.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.R;
import com.lanvino.Views.FontIcon;

public class BubbleButtonView extends BaseBubbleView {

    private LinearLayout wrapper;

    private RoundedImageView background;

    private FontIcon icon;

    private TextView label;

    private AnimationType animation;

    private BubbleStyle style;

    private int colorRes;

    /**
     * Background alpha, set in the constructor and applied again in both highlight states.
     */
    private float alpha;

    /**
     * True from the start of a hide animation until its end action or a later show clears it; it
     * is read and written only under this object's monitor.
     */
    private boolean hiding;

    public enum AnimationType {
        NONE,
        POP,
        SCALE_UP,
    }

    public enum BubbleStyle {
        NORMAL,
        OTHER_INPUT,
    }

    public BubbleButtonView(BubbleStyle style, int iconRes, int colorRes, float alpha, AnimationType animation, WindowParams host) {
        super(host);
        this.style = style;
        this.colorRes = colorRes;
        this.alpha = alpha;
        // The views used here were already found by initViews, which the super constructor ran.
        this.background.setAlpha(alpha);
        this.background.setImageResource(this.colorRes);
        this.icon.setIcon(iconRes);
        this.animation = animation;

        // The window is added with the host params first; applyBubbleSize then changes only child
        // layout params, not the window params.
        this.addViewSafely(view, host.getLayoutParams());
        applyBubbleSize();
    }

    @Override
    void initViews() {
        view = host.getInflater().inflate(R.layout.bubble_item_btn, null);
        this.background = (RoundedImageView) view.findViewById(R.id.floating_messenger_btn_background);
        this.wrapper = (LinearLayout) view.findViewById(R.id.bubble_item_btn_wrapper);
        this.icon = (FontIcon) view.findViewById(R.id.bubble_item_btn_icon);
        this.label = (TextView) view.findViewById(R.id.bubble_item_btn_text);
    }

    /**
     * Highlighting swaps the colours: a white background with icon and label in colorRes, against
     * a colorRes background with white text. colorRes is used both as an image resource and as a
     * color resource, so it must name a color.
     */
    @Override
    public void setHighlighted(boolean isSelected) {
        Context context = OneTalkApplication.getInstance();
        if (isSelected) {
            this.background.setAlpha(alpha);
            this.background.setImageResource(android.R.color.white);
            this.icon.setTextColor(context.getResources().getColor(colorRes));
            this.label.setTextColor(context.getResources().getColor(colorRes));
        } else {
            this.background.setAlpha(alpha);
            this.background.setImageResource(colorRes);
            this.icon.setTextColor(context.getResources().getColor(android.R.color.white));
            this.label.setTextColor(context.getResources().getColor(android.R.color.white));
        }
    }

    private void applyBubbleSize() {
        switch (this.style) {
            // Only OTHER_INPUT is resized here; other styles keep the size from the inflated
            // layout.
            case OTHER_INPUT:
                setSquareSize(background, OneTalkApplication.dpToPx(65));
                setSquareSize(wrapper, OneTalkApplication.dpToPx(65));
        }
    }

    private void setSquareSize(View v, int size) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = size;
        params.height = size;
        v.setLayoutParams(params);
    }

    /**
     * Size used by getBounds: 65dp for OTHER_INPUT and 75dp for any other style.
     */
    public int getBubbleSize() {
        int size;
        switch (this.style) {
            case OTHER_INPUT:
                size = OneTalkApplication.dpToPx(65);
                break;
            default:
                size = OneTalkApplication.dpToPx(75);
        }
        return size;
    }

    /**
     * Worked example: with params x=100, y=276, POP, a status bar of 24 and a size of 150 px, the
     * result is (100, 300, 250, 450). The added offset undoes the upward shift that animatePopIn
     * applies to params.y.
     */
    public RectF getBounds() {
        WindowManager.LayoutParams params = host.getLayoutParams();
        float left = params.x;
        int top = params.y;
        // popping buttons are laid out shifted by the status bar height
        float topOffset = animation.equals(AnimationType.POP) ? BubbleService.getStatusBarHeight() : 0;
        float right = left + getBubbleSize();
        float bottom = top + topOffset + getBubbleSize();
        return new RectF(left, top + topOffset, right, bottom);

    }

    public void setIcon(int i) {
        this.icon.setIcon(i);
    }

    public void setLabel(String s) {
        this.label.setText(s);
    }

    /**
     * A failure while reading visibility, such as a null view, counts as visible.
     */
    public boolean isVisible() {
        boolean visible = true;
        try {
            if (this.view.getVisibility() != View.VISIBLE) {
                visible = false;
            }
        } catch (Exception e) {
        }
        return visible;
    }

    public synchronized void show() {
        switch (animation) {
            case SCALE_UP:
                showScaleUp();
                break;
            case POP:
                showPop();
                break;
            case NONE:
                showNone();
                break;
        }

    }

    public synchronized void hide() {
        switch (animation) {
            case SCALE_UP:
                hideScaleUp();
                break;
            case POP:
                hidePop();
                break;
            case NONE:
                hideNone();
                break;

        }
    }

    /**
     * Lets a caller show only the buttons that use one animation type.
     */
    public synchronized void showIfAnimation(AnimationType animationType) {
        if (this.animation.equals(animationType)) {
            show();
        }
    }

    private synchronized void showNone() {
        if (!isVisible()) {
            updateViewSafely(view, host.getLayoutParams());
            view.setVisibility(View.VISIBLE);
        }
    }

    private synchronized void hideNone() {
        if (isVisible()) {
            view.setVisibility(View.GONE);
        }
    }

    private synchronized void showScaleUp() {
        // Checking hiding lets a show interrupt a running scale-out: clearing the flag stops the
        // pending end action from setting GONE.
        if (!isVisible() || hiding) {
            hiding = false;
            view.setVisibility(View.VISIBLE);
            animateScaleIn();
        }
    }

    private synchronized void hideScaleUp() {
        if (isVisible()) {
            hiding = true;
            animateScaleOut();
        }
    }

    private synchronized void showPop() {
        if (!isVisible() || hiding) {
            hiding = false;
            view.setVisibility(View.VISIBLE);
            animatePopIn();
        }
    }

    private synchronized void hidePop() {
        // Unlike hideScaleUp, a pop-out that is already running is not restarted.
        if (isVisible() && !hiding) {
            hiding = true;
            animatePopOut();
        }
    }

    private synchronized void animateScaleIn() {
        ViewCompat.setScaleX(view, 0.0F);
        ViewCompat.setScaleY(view, 0.0F);
        ViewCompat.animate(view).scaleX(1.0F).scaleY(1.0F).setStartDelay(10L).setDuration(200L);
    }

    private synchronized void animateScaleOut() {
        ViewCompat.setScaleX(view, 1.0F);
        ViewCompat.setScaleY(view, 1.0F);

        // The end action is posted to the handler and checks hiding again under the monitor. If
        // show ran in the meantime, the flag is false and the view stays visible.
        ViewCompat.animate(view).scaleX(0.0F).scaleY(0.0F).withEndAction(new Runnable() {
            @Override
            public void run() {
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (BubbleButtonView.this) {
                            if (hiding) {
                                hiding = false;
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }).setStartDelay(10L).setDuration(200L);
    }

    private synchronized void animatePopIn() {
        // The window is made 1.5 times displayWidth tall and moved up by the status bar height.
        // The view starts hiddenY below the window top and slides to translationY -1. For example,
        // a displayWidth of 200 gives a 300 px window with the view starting 300 px down.
        int hiddenY = (int) (displayWidth * 1.5);
        WindowManager.LayoutParams params = host.getLayoutParams();
        params.y -= BubbleService.getStatusBarHeight();
        params.height = hiddenY;
        updateViewSafely(view, params);

        view.setY(hiddenY);
        view.requestLayout();

        ViewCompat.animate(view)
                .translationY(-1.0F)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        postToHandler(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (BubbleButtonView.this) {
                                    // Settles the view at the window top once the slide ends.
                                    view.setY(0);
                                    view.requestLayout();
                                }
                            }
                        });
                    }
                }).setStartDelay(10L).setDuration(200L);
    }

    private synchronized void animatePopOut() {
        int hiddenY = (int) (displayWidth * 1.5);
        WindowManager.LayoutParams params = host.getLayoutParams();
        // Reverses the status-bar shift from animatePopIn, so alternating in and out leaves
        // params.y where it started.
        params.y += BubbleService.getStatusBarHeight();
        params.height = hiddenY;
        updateViewSafely(view, params);

        view.setY(0);
        view.requestLayout();

        // Slides the view down by the full window height, out of sight, and sets it GONE
        // afterwards only if it is still hiding.
        ViewCompat.animate(view)
                .translationY(hiddenY)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        postToHandler(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (BubbleButtonView.this) {
                                    if (hiding) {
                                        hiding = false;
                                        view.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                }).setStartDelay(10L).setDuration(200L);
    }

}
