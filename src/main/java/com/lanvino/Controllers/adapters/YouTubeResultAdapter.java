/*
 * Shows YouTube search results as titles, with one row in bold as the current pick. Tapping a
 * title notifies the VideoSelectListener with that video and then moves the bold highlight to it.
 * setVideos swaps in a new result list and refreshes all rows.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Utils.Youtube.YouTubeVideo;

import java.util.ArrayList;

public class YouTubeResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;

    private ArrayList<YouTubeVideo> videos;
    private VideoSelectListener listener;

    /**
     * Starts at 0, so the first row is bold before any tap. setVideos leaves it unchanged, so a
     * new result list keeps the old index.
     */
    private int selectedIndex = 0;

    public interface VideoSelectListener {
        public void onVideoSelected(YouTubeVideo video);
    }

    public YouTubeResultAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setVideos(ArrayList<YouTubeVideo> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new VideoResultHolder(inflater.inflate(R.layout.youtube_player_view_search_result_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final YouTubeVideo video = this.videos.get(position);
        VideoResultHolder holder = (VideoResultHolder) viewHolder;

        // Both typefaces are set explicitly so a reused holder doesn't keep the bold style from
        // another row.
        if (selectedIndex == position)
            holder.title.setTypeface(null, Typeface.BOLD);
        else
            holder.title.setTypeface(null, Typeface.NORMAL);

        holder.title.setText(video.getTitle());

        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener hears about the video before the highlight moves; with no listener
                // set, only the highlight changes.
                if (listener != null) listener.onVideoSelected(video);
                selectPosition(position);
            }
        });

        // Only the last row hides its divider: with 5 videos, position 4 has none.
        holder.divider.setVisibility(position != videos.size() - 1 ? View.VISIBLE : View.GONE);
    }

    private static class VideoResultHolder extends RecyclerView.ViewHolder {
        TextView title;
        View divider;

        public VideoResultHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.youtube_player_view_search_result_list_item_title);
            divider = itemView.findViewById(R.id.youtube_player_view_search_result_list_item_underline);
        }
    }

    @Override
    public int getItemCount() {
        // Until setVideos is called the list is null and the adapter shows no rows.
        return this.videos == null ? 0 : this.videos.size();
    }

    /**
     * Refreshes every row, because the previously bold row must be rebound as normal. The index is
     * not range checked.
     */
    public void selectPosition(int position) {
        this.selectedIndex = position;
        notifyDataSetChanged();
    }

    public void setListener(VideoSelectListener listener) {
        this.listener = listener;
    }
}
