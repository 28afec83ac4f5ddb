/*
 * Scales chat text, icon and message-bubble sizes by a user-chosen level that is kept in app
 * preferences. The singleton reads the stored level and the unscaled pixel dimensions once.
 * getSizeFor then multiplies a base size by the level's width or height factor on each call, and
 * the apply methods put the result onto views. Pinch gestures move the level one step per gesture:
 * adjustForPinch locks after a step until resetPinch is called.
 */
package com.lanvino.Utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.Utils.preferences.AppPreferences;

public class FontSizeManager {

    private ScaleLevel scale;
    private int textSize;
    private int editTextSize;
    private int iconFontSize;
    private int iconImageSize;
    private int bubbleTextSize;
    private int bubbleConfirmSize;
    private int bubbleListItemSize;

    /**
     * Set after one scale step and cleared by resetPinch, so one continuous pinch changes the
     * level at most once.
     */
    private boolean pinchLocked = false;

    // static instance pattern
    private static FontSizeManager instance;

    public static synchronized FontSizeManager getInstance() {
        if (instance == null) instance = new FontSizeManager();

        return instance;
    }

    private FontSizeManager() {
        loadScale();
    }

    /**
     * Base sizes stay unscaled in pixels and the level is applied later in getSizeFor, so a scale
     * change needs no reload.
     */
    private void loadScale() {
        scale = ScaleLevel.fromWidthScale(AppPreferences.getInstance().getChatTextScaleSize());

        Context ctx = OneTalkApplication.getInstance();

        textSize = ctx.getResources().getDimensionPixelSize(R.dimen.chat_text_text_size);
        editTextSize = ctx.getResources().getDimensionPixelSize(R.dimen.chat_text_edit_size);
        iconFontSize = ctx.getResources().getDimensionPixelSize(R.dimen.chat_text_icon_font_size);
        iconImageSize = ctx.getResources().getDimensionPixelSize(R.dimen.chat_text_icon_img_size);

        bubbleTextSize = ctx.getResources().getDimensionPixelSize(R.dimen.bubble_msg_text_size);
        bubbleConfirmSize = ctx.getResources().getDimensionPixelSize(R.dimen.bubble_msg_confirm_size);
        bubbleListItemSize = ctx.getResources().getDimensionPixelSize(R.dimen.bubble_msg_list_item_size);
    }

    public void applyViewSize(View v, ViewSizeType sizeType) {
        int newViewSize = getSizeFor(sizeType);

        // The view must already have layout params. Width and height get the same value, which
        // makes the view square.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = newViewSize;
        lp.height = newViewSize;

        v.setLayoutParams(lp);
    }

    public void applyTextSize(TextView tv, ViewSizeType sizeType) {
        // Sizes are pixel values from getDimensionPixelSize, hence the pixel unit rather than sp.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSizeFor(sizeType));
    }

    public ScaleLevel getScale() {
        return scale;
    }

    public int getSizeFor(ViewSizeType sizeType) {
        int newSize;

        // Edit text and icons use the width factor, and bubble items use the height factor.
        // TYPE_MSG falls to default, which also uses the width factor. For example, a 24 px bubble
        // text at SIZE_EXTRA_LARGE gives (int)(1.5 × 24) = 36 px; the cast drops any fraction.
        switch (sizeType) {
            case TYPE_MSG_EDIT:
                newSize = (int) (scale.getWidthScale() * editTextSize);
                break;

            case TYPE_ICON_FONT:
                newSize = (int) (scale.getWidthScale() * iconFontSize);
                break;

            case TYPE_ICON_IMAGE:
                newSize = (int) (scale.getWidthScale() * iconImageSize);
                break;

            case TYPE_BUBBLE_MSG_TEXT:
                newSize = (int) (scale.getHeightScale() * bubbleTextSize);
                break;

            case TYPE_BUBBLE_MSG_CONFIRM:
                newSize = (int) (scale.getHeightScale() * bubbleConfirmSize);
                break;

            case TYPE_BUBBLE_MSG_LIST_ITEM:
                newSize = (int) (scale.getHeightScale() * bubbleListItemSize);
                break;

            default:
                newSize = (int) (scale.getWidthScale() * textSize);
                break;
        }

        return newSize;
    }

    public void adjustForPinch(float pinchScale, ScaleChangeListener scaleListener) {
        if (!pinchLocked) {

            // A scale of 1.05 or more grows one step and 0.85 or less shrinks one step. Values in
            // between leave the lock open, so a later sample in the same gesture can still trigger
            // a step.
            if (pinchScale >= 1.05f) {
                increaseScale();
                // The listener is called even when the level is already at its end. For example,
                // spreading at SIZE_EXTRA_LARGE leaves the level unchanged but still notifies and
                // locks.
                if (scaleListener != null) scaleListener.onScaleChanged();

                pinchLocked = true;
            } else if (pinchScale <= 0.85f) {
                decreaseScale();
                if (scaleListener != null) scaleListener.onScaleChanged();

                pinchLocked = true;
            }
        }
    }

    public void resetPinch() {
        pinchLocked = false;
    }

    private void increaseScale() {
        // SIZE_EXTRA_LARGE has no case, so growth stops there.
        switch (scale) {
            case SIZE_MEDIUM:
                setScale(ScaleLevel.SIZE_LARGE);
                break;

            case SIZE_LARGE:
                setScale(ScaleLevel.SIZE_EXTRA_LARGE);
                break;
        }
    }

    private void decreaseScale() {
        // SIZE_MEDIUM has no case, so shrinking stops there.
        switch (scale) {
            case SIZE_LARGE:
                setScale(ScaleLevel.SIZE_MEDIUM);
                break;

            case SIZE_EXTRA_LARGE:
                setScale(ScaleLevel.SIZE_LARGE);
                break;
        }
    }

    public void setScale(ScaleLevel newScale) {
        this.scale = newScale;

        // Only the width factor is stored; loadScale maps it back to a level through
        // fromWidthScale.
        AppPreferences.getInstance().setChatTextScaleSize(newScale.getWidthScale());
    }

    public enum ViewSizeType {
        TYPE_MSG,
        TYPE_MSG_EDIT,
        TYPE_ICON_FONT,
        TYPE_ICON_IMAGE,
        TYPE_BUBBLE_MSG_TEXT,
        TYPE_BUBBLE_MSG_CONFIRM,
        TYPE_BUBBLE_MSG_LIST_ITEM
    }

    public enum ScaleLevel {
        SIZE_MEDIUM(1.0f, 1.0f),
        SIZE_LARGE(1.4f, 1.2f),
        SIZE_EXTRA_LARGE(1.8f, 1.5f);

        float widthScale, heightScale;

        ScaleLevel(float wScale, float hScale) {
            widthScale = wScale;
            heightScale = hScale;
        }

        public float getWidthScale() {
            return widthScale;
        }

        public float getHeightScale() {
            return heightScale;
        }

        /**
         * Compares exact floats against each level's width factor, and any other value maps to
         * SIZE_MEDIUM. For example, 1.4 gives SIZE_LARGE and 1.2 gives SIZE_MEDIUM.
         */
        public static ScaleLevel fromWidthScale(float width) {
            if (width == ScaleLevel.SIZE_EXTRA_LARGE.getWidthScale())
                return ScaleLevel.SIZE_EXTRA_LARGE;
            else if (width == ScaleLevel.SIZE_LARGE.getWidthScale())
                return ScaleLevel.SIZE_LARGE;
            else
                return ScaleLevel.SIZE_MEDIUM;
        }
    }

    public interface ScaleChangeListener {
        void onScaleChanged();
    }
}
