/*
 * Builds a single round bubble that shows the freeze glyph. It can swap its colours for
 * highlighting, show a dot for new messages, report its rectangle from the host window's position,
 * and open the bubble settings screen. initViews creates background and icon before calling
 * setHighlighted, which needs both, and every later method reuses the three view fields.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.R;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Views.FontIcon;

/**
 * The freeze bubble that stands in for all bubbles while they are frozen. It has the default
 * bubble size and a dot that tells of messages received meanwhile.
 */
public class LockBubbleView extends BaseBubbleView {

    // Set by initViews, which runs before field initialisers, so these have none.
    private RoundedImageView background;
    private FontIcon icon;
    private View newIcon;

    public LockBubbleView(WindowParams host) {
        super(host);
    }

    @Override
    void initViews() {
        Context context = OneTalkApplication.getInstance();
        FrameLayout frame = new FrameLayout(context);

        background = new RoundedImageView(context);
        background.setOval(true);
        // Background and icon are both one bubble square, so the glyph sits centred on the circle.
        frame.addView(background, new FrameLayout.LayoutParams(defaultBubbleSize, defaultBubbleSize));

        icon = new FontIcon(context);
        icon.setIcon(R.string.freeze);
        icon.setGravity(Gravity.CENTER);
        // The glyph is half the bubble in pixels: a 120 px bubble gives 60 px text.
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultBubbleSize / 2f);
        frame.addView(icon, new FrameLayout.LayoutParams(defaultBubbleSize, defaultBubbleSize));

        newIcon = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(context.getResources().getColor(R.color.bubble_btn_red));
        newIcon.setBackground(dot);
        newIcon.setVisibility(View.GONE);
        // The dot is a quarter of the bubble, 30 px for a 120 px bubble, pinned to the top right
        // corner.
        frame.addView(newIcon, new FrameLayout.LayoutParams(defaultBubbleSize / 4, defaultBubbleSize / 4,
                Gravity.TOP | Gravity.RIGHT));

        frame.setLayoutParams(new ViewGroup.LayoutParams(defaultBubbleSize, defaultBubbleSize));
        view = frame;
        // The bubble starts in its normal look, with a gray circle and a white glyph.
        setHighlighted(false);
    }

    /**
     * Highlighted inverts the colours, like the buttons it is dragged onto.
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        Context context = OneTalkApplication.getInstance();
        int gray = context.getResources().getColor(R.color.bubble_btn_light_gray);
        int white = context.getResources().getColor(android.R.color.white);
        background.setImageDrawable(new android.graphics.drawable.ColorDrawable(highlighted ? white : gray));
        icon.setTextColor(highlighted ? gray : white);
    }

    public void setNewIconVisible(boolean visible) {
        newIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public RectF getBubbleRect() {
        WindowManager.LayoutParams params = host.getLayoutParams();
        // The window's x and y become left and top: x 100, y 300 and a 120 px bubble give (100,
        // 300, 220, 420).
        return new RectF(params.x, params.y, params.x + defaultBubbleSize, params.y + defaultBubbleSize);
    }

    public void openSettings() {
        Intent action = new Intent("action_launch_page_bubble_setting");
        action.setClass(OneTalkApplication.getInstance(), MainActivity.class);
        // NEW_TASK is needed because the start comes from the application context, outside any
        // activity.
        action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentHelper.startIntentSafely(action);
    }
}
