/*
 * Draws a "more" bubble that opens a three-column grid of contacts in a second overlay window.
 * Opening goes through `showMenu` or `refreshMenu`, then `expandMenu`, then `animateOpen`. That
 * moves the bubble to just below screen centre, saves its old position in `savedParams`, and when
 * the movement ends the grid is built and attached above it. Closing goes through `collapse` and
 * `setExpandedState`, which return the bubble to `savedParams`, detach the grid and restore the
 * collapsed colours. Two pieces of state drive every decision: whether `savedParams` is non-null,
 * meaning the bubble has been moved, and whether `referenceContainer` is attached, meaning the
 * grid is showing. Picking a grid item collapses the menu and hands the choice to `BubbleService`.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.animation.builder.BubbleMoveAnimationBuilder;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.callbacks.BubbleActionListener;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.Controllers.adapters.BubbleContactListAdapter;
import com.lanvino.R;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.DistanceHelper;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Views.DispatchKeyCodeLinearLayout;
import com.lanvino.Views.FontIcon;
import com.lanvino.model.ChatRoom;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.List;

public class BubbleMoreMenu extends BaseBubbleView {
    /**
     * Grid width, maximum list height and vertical offset, given in dp and converted to pixels
     * once.
     */
    private static final int MORE_WIDTH = OneTalkApplication.dpToPx(246);
    private static final int MENU_HEIGHT = OneTalkApplication.dpToPx(194);
    private static final int MENU_OFFSET = OneTalkApplication.dpToPx(20);

    private GridLayoutManager layoutManager;
    /**
     * Template for the grid window, which is copied in `expandMenu` and never changed itself.
     * `WATCH_OUTSIDE_TOUCH` delivers the `ACTION_OUTSIDE` events used to close the grid, and
     * `NOT_TOUCH_MODAL` lets touches outside it reach other windows.
     */
    private WindowManager.LayoutParams menuParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        PermissionHelper.getOverlayWindowType(),
        (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL),
        PixelFormat.TRANSLUCENT);

    private View wrapper;

    private RoundedImageView backgroundImage;
    private FontIcon iconView;
    private TextView textView;

    private RecyclerView referenceList;
    private BubbleContactListAdapter referenceAdapter;
    private DispatchKeyCodeLinearLayout referenceContainer;

    private View strokeWrapper;
    /**
     * The bubble's position from before opening. It stays non-null while the bubble sits at the
     * menu position or is animating back.
     */
    private WindowManager.LayoutParams savedParams;

    public BubbleMoreMenu(WindowParams wp) {
        super(wp);
        final Context context = OneTalkApplication.getInstance();
        // A single three-column layout manager is reused each time the grid is rebuilt.
        layoutManager = new GridLayoutManager(context, 3);

        // default: collapse style
        backgroundImage.setImageResource(R.color.bubble_item_more_background_collapse);
        iconView.setTextColor(context.getResources().getColor(R.color.bubble_item_more_icon_collapse));
        textView.setTextColor(context.getResources().getColor(android.R.color.white));

        // Size is applied without clamping here, and `applySize(true)` clamps as well.
        setupKeyListener();
        applySize(false);
    }

    @SuppressLint("InflateParams")
    @Override
    void initViews() {
        // Two separate roots are inflated: the bubble itself and the grid container, which is
        // attached as its own window.
        view = host.getInflater().inflate(R.layout.bubble_item_more, null);
        strokeWrapper = view.findViewById(R.id.bubble_item_more_stroke_wrapper);
        wrapper = view.findViewById(R.id.bubble_item_more_wrapper);
        backgroundImage = (RoundedImageView) view.findViewById(R.id.bubble_item_more_background);
        iconView = (FontIcon) view.findViewById(R.id.bubble_item_more_icon);
        textView = (TextView) view.findViewById(R.id.bubble_item_more_text);
        referenceContainer = (DispatchKeyCodeLinearLayout) host.getInflater().inflate(R.layout.bubble_item_more_reference_list, null);
        referenceList = (RecyclerView) referenceContainer.findViewById(R.id.bubble_item_more_reference_list);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void setHighlighted(boolean highlighted) {
        Context context = OneTalkApplication.getInstance();
        // The highlighted look is the expanded style, and `expandMenu` and `setExpandedState`
        // switch between the two looks.
        if (highlighted) {
            // expanded style
            backgroundImage.setImageResource(R.color.bubble_item_more_background_expand);
            iconView.setTextColor(context.getResources().getColor(R.color.bubble_item_more_icon_expand));
            textView.setTextColor(context.getResources().getColor(android.R.color.black));
        } else {
            // default: collapse style
            backgroundImage.setImageResource(R.color.bubble_item_more_background_collapse);
            iconView.setTextColor(context.getResources().getColor(R.color.bubble_item_more_icon_collapse));
            textView.setTextColor(context.getResources().getColor(android.R.color.white));
        }
    }

    @SuppressWarnings("deprecation")
    private void setupKeyListener() {
        // The back key on the grid collapses the menu with animation, just as an outside tap does.
        referenceContainer.setOnKeyListener(new DispatchKeyCodeLinearLayout.BackKeyListener() {
            @Override
            public void onBackKey() {
                collapse(true);
            }
        });
    }

    public RectF getBubbleRect() {
        WindowManager.LayoutParams params = host.getLayoutParams();
        // A square with side `displayWidth` at the bubble's current window position. Outside taps
        // that land in it do not close the grid.
        return new RectF(params.x, params.y, params.x + displayWidth, params.y + displayWidth);
    }

    public RectF getCurrentRect() {
        // While the menu is open this returns the bubble's pre-open spot rather than where it sits
        // now.
        return savedParams != null
            ? new RectF(savedParams.x, savedParams.y, savedParams.x + displayWidth, savedParams.y + displayWidth)
            : getBubbleRect();
    }

    public void openSettings() {
        Intent action = new Intent("action_launch_page_bubble_setting");
        action.setClass(OneTalkApplication.getInstance(), MainActivity.class);
        action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentHelper.startIntentSafely(action);
    }

    public void applySize(boolean refreshPosition) {
        // The stroke ring takes the line height, and the inner wrapper takes the bubble size plus
        // padding on both sides, for example 48 + 2 × 6 = 60 px. Text sizes are set in raw pixels.
        int diameter = screenInfo.getLineHeight();
        int size = screenInfo.getBubbleSize() + screenInfo.getPadding() * 2;
        int icon = screenInfo.getIconSize();
        int text = screenInfo.getTextSize();

        strokeWrapper.getLayoutParams().width = diameter;
        strokeWrapper.getLayoutParams().height = diameter;

        wrapper.getLayoutParams().width = size;
        wrapper.getLayoutParams().height = size;

        iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, icon);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, text);

        if (refreshPosition) {
            clampPosition();
        }
    }

    private void clampPosition() {
        WindowManager.LayoutParams params = host.getLayoutParams();
        boolean changed = false;

        // The bubble may hang off each edge by `displayHeight`. For example, with screen width
        // 1080, `displayWidth` 150 and `displayHeight` 30, x is held to -30..960. The y limit also
        // subtracts the status bar height, and the window is updated only if a coordinate changed.
        int min = 0 - displayHeight;
        int max = BubbleService.getOrientedWidth() - displayWidth + displayHeight;
        if (params.x < min) {
            params.x = min;
            changed = true;
        } else if (params.x > max) {
            params.x = max;
            changed = true;
        }

        min = 0 - displayHeight;
        max = BubbleService.getOrientedHeight() - displayWidth + displayHeight - BubbleService.getStatusBarHeight();
        if (params.y < min) {
            params.y = min;
            changed = true;
        } else if (params.y > max) {
            params.y = max;
            changed = true;
        }

        if (changed) {
            updateViewSafely(view, params);
        }
    }

    public void setLabel(String label) {
        textView.setText(label);
    }

    public void showMenu(List<Object> items) {
        // Acts as a toggle. With no grid attached it reports the open and expands, and with the
        // grid attached it collapses.
        if (!isAttached(referenceContainer)) {
            ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.BUBBLE_OPERATING,
                AnalyticsEvents.EventAction.BUBBLE_OPERATING_MORE_BUBBLE,
                AnalyticsEvents.EventResult.OPEN);
            expandMenu(items);
        } else
            collapse(true);
    }

    /**
     * This moves the bubble only when no position is saved yet. Otherwise nothing moves, and the
     * listener is called at once only while the grid is shown, so the grid is rebuilt in place.
     */
    private void animateOpen(final BubbleActionListener listener) {
        if (savedParams == null) {
            savedParams = new WindowManager.LayoutParams();
            final WindowManager.LayoutParams params = host.getLayoutParams();
            savedParams.copyFrom(params);

            // Centres `MORE_WIDTH` on screen, then shifts left by the start margin minus the
            // padding. For example, at 3x density, with width 1080 and `MORE_WIDTH` 738 px, the
            // first term is (1080 - 738) / 2 = 171. `targetY` equals the grid's bottom edge as
            // computed in `expandMenu`, so the bubble sits directly below the grid.
            int targetX = (BubbleService.getOrientedWidth() - MORE_WIDTH) / 2 - (screenInfo.getMarginStartPx() - screenInfo.getPadding());
            int targetY = BubbleService.getOrientedHeight() / 2 + MENU_OFFSET;

            int distance = DistanceHelper.formatDistance(params.x, params.y, targetX, targetY);
            double speed = 0.5;
            // Duration is half of whatever `DistanceHelper.formatDistance` returns, so a distance
            // of 400 gives 200 ms.
            long duration = (long) (distance * speed);

            new BubbleMoveAnimationBuilder(view, params, host)
                .setDuration(duration)
                .setTargetX(targetX)
                .setTargetY(targetY)
                .setEndListener(listener)
                .build()
                .animateToTarget();
        } else if (isAttached(referenceContainer)) {
            listener.onAction();
        }
    }

    /**
     * Does nothing when no position is saved. Otherwise there are three outcomes: animate back and
     * clear `savedParams` when the animation ends, jump back at once, or just forget the saved
     * spot and leave the bubble where it is.
     */
    private void collapseWithAnimation(boolean withAnimation, boolean animation) {
        if (savedParams != null) {
            if (withAnimation) {
                if (animation) {
                    final WindowManager.LayoutParams params = getLayoutParams();
                    int targetX = savedParams.x;
                    int targetY = savedParams.y;

                    int distance = DistanceHelper.formatDistance(params.x, params.y, targetX, targetY);
                    double speed = 0.5;
                    long duration = (long) (distance * speed);

                    new BubbleMoveAnimationBuilder(view, params, host)
                        .setDuration(duration)
                        .setTargetX(targetX)
                        .setTargetY(targetY)
                        .setEndListener(new BubbleActionListener() {
                            @Override
                            public void onAction() {
                                // Cleared only when the animation ends, so a reopen during the
                                // return trip finds `savedParams` still set and does not move the
                                // bubble again.
                                savedParams = null;
                            }
                        })
                        .build()
                        .animateToTarget();
                } else {
                    setPosition(savedParams.x, savedParams.y);
                    updateViewSafely(view, getLayoutParams());
                    savedParams = null;
                }
            } else {
                savedParams = null;
            }
        }
    }

    /**
     * Acts only while the grid is shown. An empty or null list closes it, and otherwise
     * `animateOpen` runs its listener at once because `savedParams` is already set, so the grid is
     * rebuilt in place.
     */
    public void refreshMenu(List<Object> items) {
        if (isAttached(referenceContainer)) {
            if (items == null || items.isEmpty()) {
                // collapse
                collapse(true);
            } else {
                // refresh content
                expandMenu(items);
            }
        }
    }

    private void expandMenu(final List<Object> items) {
        animateOpen(new BubbleActionListener() {
            @Override
            public void onAction() {
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(menuParams);

                // `LEFT | TOP` gravity makes x and y offsets from the screen's top-left corner,
                // which the centring maths below relies on.
                params.gravity = Gravity.LEFT | Gravity.TOP;

                // The height is reset to `WRAP_CONTENT` first, so the measuring below gives the
                // list's natural height and not a cap left from an earlier open.
                resizeReferenceList(MORE_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT, true);

                referenceAdapter = new BubbleContactListAdapter(OneTalkApplication.getInstance(), items);
                referenceAdapter.setListener(new BubbleContactListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object data) {
                        ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.BUBBLE_OPERATING,
                            AnalyticsEvents.EventAction.BUBBLE_OPERATING_MORE_BUBBLE,
                            AnalyticsEvents.EventResult.CLICK_BUBBLE);

                        // The menu collapses before the choice is dispatched. A `ChatRoom` goes to
                        // the DJ or OneTalk handler by room id. Other data is handled only when
                        // cross-app is enabled and the data is a `CrossAppContact`, and anything
                        // else is dropped.
                        collapse(true);
                        if (data != null) {
                            if (data instanceof ChatRoom) {
                                ChatRoom room = (ChatRoom) data;
                                if (BotManager.isDjBot(room.getRoomId()))
                                    BubbleService.notifyReferenceDj();
                                else
                                    BubbleService.notifyReferenceOneTalk(room);
                            } else if (FeatureFlags.isCrossAppEnabled()) {
                                if (data instanceof CrossAppContact) {
                                    BubbleService.notifyReferenceCrossApp((CrossAppContact) data);
                                }
                            }
                        }
                    }
                });
                referenceList.setAdapter(referenceAdapter);
                referenceList.setLayoutManager(layoutManager);

                // Passing `UNSPECIFIED` as the whole measure spec means unspecified mode with size
                // 0, so each view reports its full natural size.
                referenceList.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                referenceContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

                int containerWidth = BubbleService.getOrientedWidth();
                int containerHeight = BubbleService.getOrientedHeight();

                int menuHeight = referenceContainer.getMeasuredHeight();

                int menuWidth = MORE_WIDTH;
                int itemWidth = menuWidth;

                int itemHeight;
                params.x = (containerWidth - menuWidth) / 2;
                // A grid taller than `MENU_HEIGHT` has its list capped to that height. Either way
                // its bottom edge lands at half the height plus `MENU_OFFSET`. For example, with
                // height 1920, a cap of 582 px and an offset of 60 px, y = 960 - 582 + 60 = 438.
                // `Integer.MIN_VALUE` marks "no cap needed".
                if (menuHeight > MENU_HEIGHT) {
                    itemHeight = MENU_HEIGHT;
                    params.y = containerHeight / 2 - MENU_HEIGHT + MENU_OFFSET;
                } else {
                    itemHeight = Integer.MIN_VALUE;
                    params.y = containerHeight / 2 - menuHeight + MENU_OFFSET;
                }

                if (itemHeight != Integer.MIN_VALUE) {
                    resizeReferenceList(itemWidth, itemHeight, true);
                }

                // The window uses the platform toast animation when it appears and disappears.
                params.windowAnimations = android.R.style.Animation_Toast;

                // An outside tap collapses the grid unless it falls inside the bubble's square,
                // and it is consumed either way. All other events are left unhandled.
                referenceContainer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_OUTSIDE:
                                if (!getBubbleRect().contains(event.getRawX(), event.getRawY())) {
                                    collapse(true);
                                }
                                return true;
                        }
                        return false;
                    }
                });

                // The first open adds the window, and later rebuilds move and resize the same
                // window.
                if (!isAttached(referenceContainer)) {
                    addViewSafely(referenceContainer, params);
                } else {
                    updateViewSafely(referenceContainer, params);
                }

                setHighlighted(true);
            }
        });
    }

    // Integer.MIN_VALUE as height leaves the current height unchanged
    private void resizeReferenceList(int width, int height, boolean remeasure) {
        ViewGroup.LayoutParams itemParams = referenceList.getLayoutParams();
        itemParams.width = width;
        if (height != Integer.MIN_VALUE) {
            itemParams.height = height;
        }

        // Without `remeasure` only the params object changes, and the list is not laid out again
        // until something else requests it. Every caller shown passes true.
        if (remeasure) {
            referenceList.setLayoutParams(itemParams);
            referenceList.requestLayout();
        }
    }

    /**
     * Always closes: it restores the position first, then detaches the grid, then resets the
     * colours.
     */
    public void setExpandedState(boolean withAnimation, boolean animation) {
        collapseWithAnimation(withAnimation, animation);
        removeViewSafely(referenceContainer);
        setHighlighted(false);
    }

    public void collapse(boolean withAnimation) {
        // Passing false clears `savedParams` without moving the bubble back, so it stays at the
        // menu position.
        setExpandedState(withAnimation, true);
    }
}
