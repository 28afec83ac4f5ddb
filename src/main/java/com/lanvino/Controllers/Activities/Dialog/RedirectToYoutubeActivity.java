/*
 * Asks the user to confirm before opening a YouTube video whose id comes in the
 * "youtube_videos_id" intent extra. Apply opens the video through YouTubeHelper and closes the
 * screen, and cancel just closes it. If no usable id arrives, the screen finishes during onCreate
 * and the buttons are never wired.
 */
package com.lanvino.Controllers.Activities.Dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanvino.R;
import com.lanvino.Utils.Youtube.YouTubeHelper;

public class RedirectToYoutubeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_redirect_to_youtube);

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View buttonCancel = findViewById(R.id.activity_dialog_redirect_to_youtube_btn_cancel);
        View buttonApply = findViewById(R.id.activity_dialog_redirect_to_youtube_btn_apply);

        Intent intent = getIntent();
        try {
            final String videoId = intent.getStringExtra("youtube_videos_id");
            // TextUtils.isEmpty treats both a missing extra (null) and an empty string as no id.
            if (!TextUtils.isEmpty(videoId)) {
                buttonApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        YouTubeHelper.openVideo(videoId);
                        finish();
                    }
                });
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            } else {
                // Finishing inside onCreate means the dialog never becomes visible to the user.
                finish();
            }
        } catch (Exception e) {
            // Any exception while reading the extra or wiring the listeners ends the same way as a
            // missing id.
            finish();
        }
    }


}
