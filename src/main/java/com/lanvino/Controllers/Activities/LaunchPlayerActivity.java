/*
 * Receives shared text and, when it starts with the short-link prefix, looks up that video and
 * starts the floating player with it. The activity finishes right away. The lookup callback runs
 * later and uses the finished activity only as a context.
 */
package com.lanvino.Controllers.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.lanvino.Controllers.Activities.base.TranslucentDialogActivity;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.Youtube.YouTubeVideoRepository;

import java.util.ArrayList;

public class LaunchPlayerActivity extends TranslucentDialogActivity
{
    private final String logTag = "LaunchPlayerActivity";
    private final String youtubeUrlPrefix = "https://youtu.be/";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null)
        {
            String videoUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (videoUrl != null && videoUrl.startsWith(youtubeUrlPrefix))
            {
                loadYoutubeVideo(videoUrl.replace(youtubeUrlPrefix, ""));
                finish();
            } else
            {
                finish();
            }
        }
        else
        {
            finish();
        }
    }

    public void loadYoutubeVideo(String videoUrl)
    {
        YouTubeVideoRepository.getInstance().fetchVideoById(videoUrl, new YouTubeVideoRepository.VideoListCallback()
        {
            @Override
            public void onVideosLoaded(ArrayList<YouTubeVideo> videos)
            {
                // A failed or empty lookup ends silently. Only the first video is forwarded, in a
                // new single-item list.
                if (videos == null || videos.size() == 0) //fail
                {
                    return;
                }
                ArrayList<YouTubeVideo> list = new ArrayList<>();
                list.add(videos.get(0));
                //start player service
                FloatingPlayer.startPlayerWithType(LaunchPlayerActivity.this, YouTubeHelper.VideoType.TYPE_LAUNCH_FROM_YOUTUBE, list);
            }
        });
    }

}
