/*
 * Plays voice messages and bundled raw sounds through one static MediaPlayer and one shared
 * listener slot, so each new playback takes over from the last. A voice message plays from its
 * stored local file when that file exists; otherwise it is downloaded, saved, recorded on the
 * message and in the database, then played. Voice playback uses the ring stream, pauses the
 * floating player and mutes music, and undoes these on completion or error. Raw sounds use the
 * music stream.
 */
package com.lanvino.Utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;

import java.io.FileDescriptor;
import java.io.IOException;

public class SoundPlayer {

    /**
     * Read once at class load, so the application instance must exist before this class is first
     * used.
     */
    private static final Context applicationContext = OneTalkApplication.getInstance();

    /**
     * Shared by both play paths and created again only if null.
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();
    private static PlaybackListener listener;

    public static void playVoiceMessage(final Message2 message, final DownloadPlaybackListener downloadListener) {
        String localPath = message.getAudioLocal();

        // The local path is used only if the file still exists. When neither a local path nor a
        // remote address is set, nothing happens and no callback fires.
        if (!TextUtils.isEmpty(localPath) && FileUtils.fileExists(localPath)) {
            playUrl(localPath, downloadListener);
        } else {
            String audioUrl = message.getAudio();

            if (!TextUtils.isEmpty(audioUrl)) {
                if (downloadListener != null) downloadListener.onDownloadComplete();

                // The result bundle carries the downloaded bytes under "http_result_binary". They
                // are written to a new path built from the room id, and that path is saved on the
                // message and in the database before playback.
                HttpClient.getInstance().get(audioUrl, true, new HttpRequestTask.HttpCallback() {

                    @Override
                    public void onResult(Bundle resultData) {
                        String displayName = FileUtils.createWavPath(message.getRoomId());
                        byte[] webData = resultData.getByteArray("http_result_binary");
                        String path = FileUtils.saveBytes(webData, displayName);

                        // update message local path
                        message.setAudioLocal(path);
                        DatabaseHelper.getInstance().updateMessageField(message.getUuid(), path);

                        if (downloadListener != null) downloadListener.onDownloadFailed(null);

                        playUrl(path, downloadListener);
                    }

                    @Override
                    public void onError(String error) {
                        // A download error is reported through onDownloadFailed, and nothing is
                        // played.
                        if (downloadListener != null) downloadListener.onDownloadFailed(error);
                    }
                });
            }
        }
    }

    private static void playUrl(String url, PlaybackListener playbackListener) {
        try {
            // Stopping first lets the previous listener hear onStopped before the shared slot is
            // overwritten.
            stop();
            listener = playbackListener;

            if (mediaPlayer == null) mediaPlayer = new MediaPlayer();

            // The stream type is set before prepare, which MediaPlayer needs for the setting to
            // take effect.
            mediaPlayer.setAudioStreamType(AudioMuteManager.getInstance().getRingStreamType());

            AudioMuteManager.getInstance().muteMusicOnVibrate();

            setDataSourceUri(mediaPlayer, url);

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    if (listener != null) listener.onStopped();

                    FloatingPlayer.resumePlayer();
                    AudioMuteManager.getInstance().restoreMusic();
                    // Returning false makes MediaPlayer call the completion listener as well,
                    // after this handler.
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) listener.onStopped();

                    FloatingPlayer.resumePlayer();
                    mediaPlayer.stop();
                    mediaPlayer.reset();

                    AudioMuteManager.getInstance().restoreMusic();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (listener != null) listener.onStarted();

                    FloatingPlayer.pausePlayer();
                }
            });

            // prepare blocks until the source is ready. An exception from it or from the data
            // source lands in the catch below.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (Exception e) {
            // On failure the listener is told playback stopped and music is restored, balancing
            // the mute call above.
            if (listener != null) listener.onStopped();
            AudioMuteManager.getInstance().restoreMusic();
        }
    }

    public static void playRawResource(int rawResId, PlaybackListener playbackListener) {
        try {
            // Unlike playUrl, this path does not call stop first. A player still holding a source
            // is reset by the retry in setDataSourceFd.
            listener = playbackListener;

            if (mediaPlayer == null) mediaPlayer = new MediaPlayer();

            mediaPlayer.setAudioStreamType(AudioMuteManager.getInstance().getMusicStreamType());

            AssetFileDescriptor afd = applicationContext.getResources().openRawResourceFd(rawResId);

            setDataSourceFd(mediaPlayer, afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            // Closing right after setDataSource is allowed because the player keeps its own
            // reference to the descriptor.
            afd.close();

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    if (listener != null) {
                        listener.onStopped();
                        // The listener is cleared after it is notified, so a later stop does not
                        // report to it again.
                        listener = null;
                    }
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onStopped();
                        listener = null;
                    }

                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (listener != null) listener.onStarted();
                }
            });

            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (Exception e) {
            if (listener != null) {
                listener.onStopped();
                listener = null;
            }

            e.printStackTrace();
        }
    }

    public static void stop() {
        // Acts only while playing; a prepared or paused player is left as it is, and its listener
        // is not told.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {

            if (listener != null) listener.onStopped();

            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    public static boolean isPlaying() {
        try {
            // Any exception from isPlaying counts as not playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    private static void setDataSourceFd(MediaPlayer player, FileDescriptor fd, long offset, long length) throws IOException {
        if (player != null)
            try {
                player.setDataSource(fd, offset, length);
            } catch (IllegalStateException e) {
                // setDataSource throws IllegalStateException unless the player is idle. reset
                // returns it to idle so the second attempt can succeed.
                player.reset();
                player.setDataSource(fd, offset, length);
            }
    }

    private static void setDataSourceUri(MediaPlayer player, String path) throws IOException {
        if (player != null)
            try {
                player.setDataSource(path);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                player.reset();
                player.setDataSource(path);
            }
    }

    public static int getAudioDuration(String audioPath) {
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            setDataSourceUri(mp, audioPath);
            mp.prepare();

            // Duration is in milliseconds. finally releases the temporary player on success and
            // failure alike, and any failure gives 0.
            return mp.getDuration();
        } catch (Exception ex) {
            return 0;
        } finally {
            if (mp != null) mp.release();
        }
    }

    public static boolean isShortClip(String audioPath) {
        try {
            // Under 500 ms counts as short, e.g. 320 ms. An unreadable file measures 0, so it also
            // counts as short.
            return TextUtils.isEmpty(audioPath) || getAudioDuration(audioPath) < 500;
        } catch (Exception ex) {
            return true;
        }
    }

    public interface PlaybackListener {
        void onStarted();

        void onStopped();
    }

    /**
     * Adds download callbacks for voice messages that must be fetched before they can play.
     */
    public interface DownloadPlaybackListener extends PlaybackListener {
        void onDownloadComplete();

        void onDownloadFailed(String error);
    }
}
