/*
 * Holds one chat message as a Gson data object, filled field by field through setters and written
 * to or read from JSON under the snake_case keys given on each field. No getters are shown, so
 * values leave the object through serialization.
 */
package com.lanvino.core.model.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageText {

    @Expose
    @SerializedName("room_id")
    String roomId;

    @Expose
    @SerializedName("user_id")
    String userId;

    @Expose
    @SerializedName("original_text")
    String originalText;

    /**
     * On reading, either a modified_text or a text key fills this field; on writing, Gson always
     * uses modified_text.
     */
    @Expose
    @SerializedName(value = "modified_text", alternate = "text")
    String modifiedText;

    @Expose
    @SerializedName("audio")
    String audio;

    @Expose
    @SerializedName("emoji")
    String emoji;

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public void setModifiedText(String modifiedText) {
        this.modifiedText = modifiedText;
    }
}
