/*
 * Shows Message2 items as chat bubbles in a RecyclerView, all rows from one layout. Each bind
 * resets the recycled row, then takes one of two paths by isSaved. Unsaved messages resolve their
 * sender through the sent-by-me flag or a DatabaseHelper user lookup, and build their text from
 * the message type. Saved ones use the stored sender string and text as they are. Both paths end
 * by measuring the views, aligning the row with the adapter's single gravity, and choosing a
 * bubble background from that gravity and whether the message counts as the user's own.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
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
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * 105dp and 69dp in pixels: the fixed square image sizes for unsaved and saved image-only
     * messages.
     */
    private static final int largeImageSize = OneTalkApplication.dpToPx(105);
    private static final int smallImageSize = OneTalkApplication.dpToPx(69);

    private final Context context;
    private final LayoutInflater inflater;
    private List<Message2> messages = new ArrayList<>();
    private boolean showSenderName;
    private int gravity;
    /**
     * Pixel cap on the sender name and text widths, reapplied at every reset.
     */
    private int maxTextWidth;

    public MessagesAdapter(Context context,
                           boolean showSenderName,
                           List<Message2> messages,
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

        View itemView = inflater.inflate(R.layout.bubble_item_messages_list_item, parent, false);
        return new MessageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {

        MessageViewHolder vh = (MessageViewHolder) holder;

        // Reset comes first, so an early return or a failure in bindMessage leaves a blank row
        // rather than the previous message.
        resetHolder(vh);

        try {
            final Message2 message = messages.get(index);

            bindMessage(vh, message);

        } catch (Exception e) {
            // A failed bind is logged with its position, and the row stays in its reset state.
            Log.e("MessagesAdapter", "Failed to bind message at position " + index, e);
        }

    }

    private void resetHolder(MessageViewHolder holder) {
        holder.itemView.setClickable(false);
        holder.senderNameView.setText("");
        holder.textView.setText("");
        Glide.clear(holder.imageView);
        holder.imageView.setImageDrawable(null);

        holder.senderNameView.setVisibility(View.GONE);
        holder.textView.setVisibility(View.GONE);
        holder.imageProgressBar.setVisibility(View.GONE);
        holder.imageView.setVisibility(View.GONE);

        holder.senderNameView.setMaxWidth(maxTextWidth);
        holder.textView.setMaxWidth(maxTextWidth);
    }

    private void bindMessage(MessageViewHolder holder, Message2 message) {

        // The two paths differ in how the sender name is found, which types are turned into text,
        // and which image size is used.
        if (! message.isSaved()) {
            bindOwnMessage(holder, message);
        } else  {
            bindOtherMessage(holder, message);
        }

    }

    private void bindOwnMessage(MessageViewHolder holder, Message2 message) {

        String sender = message.getSender();
        // A message with no sender keeps the reset row as it is, without gravity or background
        // being set.
        if (TextUtils.isEmpty(sender)) {
            return;
        }

        String senderName;
        boolean isSentByMe = message.isSentByMe();

        // isSentByMe picks the localized "you" title. Otherwise the display name comes from the
        // stored user, or is an empty string when no user is found.
        if (isSentByMe) {
            senderName = context.getString(R.string.bubbles_title_you);
        } else {
            UserInfo senderUser = DatabaseHelper.getInstance().getUser(sender);
            if (senderUser != null) {
                senderName = senderUser.getDisplayName();
            } else {
                senderName = "";
            }
        }

        Message2.MessageType type = message.getType2();
        switch (type) {
            // Image-only messages show the optional name above a 105dp image and skip the text
            // view and font sizing.
            case TYPE_IMAGE_ONLY:
                if (showSenderName) {
                    showSenderName(holder, senderName);
                }
                showLargeImage(holder, message.getImage());
                break;

            default: {
                String msg = "";
                // Only the audio-only placeholder is italic; every other type here uses the normal
                // style.
                int textStyle = Typeface.NORMAL;
                switch (type) {
                    case TYPE_TEXT:
                        msg = message.getText();
                        break;

                    case TYPE_AUDIO:
                        // An audio message shows its audio text when there is some, and falls back
                        // to its plain text.
                        if (!TextUtils.isEmpty(message.getAudioText())) {
                            msg = message.getAudioText();
                        } else {
                            msg = message.getText();
                        }
                        break;

                    case TYPE_YOUTUBE_VIDEO:
                        // Only the first video's title is used; with no videos, the text is just
                        // the share word.
                        String videoShareWord = context.getString(R.string.song_share_main_content_fri);
                        String videoTitle = "";
                        ArrayList<YouTubeVideo> videos = message.getYoutubeVideos();
                        if (videos != null && !videos.isEmpty()) {
                            videoTitle = videos.get(0).getTitle();
                        }
                        msg = videoShareWord + videoTitle;
                        break;

                    case TYPE_AUDIO_ONLY:
                        textStyle = Typeface.ITALIC;
                        msg = context.getString(R.string.onlyVoice_main);
                        break;

                    // Types not listed here leave msg empty, so the row shows only the emotion
                    // glyph.
                    default:
                        break;
                }

                // add the emotion glyph to the message text
                String emotionGlyph = message.getEmotionGlyph();
                // Appended to every text built in this branch, including the audio-only
                // placeholder.
                msg += emotionGlyph;

                // With names shown, name and text go in separate views. Without them, a message
                // sent by me goes through the format string with the name as first argument and
                // the text as second; other messages show the text alone.
                if (showSenderName) {
                    showSenderName(holder, senderName);
                    showText(holder, msg, textStyle);

                } else {
                    if (isSentByMe) {
                        msg = String.format(context.getString(R.string.bubble_individual_fromSelf), senderName, msg);
                    }
                    showText(holder, msg, textStyle);
                }
                applyTextStyles(holder);
                break;
            }
        }

        measureViews(holder);
        setWrapperGravity(holder, gravity);
        setBubbleBackground(holder, gravity, isSentByMe);
    }

    private void bindOtherMessage(MessageViewHolder holder, Message2 message) {

        String userName = message.getSender();
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        // Whether a saved message is the user's own is decided by comparing its sender with the
        // localized "you" title.
        boolean fromMe = context.getString(R.string.bubbles_title_you).equals(userName);

        switch (message.getType2()) {
            case TYPE_IMAGE_ONLY:
                // Saved image-only messages use the 69dp size and never show a sender name, even
                // with showSenderName on.
                showSmallImage(holder, message.getImage());
                break;

            default: {
                // Saved messages show their stored text whatever their type, in normal style and
                // with no emotion glyph.
                String msg = message.getText();
                if (showSenderName) {
                    showSenderName(holder, userName);
                    showText(holder, msg, Typeface.NORMAL);

                } else {
                    if (fromMe) {
                        msg = String.format(context.getString(R.string.bubble_individual_fromSelf), userName, msg);
                    }
                    showText(holder, msg, Typeface.NORMAL);
                }
                applyTextStyles(holder);
            }
            break;
        }

        measureViews(holder);
        setWrapperGravity(holder, gravity);

        setBubbleBackground(holder, gravity, fromMe);
    }

    private void showSenderName(MessageViewHolder holder, String text) {
        holder.senderNameView.setText(text);
        holder.senderNameView.setVisibility(View.VISIBLE);
    }

    private void showText(MessageViewHolder holder, String text, int style) {
        holder.textView.setText(text);
        holder.textView.setTypeface(null, style);
        holder.textView.setVisibility(View.VISIBLE);
    }

    private void showLargeImage(MessageViewHolder holder, String imgUrl) {
        loadImage(holder,imgUrl, largeImageSize);
    }

    private void showSmallImage(MessageViewHolder holder, String imgUrl) {
        loadImage(holder,imgUrl, smallImageSize);
    }

    private void loadImage(final MessageViewHolder holder, String imgUrl, int size) {
        holder.imageView.setVisibility(View.VISIBLE);
        // The progress bar is shown together with the image, and either listener callback below
        // hides it.
        holder.imageProgressBar.setVisibility(View.VISIBLE);
        holder.imageView.setMaxWidth(size);
        holder.imageView.setMaxHeight(size);
        holder.imageView.setMinimumWidth(size);
        holder.imageView.setMinimumHeight(size);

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
                        // Hiding it on failure too stops the bar from staying up over a failed
                        // load. Returning false leaves the rest to Glide's own handling.
                        holder.imageProgressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.imageProgressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(holder.imageView);
    }

    private void measureViews(MessageViewHolder holder) {
        holder.senderNameView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);

        holder.textView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);

        holder.imageView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
    }

    private void setWrapperGravity(MessageViewHolder holder, int gravity) {
        ((LinearLayout)holder.itemView).setGravity(gravity);
    }

    private void setBubbleBackground(MessageViewHolder holder, int gravity, boolean fromMe) {
        // For own messages the background mirrors the gravity. With LEFT gravity, an own message
        // gets the right-bottom bubble and others the left-top one; RIGHT gravity swaps the sides.
        // Other gravities keep whatever background is already set.
        switch (gravity) {
            case Gravity.LEFT:
                int bgResId = (fromMe ? R.drawable.ot_bubble_msg_text_right_bottom : R.drawable.ot_bubble_msg_text_left_top);
                holder.wrapper.setBackgroundResource(bgResId);
                break;
            case Gravity.RIGHT:
                bgResId = (fromMe) ? R.drawable.ot_bubble_msg_text_left_bottom : R.drawable.ot_bubble_msg_text_right_top;
                holder.wrapper.setBackgroundResource(bgResId);
                break;
            default:
                break;
        }
    }

    private void applyTextStyles(MessageViewHolder holder) {
        // Called only for text rows, after the text is set; the sender name and the text both get
        // the list-item size.
        FontSizeManager.getInstance().applyTextSize(holder.senderNameView, FontSizeManager.ViewSizeType.TYPE_BUBBLE_MSG_LIST_ITEM);
        FontSizeManager.getInstance().applyTextSize(holder.textView, FontSizeManager.ViewSizeType.TYPE_BUBBLE_MSG_LIST_ITEM);

    }

    private static class MessageViewHolder extends RecyclerView.ViewHolder {

        LinearLayout wrapper;
        TextView senderNameView;
        TextView textView;
        ImageView imageView;
        View imageProgressBar;

        private MessageViewHolder(View v) {
            super(v);
            wrapper = (LinearLayout) v.findViewById(R.id.messages_list_item_wrapper);
            senderNameView = (TextView) v.findViewById(R.id.messages_list_item_sender_name);
            textView = (TextView) v.findViewById(R.id.messages_list_item_text);
            imageProgressBar = v.findViewById(R.id.messages_list_item_msg_img_progress_bar);
            imageView = (ImageView) v.findViewById(R.id.messages_list_item_msg_img);
        }
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

}
