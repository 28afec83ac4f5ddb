/*
 * Collects settings for a BubbleButtonView through chained setters that each return this builder,
 * then hands them all to the view's constructor in build. Style defaults to NORMAL and alpha to 1;
 * unset ints stay 0 and unset references stay null.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.builders;

import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.BubbleButtonView;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;

public class BubbleConfigBuilder {
    private BubbleButtonView.BubbleStyle displayMode = BubbleButtonView.BubbleStyle.NORMAL;
    private int setHeight;
    private float alpha = 1;
    private BubbleButtonView.AnimationType edgeMode;
    private WindowParams manager;
    private int height;

    public BubbleConfigBuilder setStyle(BubbleButtonView.BubbleStyle displayMode) {
        this.displayMode = displayMode;
        return BubbleConfigBuilder.this;
    }

    /**
     * setIconRes fills setHeight, while setColorRes fills height; build passes setHeight first,
     * then height.
     */
    public BubbleConfigBuilder setIconRes(int height) {
        this.setHeight = height;
        return BubbleConfigBuilder.this;
    }

    public BubbleConfigBuilder setColorRes(int maxHeight) {
        this.height = maxHeight;
        return BubbleConfigBuilder.this;
    }

    public BubbleConfigBuilder setAlpha(float alpha) {
        this.alpha = alpha;
        return BubbleConfigBuilder.this;
    }

    public BubbleConfigBuilder setAnimation(BubbleButtonView.AnimationType edgeMode) {
        this.edgeMode = edgeMode;
        return BubbleConfigBuilder.this;
    }

    public BubbleConfigBuilder setWindow(WindowParams manager) {
        this.manager = manager;
        return BubbleConfigBuilder.this;
    }

    /**
     * Each call makes a new view from the current fields, so one builder can produce several views
     * with the same settings; the two int values are passed by position, so their order here
     * matters.
     */
    public BubbleButtonView build() {
        return new BubbleButtonView(displayMode, setHeight, height, alpha, edgeMode, manager);
    }
}
