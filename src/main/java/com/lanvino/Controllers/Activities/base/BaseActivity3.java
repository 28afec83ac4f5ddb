package com.lanvino.Controllers.Activities.base;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Views.FontIcon;

/**
 * Base of the paged main screen: the page toolbar (title with its menu mark, chat buttons, bot
 * buttons, auto-play and notification buttons) and the bottom navigation. Pages register their
 * title and click listeners under their page index; the toolbar shows those of currentPage.
 */
public abstract class BaseActivity3 extends BaseActivity {

    /**
     * Index of the page being shown.
     */
    protected int currentPage;

    protected View notificationButton;
    protected FontIcon notificationIcon;
    protected View notificationBadge;

    private FontIcon pageMenuIcon;
    private View chatActions;
    private FontIcon chatMenuButton;
    private View actionButtons;
    private FontIcon remoteButton;
    private View remoteDjHint;
    private FontIcon favoriteButton;
    private FontIcon autoPlayButton;

    private final SparseArray<String> pageTitles = new SparseArray<>();
    private final SparseArray<Boolean> pageMenuEnabled = new SparseArray<>();
    private final PageListeners sendListeners = new PageListeners();
    private final PageListeners sendImageListeners = new PageListeners();
    private final PageListeners sendTextListeners = new PageListeners();
    private final PageListeners menuListeners = new PageListeners();
    private final PageListeners favoriteListeners = new PageListeners();
    private final PageListeners remoteListeners = new PageListeners();

    private final SparseArray<TextView> tabBadges = new SparseArray<>();

    /**
     * Id of the bottom bar view; its direct children are the tabs, in page order.
     */
    protected abstract int getBottomNavigationBarId();

    /**
     * Called with the view id of the tab that was tapped.
     */
    protected abstract void onTabSelected(int item);

    /**
     * Builds the page buttons into the toolbar after the title: [menu mark][chat image, chat text]
     * [chat menu][remote, favorite, send][auto-play][notification].
     */
    @Override
    protected void setupToolbar() {
        LinearLayout toolbar = getToolbar();
        int index = toolbar.indexOfChild(titleView) + 1;

        pageMenuIcon = createToolbarIcon();
        pageMenuIcon.setIcon(R.string.ic_keyboard_arrow_down_black);
        pageMenuIcon.setVisibility(View.GONE);
        toolbar.addView(pageMenuIcon, index++, new LinearLayout.LayoutParams(dp(24), ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout chatGroup = new LinearLayout(this);
        FontIcon sendImageButton = createToolbarIcon();
        sendImageButton.setIcon(R.string.ic_add_circle_outline_white);
        sendImageButton.setOnClickListener(sendImageListeners);
        chatGroup.addView(sendImageButton, toolbarButtonParams());
        FontIcon sendTextButton = createToolbarIcon();
        sendTextButton.setIcon(R.string.ic_keyboard_black);
        sendTextButton.setOnClickListener(sendTextListeners);
        chatGroup.addView(sendTextButton, toolbarButtonParams());
        chatActions = chatGroup;
        chatActions.setVisibility(View.GONE);
        toolbar.addView(chatActions, index++);

        chatMenuButton = createToolbarIcon();
        chatMenuButton.setIcon(R.string.ic_more_vert_black);
        chatMenuButton.setOnClickListener(menuListeners);
        chatMenuButton.setVisibility(View.GONE);
        toolbar.addView(chatMenuButton, index++, toolbarButtonParams());

        LinearLayout botGroup = new LinearLayout(this);
        FrameLayout remoteFrame = new FrameLayout(this);
        remoteButton = createToolbarIcon();
        remoteButton.setOnClickListener(remoteListeners);
        remoteButton.setVisibility(View.GONE);
        remoteFrame.addView(remoteButton, new FrameLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT));
        remoteDjHint = createDot();
        remoteDjHint.setVisibility(View.GONE);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(dp(8), dp(8), Gravity.TOP | Gravity.END);
        hintParams.setMargins(0, dp(12), dp(8), 0);
        remoteFrame.addView(remoteDjHint, hintParams);
        botGroup.addView(remoteFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        favoriteButton = createToolbarIcon();
        favoriteButton.setOnClickListener(favoriteListeners);
        favoriteButton.setVisibility(View.GONE);
        botGroup.addView(favoriteButton, toolbarButtonParams());
        FontIcon sendButton = createToolbarIcon();
        sendButton.setIcon(R.string.ic_keyboard_black);
        sendButton.setOnClickListener(sendListeners);
        botGroup.addView(sendButton, toolbarButtonParams());
        actionButtons = botGroup;
        actionButtons.setVisibility(View.GONE);
        toolbar.addView(actionButtons, index++);

        autoPlayButton = createToolbarIcon();
        autoPlayButton.setIcon(R.string.ic_play_circle_outline_black);
        autoPlayButton.setVisibility(View.GONE);
        toolbar.addView(autoPlayButton, index++, toolbarButtonParams());

        FrameLayout notificationFrame = new FrameLayout(this);
        notificationIcon = createToolbarIcon();
        notificationFrame.addView(notificationIcon, new FrameLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT));
        notificationBadge = createDot();
        notificationBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(8), dp(8), Gravity.TOP | Gravity.END);
        badgeParams.setMargins(0, dp(12), dp(8), 0);
        notificationFrame.addView(notificationBadge, badgeParams);
        notificationButton = notificationFrame;
        notificationButton.setVisibility(View.GONE);
        toolbar.addView(notificationButton, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private View createDot() {
        View dot = new View(this);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.RED);
        dot.setBackground(shape);
        return dot;
    }

    // region ---- Bottom navigation ----

    /**
     * Makes every tab of the bottom bar report its view id to onTabSelected, and puts each tab in
     * a frame together with its count badge.
     */
    protected void initBottomNavigation() {
        ViewGroup bar = findView(getBottomNavigationBarId());
        for (int i = 0; i < bar.getChildCount(); i++) {
            View tab = bar.getChildAt(i);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabSelected(v.getId());
                }
            });
            ViewGroup.LayoutParams tabParams = tab.getLayoutParams();
            bar.removeViewAt(i);
            FrameLayout frame = new FrameLayout(this);
            frame.addView(tab, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            TextView badge = new TextView(this);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(dp(16));
            badge.setPadding(dp(4), 0, dp(4), 0);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(8));
            shape.setColor(Color.RED);
            badge.setBackground(shape);
            badge.setVisibility(View.GONE);
            frame.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.END));
            tabBadges.put(i, badge);

            bar.addView(frame, i, tabParams);
        }
    }

    /**
     * Marks the tab at index as selected and the others as not.
     */
    public void selectTab(int index) {
        ViewGroup bar = findView(getBottomNavigationBarId());
        for (int i = 0; i < bar.getChildCount(); i++) {
            bar.getChildAt(i).setSelected(i == index);
        }
    }

    /**
     * Shows count on the badge of the tab at index; 0 or less hides it.
     */
    protected void setTabBadge(int index, int count) {
        TextView badge = tabBadges.get(index);
        if (badge != null) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    // endregion

    // region ---- Page toolbar ----

    /**
     * Shows the title and menu mark of the page at pageIndex. A null title keeps the one the page
     * set last.
     */
    public void updateToolbar(String title, int pageIndex, boolean showMenu) {
        if (title != null) {
            pageTitles.put(pageIndex, title);
        }
        setToolbarTitle(pageTitles.get(pageIndex));
        pageMenuIcon.setVisibility(showMenu ? View.VISIBLE : View.GONE);
        pageMenuIcon.setEnabled(pageMenuEnabled.get(pageIndex, true));
    }

    /**
     * Stores the page's title; the toolbar changes only while that page is shown.
     */
    public void setPageTitle(String title, int pageIndex, boolean showMenu) {
        if (pageIndex == currentPage) {
            updateToolbar(title, pageIndex, showMenu);
        } else if (title != null) {
            pageTitles.put(pageIndex, title);
        }
    }

    public void setPageMenuEnabled(int pageIndex, boolean enabled) {
        pageMenuEnabled.put(pageIndex, enabled);
        if (pageIndex == currentPage) {
            pageMenuIcon.setEnabled(enabled);
        }
    }

    public void setChatActionVisibility(int visibility) {
        chatActions.setVisibility(visibility);
    }

    public void setChatMenuVisibility(int visibility) {
        chatMenuButton.setVisibility(visibility);
    }

    public void setActionButtonsVisibility(int visibility) {
        actionButtons.setVisibility(visibility);
    }

    /**
     * On the paged screen the toolbar's action is the page's action buttons.
     */
    @Override
    public void setActionVisibility(int visibility) {
        super.setActionVisibility(visibility);
        setActionButtonsVisibility(visibility);
    }

    public void setAutoPlayButtonVisibility(int visibility) {
        autoPlayButton.setVisibility(visibility);
    }

    public void setAutoPlayClickListener(View.OnClickListener listener) {
        autoPlayButton.setOnClickListener(listener);
    }

    /**
     * The button is drawn full while auto-play is on and faded while it is off.
     */
    public void setAutoPlayState(boolean on) {
        autoPlayButton.setSelected(on);
        autoPlayButton.setAlpha(on ? 1f : 0.4f);
    }

    public void setNotificationButtonVisibility(int visibility) {
        notificationButton.setVisibility(visibility);
    }

    public void setFavoriteButtonIcon(int iconRes) {
        favoriteButton.setIcon(iconRes);
    }

    public void setFavoriteButtonVisibility(int visibility) {
        favoriteButton.setVisibility(visibility);
    }

    public void setFavoriteClickListener(int pageIndex, View.OnClickListener listener) {
        favoriteListeners.put(pageIndex, listener);
    }

    public void setRemoteButtonIcon(int iconRes) {
        remoteButton.setIcon(iconRes);
    }

    public void setRemoteButtonVisibility(int visibility) {
        remoteButton.setVisibility(visibility);
    }

    public void setRemoteClickListener(int pageIndex, View.OnClickListener listener) {
        remoteListeners.put(pageIndex, listener);
    }

    /**
     * The remote button is drawn selected while Remote DJ runs.
     */
    public void setRemoteDjActive(boolean active) {
        remoteButton.setSelected(active);
        remoteButton.setAlpha(active ? 1f : 0.6f);
    }

    /**
     * The dot on the remote button that marks Remote DJ as not yet tried.
     */
    public void setRemoteDjHintVisibility(int visibility) {
        remoteDjHint.setVisibility(visibility);
    }

    public void setSendClickListener(int pageIndex, View.OnClickListener listener) {
        sendListeners.put(pageIndex, listener);
    }

    public void setSendImageListener(int pageIndex, View.OnClickListener listener) {
        sendImageListeners.put(pageIndex, listener);
    }

    public void setSendTextListener(int pageIndex, View.OnClickListener listener) {
        sendTextListeners.put(pageIndex, listener);
    }

    public void setMenuListener(int pageIndex, View.OnClickListener listener) {
        menuListeners.put(pageIndex, listener);
    }

    /**
     * Click listeners of one toolbar button, one per page; a click goes to the current page's.
     */
    private class PageListeners extends SparseArray<View.OnClickListener> implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            View.OnClickListener listener = get(currentPage);
            if (listener != null) {
                listener.onClick(v);
            }
        }
    }

    // endregion
}
