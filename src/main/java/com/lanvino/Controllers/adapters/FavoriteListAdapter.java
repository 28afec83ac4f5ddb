/*
 * Shows a favorite-video playlist as rows with a thumbnail, title and drag handle, and starts the
 * floating player when a row is tapped. onBindViewHolder reads the item at the bound position from
 * the shared Playlist and loads its image with Glide. It then attaches two click handlers: the
 * drag handle only shows a hint toast, and the row handler rebuilds the play order so playback
 * starts at the tapped video. Every item is cast to YouTubeVideo, so the playlist must hold only
 * that type.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.Controllers.Activities.base.BaseActivity2;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.model.Playlist;

import java.util.ArrayList;

public class FavoriteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * May be null; getItemCount then reports zero rows, so nothing is bound.
     */
    private Playlist videoList;

    public FavoriteListAdapter(Context context, Playlist videoList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.videoList = videoList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_favorite_list_item, parent, false);
        return new FavoriteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, final int position) {
        FavoriteViewHolder holder = (FavoriteViewHolder) rvHolder;

        videoList.getType().ordinal();
        int index = position;
        YouTubeVideo video = (YouTubeVideo) videoList.getItems().get(index);

        //Set thumbnail
        String thumbnailUrl = video.getThumbnail();
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            Glide.with(context)
                    .load(thumbnailUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.thumbnailView);
        } else {
            // With no thumbnail URL on the video, a default image URL is built by inserting the
            // video id into a fixed pattern, and that URL is loaded the same way.
            String youtubePhoto = String.format("https://i.ytimg.com/vi/%s/default.jpg", video.getVideoId());
            Glide.with(context)
                    .load(youtubePhoto)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.thumbnailView);
        }

        //Set title
        holder.titleView.setText(video.getTitle());

        //Set drag icon view
        holder.dragIconView.setOnClickListener(new View.OnClickListener() {
            // The hint toast goes through BaseActivity2, so the adapter's context must be that
            // activity type or the cast throws ClassCastException.
            @Override
            public void onClick(View v) {
                ((BaseActivity2) context).showToast(context.getString(R.string.favorite_list_order));
                return;
            }
        });

        //Play the list starting from this item
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.FAVORITE_LIST_ON_DEMAND, AnalyticsEvents.EventAction.FAVORITE_LIST_ON_DEMAND_PLAY, AnalyticsEvents.EventResult.DONE);
                ArrayList<YouTubeVideo> playlist = new ArrayList<>();

                // The two loops rotate the list so the tapped video comes first and the earlier
                // videos follow. Example: with 5 items and position 2, the first loop adds items
                // 2, 3 and 4, the second adds 0 and 1, giving the order 2,3,4,0,1.
                for (int i = position; i < videoList.getItems().size(); i++) {
                    playlist.add((YouTubeVideo) videoList.getItem(i));
                }

                for (int i = 0; i < position; i++) {
                    playlist.add((YouTubeVideo) videoList.getItem(i));
                }

                // The rotated copy is passed with the favorite-list type, so the player begins at
                // the tapped video; the Playlist itself is not reordered.
                FloatingPlayer.startPlayerWithType(context, YouTubeHelper.VideoType.TYPE_FAVORITE_LIST, playlist);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videoList == null ? 0 : videoList.getItems().size();
    }

    /**
     * Looks up the row's three child views once per inflated layout, so rebinding a recycled row
     * needs no further findViewById calls.
     */
    private static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView thumbnailView;
        TextView titleView;
        View dragIconView;

        FavoriteViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (RoundedImageView) itemView.findViewById(R.id.favorite_list_item_thumbnail);
            titleView = (TextView) itemView.findViewById(R.id.favorite_list_item_title);
            dragIconView = itemView.findViewById(R.id.favorite_list_item_drag_icon);
        }
    }
}
