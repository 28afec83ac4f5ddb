/*
 * Base for floating bubble windows. The constructor calls initViews, which must set view, and then
 * tags the view and wires the host's touch listener to it. Position, alpha and window type are
 * written straight into the host's shared WindowManager.LayoutParams. Window add, remove and
 * update calls are posted to the host's handler and run under this object's monitor, with failures
 * swallowed. The static screen fields hold their defaults until loadScreenInfo runs.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.Utils.PermissionHelper;

public abstract class BaseBubbleView {

    /**
     * Static, so every bubble shares whatever the last loadScreenInfo call loaded.
     */
    public static PermissionHelper.BubbleSize screenInfo;

    public static int displayWidth;

    public static int displayHeight;

    public static final int defaultBubbleSize = OneTalkApplication.dpToPx(50);

    View view;

    protected WindowParams host;

    /**
     * initViews runs here, before any subclass constructor body, so it must not rely on fields the
     * subclass assigns afterwards.
     */
    BaseBubbleView(WindowParams host) {
        this.host = host;
        initViews();
        // The tag lets code that is handed only the View get back this bubble through getTag().
        view.setTag(this);
        view.setOnTouchListener(this.host.getTouchListener());
    }

    public static void loadScreenInfo() {
        screenInfo = PermissionHelper.getBubbleSize();
        displayWidth = screenInfo.getLineHeight();
        displayHeight = screenInfo.getPadding();
    }

    abstract void initViews();

    public abstract void setHighlighted(boolean isSelected);


    public View getView() {
        return view;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return host.getLayoutParams();
    }

    /**
     * Returns a new array, so changing it does not move the bubble; use setPosition instead.
     */
    public int[] getPosition() {
        WindowManager.LayoutParams params = host.getLayoutParams();
        return new int[]{params.x, params.y};
    }

    public void setPosition(int[] position) {
        setPosition(position[0], position[1]);
    }

    /**
     * Only changes the params object in memory; the window moves once updateViewSafely passes
     * these params to the WindowManager.
     */
    public void setPosition(int x, int y) {
        WindowManager.LayoutParams params = host.getLayoutParams();
        params.x = x;
        params.y = y;
    }

    public void setAlpha(float alpha) {
        host.getLayoutParams().alpha = alpha;
    }

    /**
     * The method lock covers only the posting. The runnable takes the same monitor again on the
     * handler thread, so the window call cannot overlap other synchronized methods of this bubble.
     */
    synchronized void addViewSafely(final View view, final WindowManager.LayoutParams params) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseBubbleView.this) {
                    try {
                        host.getWindowManager().addView(view, params);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    synchronized void removeViewSafely(final View view) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseBubbleView.this) {
                    try {
                        host.getWindowManager().removeView(view);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    synchronized void updateViewSafely(final View view, final WindowManager.LayoutParams params) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseBubbleView.this) {
                    try {
                        host.getWindowManager().updateViewLayout(view, params);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * A view has a window token only while it is attached, so this is false before a posted
     * addView has run and after removal.
     */
    boolean isAttached(View view) {
        try {
            return view.getWindowToken() != null;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * If posting fails, for example because the handler is null, the exception is dropped and the
     * runnable never runs.
     */
    void postToHandler(Runnable runnable) {
        try {
            host.getHandler().post(runnable);
        } catch (Exception e) {
        }
    }

    void postToHandlerDelayed(Runnable runnable, long delay) {
        try {
            host.getHandler().postDelayed(runnable, delay);
        } catch (Exception e) {
        }
    }

    protected void showToast(final String message) {
        try {
            Toast.makeText(OneTalkApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    public void setWindowType(int type) {
        host.getLayoutParams().type = type;
    }
}
