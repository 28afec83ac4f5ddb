/*
 * Shows a list of chat messages, each as a sender-name line plus either text content or an image.
 * Every bind first resets the recycled row; bindMessage then sends unsaved messages to
 * bindOwnMessage and saved ones to bindOtherMessage. Those methods fill the content according to
 * the message type, attach the touch handler and finally show the sender name. Text gets clickable
 * spans for the links LinkExtractor finds, images are loaded by Glide into a fixed-size square,
 * and long presses open a menu with delete and copy actions. All user actions are reported through
 * the MessageActionListener passed to the constructor.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.LinkExtractor;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.popup.PopupMenus;
import com.lanvino.Views.LinkTextView;
import com.lanvino.Views.span.ClickableSpanCompat;
import com.lanvino.Views.gesture.TouchGestureListener;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class BubbleTextMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;

    private List<Message2> messages = new ArrayList<>();

    private final MessageActionListener listener;

    /**
     * Pixel sizes computed once when the class loads: 120dp for full images and 46dp for
     * thumbnails.
     */
    private final static int maxImageSize = OneTalkApplication.dpToPx(120);
    private final static int maxThumbSize = OneTalkApplication.dpToPx(46);

    private static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView senderNameView;
        LinkTextView contentView;

        View progressBar;
        ImageView imageView;

        private MessageViewHolder(View view) {
            super(view);

            senderNameView = (TextView) view.findViewById(R.id.msg_list_item_sender_name);
            contentView = (LinkTextView) view.findViewById(R.id.msg_list_item_content);

            progressBar = view.findViewById(R.id.msg_list_item_img_progress_bar);
            imageView = (ImageView) view.findViewById(R.id.msg_list_item_img);
        }
    }

    public BubbleTextMessageAdapter(Context context, List<Message2> messages, MessageActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.listener = listener;

        this.messages = messages;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(inflater.inflate(R.layout.bubble_item_msg_text_input_msg_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MessageViewHolder messageHolder = (MessageViewHolder) holder;

        // The reset must come first, because binding can return early or throw partway through and
        // the row must not keep the previous message's text, image or touch handler.
        resetViewHolder(messageHolder);

        // Any exception from binding is logged here and the row stays in its reset state.
        try{
            bindMessage(messageHolder, messages.get(position));
        }catch(Exception e){
            Log.e("BubbleTextMessageAdapter", "Failed to bind message at position " + position, e);
        }
    }

    private void resetViewHolder(MessageViewHolder holder) {
        holder.itemView.setClickable(false);
        // Removing the touch listener means rows that return early, for example those with no
        // sender, don't react to presses.
        holder.itemView.setOnTouchListener(null);
        holder.contentView.setClickable(false);

        holder.senderNameView.setText("");

        // Link styling is turned off here and turned on again only by setContentSpannable, so
        // plain text rows never keep a link look.
        holder.contentView.setupLinkTextViewStyle(false);
        holder.contentView.setText("");
        holder.contentView.setHighlightColor(Color.TRANSPARENT);

        // Glide.clear cancels any load still pending for this recycled ImageView, so an image
        // requested for an earlier message cannot land in this row.
        Glide.clear(holder.imageView);
        holder.imageView.setImageDrawable(null);

        // All four views start hidden, and each bind method makes visible only the views it fills.
        holder.senderNameView.setVisibility(View.GONE);
        holder.contentView.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.imageView.setVisibility(View.GONE);
    }

    private void bindMessage(MessageViewHolder holder, Message2 message) {
        // Unsaved messages go to bindOwnMessage and saved ones to bindOtherMessage; the two differ
        // in how they derive the name and the content.
        if (!message.isSaved()) {
            bindOwnMessage(holder, message);
        }
        else {
            bindOtherMessage(holder, message);
        }
    }

    private void bindOwnMessage(MessageViewHolder holder, final Message2 message) {
        String senderName;
        String sender = message.getSender();

        // Without a sender the method returns and the row stays in its reset state, with every
        // view hidden.
        if (TextUtils.isEmpty(sender)) {
            return;
        }

        // For messages not sent by the user, the name comes from the user row stored in the
        // database, or is empty when no row matches; the user's own messages show the localized
        // "you" label.
        if (!message.isSentByMe()) {
            UserInfo user = DatabaseHelper.getInstance().getUser(sender);
            senderName = user != null ? user.getName() : "";
        }
        else {
            senderName = context.getString(R.string.bubbles_title_you);
        }

        final String text;

        switch (message.getType2()) {
            case TYPE_TEXT:
                // The emotion glyph is appended to the text, so the copy action copies both.
                text = message.getText() + message.getEmotionGlyph();
                setContentWithLinks(holder, message, text, Typeface.NORMAL);
                touchHandler(holder, message, text);
                break;
            case TYPE_AUDIO:
                // The audio transcription is preferred when it is non-empty; otherwise the plain
                // text is used, with the glyph appended in both cases.
                text = (!TextUtils.isEmpty(message.getAudioText()) ? message.getAudioText() : message.getText()) + message.getEmotionGlyph();
                setContentWithLinks(holder, message, text, Typeface.NORMAL);
                touchHandler(holder, message, text);
                break;
            case TYPE_EMOTION_ONLY:
                setContentWithLinks(holder, message, message.getEmotionGlyph(), Typeface.NORMAL);
                // A null text makes the long-press menu leave out the copy action, since
                // touchHandler offers copy only for non-empty text.
                touchHandler(holder, message, null);
                break;
            case TYPE_AUDIO_ONLY:
                // Audio-only messages show a fixed localized label in italics instead of content.
                setContentWithLinks(holder, message, context.getString(R.string.onlyVoice_main), Typeface.ITALIC);
                touchHandler(holder, message, null);
                break;
            case TYPE_IMAGE_ONLY:
                bindLargeImage(holder, message.getImage());
                touchHandler(holder, message, null);
                break;
            case TYPE_YOUTUBE_VIDEO:
                String prefix = context.getString(R.string.song_share_main_content_fri);
                final ArrayList<YouTubeVideo> youTubeVideos = message.getYoutubeVideos();
                // Only the first video's title is shown after the prefix; with no videos the title
                // is empty and the row shows just the prefix, yet the whole string is still one
                // clickable span.
                String ytName = youTubeVideos != null && !youTubeVideos.isEmpty() ? youTubeVideos.get(0).getTitle() : "";
                String fullText = prefix + ytName;
                SpannableString youtubeSS = new SpannableString(fullText);

                youtubeSS.setSpan(new ClickableSpanCompat() {
                    @Override
                    public void onLongClick(View view) {
                        // This span's menu is opened with copy disabled (false), and only the
                        // delete action is handled.
                        PopupMenus.showMsgLongPressMenu(context, view, false, new PopupMenus.MenuActionListener() {
                            @Override
                            public void onAction(PopupMenus.MenuAction action) {
                                switch (action) {
                                    case BUBBLE_ITEM_TEXT_INPUT_MSG_ACTION_DELETE:
                                        if (listener != null) listener.onDeleteMessage(message);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void onShow() {}

                            @Override
                            public void onDismiss() {}
                        });
                    }

                    @Override
                    public void onClick(View widget) {
                        if (listener != null) {
                            listener.onMessageClicked();
                        }
                        // The click first notifies the listener, then starts the floating player
                        // with every video of the message, not only the first.
                        FloatingPlayer.startPlayerWithType(context, YouTubeHelper.VideoType.TYPE_ON_DEMAND, youTubeVideos);
                    }
                }, 0, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                setContentSpannable(holder, youtubeSS, Typeface.NORMAL);
                touchHandler(holder, message, null);
                break;
        }

        // The name is set after the content, so types that no case handles still show the sender
        // name with no content.
        setSenderName(holder, senderName);
    }

    private void bindOtherMessage(MessageViewHolder holder, Message2 message) {

        String sender = message.getSender();

        if (TextUtils.isEmpty(sender)) {
            return;
        }

        final String text;

        switch (message.getType2()){
            // Saved image messages get the 46dp thumbnail; every other type shows getText() alone,
            // with no emotion glyph and no type-specific handling.
            case TYPE_IMAGE_ONLY:
                bindThumbnail(holder, message.getImage());
                touchHandler(holder, message, null);
                break;
            default:
                text = message.getText();
                setContentWithLinks(holder, message, text, Typeface.NORMAL);
                touchHandler(holder, message, text);
                break;
        }
        // The raw sender value is shown here, with no database lookup.
        setSenderName(holder, sender);
    }

    private void touchHandler(final MessageViewHolder holder, final Message2 message, final String text) {
        // Replaces the row's touch listener on every bind; only a long press and a release lead to
        // actions, and the other callbacks do nothing.
        holder.itemView.setOnTouchListener(new TouchGestureListener(100, new TouchGestureListener.TouchGestureCallback() {
            @Override
            public void onLongPress(View view, MotionEvent event) {
                // The menu is anchored to the text when it is visible, otherwise to the image
                // view, which is the case for image-only rows.
                View selectedView = holder.contentView.getVisibility() == View.VISIBLE ? holder.contentView : holder.imageView;
                PopupMenus.showMsgLongPressMenu(context, selectedView, !TextUtils.isEmpty(text), new PopupMenus.MenuActionListener() {
                    @Override
                    public void onAction(PopupMenus.MenuAction action) {
                        switch (action) {
                            case BUBBLE_ITEM_TEXT_INPUT_MSG_ACTION_DELETE:
                                if (listener != null) listener.onDeleteMessage(message);
                                break;
                            case BUBBLE_ITEM_TEXT_INPUT_MSG_ACTION_COPY:
                                if (listener != null) listener.onCopyText(text);
                                break;
                        }
                    }

                    @Override
                    public void onShow() {}

                    @Override
                    public void onDismiss() {}
                });
            }

            @Override
            public void onDown(View view, MotionEvent event) {

            }

            @Override
            public void onRelease(View view, MotionEvent event, long duration) {
                // A release notifies the listener through onTouchEnd whenever a listener is set.
                if (listener != null) {
                    listener.onTouchEnd();
                }
            }

            @Override
            public void onCancel(View view, MotionEvent event) {

            }

            @Override
            public void onClick(View view, MotionEvent event) {

            }

            @Override
            public void onMove(View view, MotionEvent event, long duration) {

            }
        }));
    }
    private void setSenderName(MessageViewHolder holder, String name) {
        holder.senderNameView.setText(name);
        holder.senderNameView.setVisibility(View.VISIBLE);
    }

    private void setContentSpannable(MessageViewHolder holder, SpannableString ss, int typeface) {
        // The SPANNABLE buffer type keeps the clickable spans, and turning on link styling lets
        // the view show them as links.
        holder.contentView.setText(ss, TextView.BufferType.SPANNABLE);
        holder.contentView.setTypeface(null, typeface);
        holder.contentView.setupLinkTextViewStyle(true);
        holder.contentView.setVisibility(View.VISIBLE);
    }

    private void setContentWithLinks(MessageViewHolder holder, final Message2 message, final String text, int typeface) {
        // Each extracted link becomes a span over its place in the text; when no link is found the
        // text is shown plain in the else branch.
        List<String> links = LinkExtractor.extractLinks(text);
        if (links != null && !links.isEmpty()) {

            SpannableString ss = new SpannableString(text);

            for (final String link : links) {
                try {
                    // indexOf finds only the first occurrence, so a link that appears twice gets a
                    // span only on its first appearance.
                    int startIndex = text.indexOf(link);
                    int stopIndex = startIndex + link.length();
                    // the link may appear in the text without its scheme
                    if (startIndex < 0) {
                        startIndex = text.indexOf(link.replace("http://", ""));
                        stopIndex = startIndex + link.replace("http://", "").length();
                    }
                    // If the link is still not found, startIndex stays -1, setSpan throws, and the
                    // empty catch skips that link while the spans already set remain.
                    ss.setSpan(new ClickableSpanCompat() {
                        @Override
                        public void onLongClick(View view) {
                            PopupMenus.showMsgLongPressMenu(context, view, !TextUtils.isEmpty(text), new PopupMenus.MenuActionListener() {
                                @Override
                                public void onAction(PopupMenus.MenuAction action) {
                                    switch (action) {
                                        case BUBBLE_ITEM_TEXT_INPUT_MSG_ACTION_DELETE:
                                            if (listener != null) listener.onDeleteMessage(message);
                                            break;
                                        case BUBBLE_ITEM_TEXT_INPUT_MSG_ACTION_COPY:
                                            if (listener != null) listener.onCopyText(text);
                                            break;
                                    }
                                }

                                @Override
                                public void onShow() {}

                                @Override
                                public void onDismiss() {}
                            });
                        }
                        @Override
                        public void onClick(View widget) {
                            if (listener != null) {
                                listener.onMessageClicked();
                            }
                            // The link is opened as extracted, including its scheme, even when the
                            // span covers the text without it.
                            IntentHelper.startIntentSafely(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        }
                    }, startIndex, stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {}
            }

            setContentSpannable(holder, ss, typeface);
        }
        else {
            // Plain text leaves link styling off, as resetViewHolder set it.
            holder.contentView.setText(text);
            holder.contentView.setTypeface(null, typeface);
            holder.contentView.setVisibility(View.VISIBLE);
        }
    }

    private void bindLargeImage(MessageViewHolder holder, String imageSource) {
        loadImage(holder, imageSource, maxImageSize);
    }

    private void bindThumbnail(MessageViewHolder holder, String imageSource) {
        loadImage(holder, imageSource, maxThumbSize);
    }

    private void loadImage(final MessageViewHolder holder, String imageSource, int maxSize) {

        holder.imageView.setVisibility(View.VISIBLE);
        // The progress bar stays visible until Glide reports either success or failure.
        holder.progressBar.setVisibility(View.VISIBLE);

        holder.imageView.setMaxWidth(maxSize);
        holder.imageView.setMaxHeight(maxSize);

        // Setting the minimum to the same value as the maximum fixes the view at a maxSize square
        // even before the image arrives.
        holder.imageView.setMinimumWidth(maxSize);
        holder.imageView.setMinimumHeight(maxSize);

        Glide.with(context)
                .load(imageSource)
                .override(maxSize, maxSize)
                .bitmapTransform(new Transformation[]{
                        new com.bumptech.glide.load.resource.bitmap.CenterCrop(context),
                        new jp.wasabeef.glide.transformations.RoundedCornersTransformation(context, OneTalkApplication.dpToPx(4), 0, jp.wasabeef.glide.transformations.RoundedCornersTransformation.CornerType.ALL)
                })
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        // Returning false leaves Glide to handle the failure on the target itself;
                        // the listener only hides the progress bar.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide still set the loaded drawable into the view.
                        return false;
                    }
                }).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        // A null message list gives zero rows.
        return messages == null ? 0 : messages.size();
    }

    /**
     * onMessageClicked fires before a link or video opens, onDeleteMessage and onCopyText come
     * from the long-press menus, and onTouchEnd comes from every row release.
     */
    public interface MessageActionListener {
        void onMessageClicked();
        void onDeleteMessage(Message2 message);
        void onCopyText(String text);
        void onTouchEnd();
    }
}
