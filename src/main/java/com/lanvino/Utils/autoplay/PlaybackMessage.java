package com.lanvino.Utils.autoplay;

/**
 * The class representing the message sent to the auto play thread.
 *
 */
public class PlaybackMessage {

    /**
     * Sent as the ordinal in Message.what, so reordering these constants changes the codes.
     */
    public enum PlaybackMessageType {
        PLAY_NEXT_MSG,
    }
}
