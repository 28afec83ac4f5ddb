/*
 * Shows emotion icons in a RecyclerView, loading each icon resource through Glide and reporting a
 * tap to the OnEmotionClickListener given to the constructor. Each bind first clears the recycled
 * row's earlier image request and drawable, then starts a new load and sets a listener for its own
 * emotion.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanvino.R;
import com.lanvino.Views.EmotionsView.EmotionsView;

import java.util.ArrayList;
import java.util.List;

public class EmotionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The initializer is replaced by the constructor argument, which may be null; getItemCount
     * then reports 0.
     */
    private List<EmotionsView.Emotion> emotions = new ArrayList<>();
    private OnEmotionClickListener clickListener;

    public EmotionsAdapter(Context context, List<EmotionsView.Emotion> emotions, OnEmotionClickListener clickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.emotions = emotions;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View itemView = inflater.inflate(R.layout.bubble_item_menu_send_emotions_list_item, parent, false);
        return new EmotionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {

        if (holder != null) {

            final EmotionViewHolder vh = (EmotionViewHolder) holder;
            // Clearing before binding stops a recycled view from showing, or later receiving, the
            // icon of the row it held before.
            clearHolder(vh);

            final EmotionsView.Emotion emotion = emotions.get(index);
            bindEmotion(vh, emotion);
        }

    }

    private void clearHolder(EmotionViewHolder holder) {
        Glide.clear(holder.emotionImage);
        holder.emotionImage.setImageDrawable(null);
        // The click listener set in bindEmotion makes the view clickable again.
        holder.emotionImage.setClickable(false);
    }

    private void bindEmotion(EmotionViewHolder holder, final EmotionsView.Emotion emotion) {

        // The icon resource id is boxed as an Integer so Glide loads it as a resource, with its
        // source data cached on disk.
        Glide.with(context)
                .load(Integer.valueOf(emotion.getIconRes()))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
                .into(holder.emotionImage);

        holder.emotionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps do nothing.
                if (clickListener != null) {
                    clickListener.onEmotionClick(emotion);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return emotions == null ? 0 : emotions.size();
    }

    public interface OnEmotionClickListener {
        void onEmotionClick(EmotionsView.Emotion emotion);
    }

    private static class EmotionViewHolder extends RecyclerView.ViewHolder {
        ImageView emotionImage;

        private EmotionViewHolder(View v) {
            super(v);
            emotionImage = (ImageView) v.findViewById(R.id.bubble_item_menu_send_emotions_list_item_image);
        }
    }
}
