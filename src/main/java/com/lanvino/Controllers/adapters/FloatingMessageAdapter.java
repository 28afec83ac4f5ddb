/*
 * Shows PendingAction items as chat-style bubbles in a RecyclerView, using one layout for every
 * row. Each bind resets the recycled row to blank and hidden. It then shows an optional sender
 * name from the action's key, and either a thumbnail from its payload or text from its value. The
 * text's typeface style comes from its retries. After the content is set, the views are measured
 * and the row's gravity and bubble background come from the single gravity given at construction,
 * so every row leans the same way.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvino.R;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.FontSizeManager;
import com.lanvino.model.PendingAction;

import java.util.ArrayList;
import java.util.List;

public class FloatingMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int maxImageSize = OneTalkApplication.dpToPx(150);
    /**
     * Side length in pixels of every thumbnail: 50dp, converted once when the class loads.
     */
    private static final int thumbSize = OneTalkApplication.dpToPx(50);

    private final Context context;
    private final LayoutInflater inflater;
    private List<PendingAction> messages = new ArrayList<>();
    private boolean showSenderName;
    private int gravity;
    /**
     * Maximum width in pixels for the sender name and text views, reapplied on every reset.
     */
    private int maxTextWidth;

    public FloatingMessageAdapter(Context context,
                           boolean showSenderName,
                           List<PendingAction> messages,
                           int maxTextWidth,
                           int gravity) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.showSenderName = showSenderName;
        this.messages = messages;
        this.maxTextWidth = maxTextWidth;
        this.gravity = gravity;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View itemView = inflater.inflate(R.layout.floating_messenger_item_msg_text_list_item, parent, false);
        return new  FloatingMessageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {

        FloatingMessageViewHolder vh = (FloatingMessageViewHolder) holder;

        // Reset comes first, so a row whose bind fails, or that shows less content than before,
        // keeps nothing from its last item.
        resetHolder(vh);

        // An exception from get or from binding is caught with no further action, leaving the row
        // in its reset state; for example, an index past the end gives a blank row.
        try {
            final PendingAction message = messages.get(index);

            bindMessage(vh, message);

        } catch (Exception e) {
        }

    }

    private void resetHolder(FloatingMessageViewHolder holder) {

        // Text, image and visibility are all cleared because bindMessage turns on only the views
        // it fills.
        holder.senderNameView.setText("");
        holder.contentView.setText("");
        Glide.clear(holder.imageView);
        holder.imageView.setImageDrawable(null);

        holder.senderNameView.setVisibility(View.GONE);
        holder.contentView.setVisibility(View.GONE);
        holder.imageView.setVisibility(View.GONE);

        holder.senderNameView.setMaxWidth(maxTextWidth);
        holder.contentView.setMaxWidth(maxTextWidth);
    }

    private void bindMessage(FloatingMessageViewHolder holder, PendingAction action) {

        String userName = action.getKey();
        // The name appears only when the adapter was built with showSenderName and the key is
        // non-empty.
        if (showSenderName && !TextUtils.isEmpty(userName)) {
            showSenderName(holder, userName);
        }

        // A non-empty payload makes this an image row, and its value is not shown. Otherwise the
        // value is shown as text, with retries passed as the typeface style: 0 is Typeface.NORMAL
        // and 2 is ITALIC.
        if (! TextUtils.isEmpty(action.getPayload())) {
            showImage(holder, action.getPayload());
        } else {
            showText(holder, action.getValue(), action.getRetries());
            // Font size is applied only to text rows, after the text is set.
            FontSizeManager.getInstance().applyTextSize(holder.contentView, FontSizeManager.ViewSizeType.TYPE_BUBBLE_MSG_TEXT);
        }

        measureViews(holder);
        setWrapperGravity(holder, gravity);
        setBubbleBackground(holder, gravity);
    }

    private void showSenderName(FloatingMessageViewHolder holder, String text) {
        holder.senderNameView.setText(text);
        holder.senderNameView.setVisibility(View.VISIBLE);
    }

    private void showText(FloatingMessageViewHolder holder, String text, int style) {
        holder.contentView.setText(text);
        // A null typeface with a style lets the TextView use the default family in that style.
        holder.contentView.setTypeface(null, style);
        holder.contentView.setVisibility(View.VISIBLE);
    }

    private void showImage(FloatingMessageViewHolder holder, String imgUrl) {
        loadImage(holder,imgUrl, thumbSize);
    }

    /**
     * Setting the minimum and maximum to the same value fixes the thumbnail to a square of size
     * pixels even before the image arrives.
     */
    private void loadImage(final FloatingMessageViewHolder holder, String imgUrl, int size) {
        holder.imageView.setVisibility(View.VISIBLE);
        holder.imageView.setMaxWidth(size);
        holder.imageView.setMaxHeight(size);
        holder.imageView.setMinimumWidth(size);
        holder.imageView.setMinimumHeight(size);

        // override asks Glide for a size-by-size bitmap, which is center cropped to fill that
        // square and then given 4dp rounded corners on all sides; the source data is cached on
        // disk.
        Glide.with(context)
                .load(imgUrl)
                .override(size, size)
                .bitmapTransform(new com.bumptech.glide.load.Transformation[]{
                        new com.bumptech.glide.load.resource.bitmap.CenterCrop(context),
                        new jp.wasabeef.glide.transformations.RoundedCornersTransformation(context, OneTalkApplication.dpToPx(4), 0, jp.wasabeef.glide.transformations.RoundedCornersTransformation.CornerType.ALL)})
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
                .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model,
                                     com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                        // Returning false from both callbacks lets Glide carry on with its normal
                        // handling of failure and success.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                }).into(holder.imageView);
    }

    /**
     * Each view is measured with no size limit, after its content and visibility have been set.
     */
    private void measureViews(FloatingMessageViewHolder holder) {
        holder.senderNameView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);

        holder.contentView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);

        holder.imageView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
    }

    private void setWrapperGravity(FloatingMessageViewHolder holder, int gravity) {
        ((LinearLayout)holder.itemView).setGravity(gravity);
    }

    private void setBubbleBackground(FloatingMessageViewHolder holder, int gravity) {
        // Only LEFT and RIGHT choose a background; for any other gravity the background stays as
        // the layout or an earlier bind left it.
        switch (gravity) {
            case Gravity.LEFT:
                holder.backgroundView.setBackgroundResource(R.drawable.ot_bubble_msg_text_left_top);
                break;
            case Gravity.RIGHT:
                holder.backgroundView.setBackgroundResource(R.drawable.ot_bubble_msg_text_right_top);
                break;
            default:
                break;
        }
    }


    private static class FloatingMessageViewHolder extends RecyclerView.ViewHolder {

        LinearLayout backgroundView;
        TextView senderNameView;
        TextView contentView;
        ImageView imageView;

        FloatingMessageViewHolder(View v) {
            super(v);
            backgroundView = (LinearLayout) v.findViewById(R.id.floating_messenger_item_msg_text_background);
            senderNameView = (TextView) v.findViewById(R.id.floating_messenger_item_msg_text_sender_name);
            contentView = (TextView) v.findViewById(R.id.floating_messenger_item_msg_text_content);
            imageView = (ImageView) v.findViewById(R.id.floating_messenger_item_msg_img_content);
        }
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

}
