/*
 * Speaks request text with Amazon Polly. It builds a presigned MP3 synthesis request for a voice
 * chosen from the current locale, resolves the URL on a background executor, and streams it with a
 * fresh MediaPlayer for each request. Calls to setListener and the background callback synchronize
 * on the engine, and pendingText records the latest text so that a URL arriving after a newer
 * request is dropped. Playback progress reaches MediaPlayerSpeaker through the player listeners;
 * starting pauses the floating player and mutes music, while stop and a failed data source undo
 * both.
 */
package com.lanvino.Utils.tts.engines;

import android.content.Context;
import android.media.MediaPlayer;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.VoiceId;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.BackgroundExecutor;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.speech.listener.MediaPlayerSpeaker;
import com.lanvino.Utils.speech.engines.tts.base.SpeechEngine;
import com.lanvino.Utils.speech.model.VoiceRequest;

import java.io.IOException;
import java.net.URL;

public class PollyTtsEngine extends SpeechEngine {

    private static final Regions defaultRegion = Regions.US_EAST_1;

    /**
     * Voice constants used in pairs by setMuted, which picks the first of each pair when its flag
     * is true.
     */
    private static final VoiceId mizukiVoice = VoiceId.Mizuki;

    private static final VoiceId salliVoice = VoiceId.Salli;
    private static final VoiceId joeyVoice = VoiceId.Joey;

    private static final VoiceId brianVoice = VoiceId.Brian;
    private static final VoiceId amyVoice = VoiceId.Amy;

    private static final VoiceId russellVoice = VoiceId.Russell;
    private static final VoiceId nicoleVoice = VoiceId.Nicole;

    private static final VoiceId mathieuVoice = VoiceId.Mathieu;
    private static final VoiceId celineVoice = VoiceId.Celine;
    private static final VoiceId chantalVoice = VoiceId.Chantal;

    private static final VoiceId hansVoice = VoiceId.Hans;
    private static final VoiceId marleneVoice = VoiceId.Marlene;

    private static final VoiceId giorgioVoice = VoiceId.Giorgio;
    private static final VoiceId carlaVoice = VoiceId.Carla;

    private static final VoiceId ricardoPtVoice = VoiceId.Ricardo;
    private static final VoiceId vitoriaPtVoice = VoiceId.Vitoria;

    /**
     * Same VoiceId values as the Portugal pair, so both Portuguese locales get identical voices.
     */
    private static final VoiceId ricardoBrVoice = VoiceId.Ricardo;
    private static final VoiceId vitoriaBrVoice = VoiceId.Vitoria;

    private static final VoiceId maximVoice = VoiceId.Maxim;
    private static final VoiceId tatyanaVoice = VoiceId.Tatyana;

    private static final VoiceId enriqueVoice = VoiceId.Enrique;
    private static final VoiceId conchitaVoice = VoiceId.Conchita;

    private static final VoiceId miguelVoice = VoiceId.Miguel;
    private static final VoiceId penelopeVoice = VoiceId.Penelope;

    //the unused polly voices
    private static final VoiceId ivyVoice = VoiceId.Ivy;
    private static final VoiceId justinVoice = VoiceId.Justin;
    private static final VoiceId filizVoice = VoiceId.Filiz;
    private static final VoiceId carmenVoice = VoiceId.Carmen;
    private static final VoiceId jacekVoice = VoiceId.Jacek;
    private static final VoiceId majaVoice = VoiceId.Maja;
    private static final VoiceId rubenVoice = VoiceId.Ruben;
    private static final VoiceId lotteVoice = VoiceId.Lotte;
    private static final VoiceId astridVoice = VoiceId.Astrid;
    private static final VoiceId madsVoice = VoiceId.Mads;
    private static final VoiceId najaVoice = VoiceId.Naja;
    private static final VoiceId livVoice = VoiceId.Liv;

    /**
     * The client and playback handler are built once in initEngine; mediaPlayer is replaced on
     * every request by resetPlayer, and pendingText is read and written only while holding this
     * engine's monitor.
     */
    private AmazonPollyPresigningClient presigningClient;
    private MediaPlayerSpeaker playbackHandler;
    private MediaPlayer mediaPlayer;
    private String pendingText;

    public PollyTtsEngine(Context context) {
        super(context);
    }

    @Override
    protected void initEngine(Context context) {

        /*
         * Credentials come from a Cognito identity pool, this is used for
         * access to the Polly service
         */
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(),
                "us-east-1:00000000-0000-0000-0000-000000000000", // Identity Pool ID
                defaultRegion // Region
        );

        presigningClient = new AmazonPollyPresigningClient(credentialsProvider);

        playbackHandler = new MediaPlayerSpeaker();
        playbackHandler.resetTimeout(60000L);

    }

    @Override
    public synchronized void setListener(final VoiceRequest vc) {

        String voice = vc.getText();
        String utteranceId = vc.getLanguage();

        //Remember the text being spoken so a stale presigned URL is not played
        pendingText = voice;
        // stop runs against the old player before resetPlayer releases it, so an interrupted
        // phrase still undoes the pause and mute.
        stop();// Stop any playing voice
        resetPlayer();

        playbackHandler.applySettings(vc);
        playbackHandler.setPlayer(mediaPlayer);

        //Build new request here
        VoiceId voiceId = setMuted(BotManager.hasBotType(utteranceId));
        final SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                new SynthesizeSpeechPresignRequest()
                        .withText(voice)
                        .withVoiceId(voiceId) // Set voice chosen for the current locale
                        .withOutputFormat(OutputFormat.Mp3); // Set format to MP3.

        // Presigning runs off the caller's thread, and its result is applied only under the engine
        // lock.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Get the presigned URL for synthesized speech audio stream
                final URL presignedS3l = presigningClient.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

                //A check to make sure we're currently speaking this phrase
                synchronized (PollyTtsEngine.this) {
                    // Drops stale URLs: if "A" is requested and then "B" before A's URL is ready,
                    // pendingText is "B" and A's URL is ignored; a repeat of identical text passes
                    // the check.
                    if (pendingText != null && pendingText.equals(vc.getText()))
                        resolveVoice(presignedS3l.toString());
                }
            }
        });
    }

    /**
     * Feeds the URL into the current mediaPlayer; on an IOException it undoes the pause and mute
     * and reports a stop instead.
     */
    private void resolveVoice(String url) {

        FloatingPlayer.pausePlayer();
        AudioMuteManager.getInstance().muteMusicOnVibrate();

        try {
            mediaPlayer.setDataSource(url);
        } catch (IOException ex) {
            FloatingPlayer.resumePlayer();
            AudioMuteManager.getInstance().restoreMusic();
            playbackHandler.onSpeakStop();
            return;
        }
        // Returns at once; playback begins in the OnPreparedListener set by resetPlayer.
        mediaPlayer.prepareAsync();

        // Signalled as soon as preparation is queued, before any audio plays.
        playbackHandler.onSpeakBegin();
    }

    @Override
    public void stop() {
        if (isSpeaking()) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
            }

            // An interruption is reported to the handler through onSpeakError.
            playbackHandler.onSpeakError();
            FloatingPlayer.resumePlayer();
            AudioMuteManager.getInstance().restoreMusic();
        }
    }

    @Override
    public boolean isSpeaking() {
        try {
            // isPlaying throws IllegalStateException on a released player, as happens after
            // onCompletion, and that counts as not speaking.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException ise) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Releases the current media player, if any, and creates a new one
     */
    private void resetPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                // Only reached if release succeeds; the field is overwritten below either way.
                mediaPlayer = null;
            } catch (IllegalStateException ise) {
            } catch (Exception e) {
            }
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The finished player is released at once, so the field still points to a released
                // player until the next request.
                mp.release();
                playbackHandler.onSpeakError();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                // onSpeakDone fires when playback starts, not when it ends; the end is reported by
                // onCompletion.
                playbackHandler.onSpeakDone();
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playbackHandler.onSpeakStop();
                // Returning false makes MediaPlayer also call the OnCompletionListener, which
                // releases the player and calls onSpeakError after onSpeakStop.
                return false;
            }
        });

        // The stream type is set before any data source, since MediaPlayer needs it before
        // preparation.
        mediaPlayer.setAudioStreamType(AudioMuteManager.getInstance().getRingStreamType());
    }

    /**
     * Returns the voice for FeatureFlags.LocaleKind.getCurrent(). Japan and French Canada ignore
     * the flag, and any kind not listed falls to Joey when the flag is true and Salli when it is
     * false.
     */
    private VoiceId setMuted(boolean isMute) {
        VoiceId voiceId;
        switch (FeatureFlags.LocaleKind.getCurrent()) {
            case JAPAN:
                voiceId = mizukiVoice;
                break;
            case UK:
                voiceId = isMute ? brianVoice : amyVoice;
                break;
            case AUSTRALIA:
                voiceId = isMute ? russellVoice : nicoleVoice;
                break;
            case SPAIN:
                voiceId = isMute ? PollyTtsEngine.enriqueVoice : conchitaVoice;
                break;
            case SPANISH_MEXICO:
            case SPANISH_LATIN_AMERICA:
                voiceId = isMute ? miguelVoice : penelopeVoice;
                break;
            case PORTUGAL:
                voiceId = isMute ? ricardoPtVoice : vitoriaPtVoice;
                break;
            case PORTUGUESE_BRAZIL:
                voiceId = isMute ? ricardoBrVoice : vitoriaBrVoice;
                break;
            case FRANCE:
                voiceId = isMute ? mathieuVoice : celineVoice;
                break;
            case FRENCH_CANADA:
                voiceId = chantalVoice;
                break;
            case GERMANY:
                voiceId = isMute ? hansVoice : marleneVoice;
                break;
            case RUSSIA:
                voiceId = isMute ? maximVoice : tatyanaVoice;
                break;
            case ITALY:
                voiceId = isMute ? giorgioVoice : carlaVoice;
                break;
            default:
                voiceId = isMute ? joeyVoice : salliVoice;
                break;
        }

        return voiceId;
    }

}
