/*
 * Each setVideo builds a new MediaPlayer after release() has freed the old one and cleared the
 * prepared, playRequested and buffering state. The public player controls read the prepared and
 * playRequested flags, so calls made before preparation are either dropped or deferred to
 * onPrepared. Listeners given through the setters are held in fields: the play-state, completion
 * and error listeners are read at callback time, and the seek and timed-text listeners are applied
 * to each new player. The surface comes from the TextureView callbacks and is attached to
 * whichever player exists when either side appears.
 */
package com.lanvino.Views.YoutubePlayerView;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.lanvino.Views.FloatingPlayerController;
import com.lanvino.Views.YoutubePlayerView.interfaces.PlayerControl;
import com.lanvino.Views.YoutubePlayerView.interfaces.PlayerStateListener;

/**
 * Video view that plays a stream URL through Android's MediaPlayer onto a TextureView. A caption
 * file (SubRip) given with the video is handed to the MediaPlayer as timed text. start() before
 * the video is prepared is kept and played once it is. The audio keeps playing while the surface
 * is gone.
 */
public class FensterVideoView extends TextureView implements PlayerControl, TextureView.SurfaceTextureListener {

    /**
     * Null while no video is set; replaced by every setVideo with a url.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Wraps the TextureView's SurfaceTexture; null before it is available and after it is
     * destroyed.
     */
    private Surface surface;
    /**
     * True from onPrepared until release or an error; MediaPlayer calls such as start, getDuration
     * and seekTo are invalid outside the prepared states, so every control below checks this
     * first.
     */
    private boolean prepared;
    /**
     * What the caller last asked for; onPrepared starts playback only when this is still set.
     */
    private boolean playRequested;
    private int bufferPercentage;
    private String captionPath;

    private FloatingPlayerController mediaController;
    private PlayerStateListener playStateListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnTimedTextListener timedTextListener;

    public FensterVideoView(Context context) {
        this(context, null);
    }

    public FensterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideo(String url) {
        setVideo(url, null);
    }

    /**
     * Drops the current video and prepares the new one. An empty url only drops the current one.
     */
    public void setVideo(String url, String captionPath) {
        // Releasing first clears a stale prepared flag, which would otherwise let start() reach
        // the new, unprepared player.
        release();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        this.captionPath = captionPath;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // Track info is only available once prepared, so the caption is added and selected
                // here rather than in setVideo.
                addCaption(mp);
                if (playStateListener != null) {
                    playStateListener.onPrepared();
                    // Pairs with the onBufferStart fired just before prepareAsync, ending that
                    // first loading state.
                    playStateListener.onBufferEnd();
                }
                // A start() made while preparing set only the flag; playback begins here, whereas
                // a pause() in between cleared it again.
                if (playRequested) {
                    mp.start();
                }
                updateController();
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (playStateListener != null) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            playStateListener.onBufferStart();
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            playStateListener.onBufferEnd();
                            break;
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            playStateListener.onShown();
                            break;
                    }
                }
                return false;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercentage = percent;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Cleared so a later prepare or the controller does not treat the finished video
                // as still wanted.
                playRequested = false;
                updateController();
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                playRequested = false;
                // Returning false, as happens when no error listener is set, makes MediaPlayer go
                // on to call the completion listener above.
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        // The new player starts without these listeners, so the stored ones are applied again on
        // each setVideo.
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mediaPlayer.setOnTimedTextListener(timedTextListener);
        // The texture may already be available; if it is not, onSurfaceTextureAvailable attaches
        // the surface later.
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        try {
            mediaPlayer.setDataSource(url);
            if (playStateListener != null) {
                playStateListener.onBufferStart();
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // The half-built player is freed and the flags reset, leaving no video, before the
            // failure is reported to the caller.
            release();
            throw new IllegalArgumentException("Cannot play " + url, e);
        }
    }

    private void addCaption(MediaPlayer mp) {
        if (TextUtils.isEmpty(captionPath)) {
            return;
        }
        try {
            mp.addTimedTextSource(captionPath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
            // Selects the first timed-text track, which for a video without text tracks of its own
            // is the SubRip file just added.
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    mp.selectTrack(i);
                    break;
                }
            }
        } catch (Exception e) {
            // the video plays without captions
        }
    }

    /**
     * Stops playback and drops the video.
     */
    public void reset() {
        release();
        updateController();
    }

    private void release() {
        prepared = false;
        playRequested = false;
        bufferPercentage = 0;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void updateController() {
        if (mediaController != null) {
            mediaController.updatePlayIcon();
        }
    }

    @Override
    public void start() {
        playRequested = true;
        // Before preparation only the flag is recorded, and onPrepared acts on it.
        if (prepared) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        playRequested = false;
        // The isPlaying check avoids calling pause on a player that is prepared but not playing.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        // Zero until prepared, so a controller can draw a progress bar before the duration is
        // known.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    public void setMediaController(FloatingPlayerController controller) {
        mediaController = controller;
    }

    public void setOnPlayStateListener(PlayerStateListener listener) {
        playStateListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
        // Applied at once to the current player and kept for the players that later calls to
        // setVideo create.
        if (mediaPlayer != null) {
            mediaPlayer.setOnSeekCompleteListener(listener);
        }
    }

    public void setOnTimeTextListener(MediaPlayer.OnTimedTextListener listener) {
        timedTextListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnTimedTextListener(listener);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is detached before the surface is released so that it stops drawing into a
        // freed surface; playback itself goes on.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        // True lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
