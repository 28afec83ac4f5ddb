/*
 * Puts a lazily built toolbar above the activity's content and gives setters for its back button,
 * title, icon action and text button. Each setter calls getToolbar first, so whichever helper runs
 * first builds the bar and moves the content under it; later calls reuse the same bar. The toolbar
 * views are private fields that all the setters share. Subclasses reuse createToolbarIcon,
 * toolbarButtonParams and dp to add buttons of the same look and size.
 */
package com.lanvino.Controllers.Activities.base;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.Views.FontIcon;

/**
 * Screen with the common toolbar (back, title, actions) and the view hooks. Subclasses call
 * setContentView before super.onCreate; onCreate then runs initViews and setupToolbar. The toolbar
 * is built in code and put above the content the first time a toolbar helper is used, so screens
 * that use none of them show no toolbar.
 */
public abstract class BaseActivity extends ServiceBoundActivity {

    /**
     * Null until the first getToolbar call; that null check is what keeps the bar from being built
     * twice.
     */
    private LinearLayout toolbar;
    /**
     * Protected so subclasses can find the title's position in the bar, but it stays null until
     * getToolbar has run.
     */
    protected TextView titleView;
    private TextView backButton;
    private FontIcon secondaryActionButton;
    private FontIcon actionButton;
    private TextView rightTextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews runs after super.onCreate and before setupToolbar, so toolbar code in
        // subclasses can already use the views looked up in initViews.
        initViews();
        setupToolbar();
    }

    /**
     * View hook: the content view is already set, so its views can be looked up here.
     */
    protected void initViews() {
    }

    /**
     * Toolbar hook, run after initViews.
     */
    protected void setupToolbar() {
    }

    /**
     * Builds the toolbar on first use: [back][title][secondary action][action][text button], and
     * moves the content below it.
     */
    protected LinearLayout getToolbar() {
        if (toolbar == null) {
            toolbar = new LinearLayout(this);
            toolbar.setOrientation(LinearLayout.HORIZONTAL);
            toolbar.setGravity(Gravity.CENTER_VERTICAL);
            // Reads colorPrimary from the current theme, falling back to Color.DKGRAY when the
            // theme has none; the TypedArray is recycled right away and must not be read after
            // that.
            TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
            toolbar.setBackgroundColor(a.getColor(0, Color.DKGRAY));
            a.recycle();

            backButton = createToolbarText(null);
            backButton.setText("\u2190");
            toolbar.addView(backButton, toolbarButtonParams());

            titleView = createToolbarText(null);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setPadding(dp(16), 0, dp(16), 0);
            // Width 0 with weight 1 gives the title all the room the fixed 48dp buttons leave, and
            // the single line with END ellipsis cuts a long title instead of pushing the buttons
            // off the bar.
            toolbar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

            secondaryActionButton = createToolbarIcon();
            // The secondary action and the text button start GONE and take no space until a setter
            // shows them, while the main action starts visible with a check mark.
            secondaryActionButton.setVisibility(View.GONE);
            toolbar.addView(secondaryActionButton, toolbarButtonParams());

            actionButton = createToolbarIcon();
            actionButton.setText("\u2713");
            toolbar.addView(actionButton, toolbarButtonParams());

            rightTextButton = createToolbarText(null);
            rightTextButton.setPadding(dp(12), 0, dp(16), 0);
            rightTextButton.setVisibility(View.GONE);
            toolbar.addView(rightTextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // android.R.id.content holds what setContentView added, so the content must be set
            // before any toolbar helper runs, or nothing is moved below the bar.
            ViewGroup content = findViewById(android.R.id.content);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
            // Taking child 0 each time, after removing it, moves every child in its original
            // order; each gets height 0 with weight 1, so it fills the space under the 56dp
            // toolbar, and its old layout params are replaced.
            while (content.getChildCount() > 0) {
                View child = content.getChildAt(0);
                content.removeViewAt(0);
                root.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            // The new vertical root becomes the content frame's only child.
            content.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return toolbar;
    }

    protected FontIcon createToolbarIcon() {
        FontIcon icon = new FontIcon(this);
        icon.setTextColor(Color.WHITE);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        return icon;
    }

    private TextView createToolbarText(String text) {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        return view;
    }

    protected LinearLayout.LayoutParams toolbarButtonParams() {
        return new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.625, dp(16) = round(42.0) = 42 px and
        // dp(56) = round(147.0) = 147 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setToolbarTitle(String title) {
        // getToolbar makes sure titleView exists before it is used; every setter below follows the
        // same pattern for its own button.
        getToolbar();
        titleView.setText(title);
    }

    public void setBackClickListener(View.OnClickListener listener) {
        getToolbar();
        backButton.setOnClickListener(listener);
    }

    public void setBackVisibility(int visibility) {
        getToolbar();
        backButton.setVisibility(visibility);
    }

    public void setActionVisibility(int visibility) {
        getToolbar();
        actionButton.setVisibility(visibility);
    }

    public void setActionClickListener(View.OnClickListener listener) {
        getToolbar();
        actionButton.setOnClickListener(listener);
    }

    /**
     * iconRes is a string resource holding an icon-font glyph code.
     */
    public void setActionIcon(int iconRes) {
        getToolbar();
        actionButton.setIcon(iconRes);
    }

    public void setSecondaryActionVisibility(int visibility) {
        getToolbar();
        secondaryActionButton.setVisibility(visibility);
    }

    public void setRightTextButtonText(int textRes) {
        getToolbar();
        // textRes is a string resource id, which the TextView looks up itself.
        rightTextButton.setText(textRes);
    }

    public void setRightTextButtonVisibility(int visibility) {
        getToolbar();
        rightTextButton.setVisibility(visibility);
    }

    public void setRightTextButtonClickListener(View.OnClickListener listener) {
        getToolbar();
        rightTextButton.setOnClickListener(listener);
    }
}
