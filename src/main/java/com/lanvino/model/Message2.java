/*
 * Holds one chat message as it moves between JSON, Android parcels and the UI. Gson maps the
 * annotated fields by their @SerializedName keys, while the local audio, offset, YouTube, status,
 * extra, hidden and saved fields are filled through setters. getType2 picks a display category
 * from which content fields are non-empty, and getYoutubeVideos, getEmotionGlyph and
 * getEmotionCode turn stored strings into renderable values. writeToParcel and the Parcel
 * constructor must keep the same field order, because CREATOR rebuilds a message by reading the
 * values back in sequence.
 */
package com.lanvino.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Views.EmotionsView.EmotionsView;

import java.util.ArrayList;
import java.util.List;

public class Message2 implements Parcelable{

    /**
     * Categories returned by getType2; the enum carries no data, and the choice is made entirely
     * from field contents there.
     */
    public enum MessageType {
        TYPE_YOUTUBE_VIDEO,
        TYPE_TEXT,
        TYPE_AUDIO,
        TYPE_AUDIO_ONLY,
        TYPE_EMOTION_ONLY,
        TYPE_IMAGE_ONLY,
        TYPE_TEXT_EMPTY
    }

    @Expose
    @SerializedName("sender")
    private String sender;
    @Expose
    @SerializedName("room_id")
    private String roomId;
    @Expose
    @SerializedName("uuid")
    private String uuid;
    /**
     * Boxed like ctime and utime, so it stays null until JSON or a setter supplies a value.
     */
    @Expose
    @SerializedName("msg_id")
    private Integer msgId;
    @Expose
    @SerializedName("text")
    private String text;
    @Expose
    @SerializedName("audio")
    private String audio;
    @Expose
    @SerializedName("audio_text")
    private String audioText;

    @Expose
    @SerializedName("emotion")
    private String emotion;
    @Expose
    @SerializedName("image")
    private String image;
    private boolean hidden;

    @Expose
    @SerializedName("ctime")
    private Long ctime;
    @Expose
    @SerializedName("utime")
    private Long utime;

    /**
     * A non-empty audio or audioLocal is enough for getType2 to classify the message as audio.
     */
    private String audioLocal;
    private int startOffset;
    private int endOffset;

    /**
     * The second place getType2 and getYoutubeVideos look for an encoded video list; when both
     * this and text carry one, getYoutubeVideos reads this one.
     */
    private String youtubeJson;
    /**
     * Any non-null value makes isEdited return true regardless of the timestamps.
     */
    private String youtubeSource;

    private int status = 0;

    /**
     * Six free string slots that are carried through the parcel; no method here reads them.
     */
    private String extraOne;
    private String extraTwo;
    private String extraThree;
    private String extraFour;
    private String extraFive;
    private String extraSix;

    private boolean saved;

    public Message2() {
    }

    /**
     * Sets only msgId, text and audio; newEmotionMessage is its only caller.
     */
    private Message2(int msgId, String text, String audio) {
        this.msgId = msgId;
        this.text = text;
        this.audio = audio;
    }

    /**
     * Leaves msgId null; newTextMessage is its only caller.
     */
    private Message2(String uuid, String text, String audio, String emotion, String image) {
        this.uuid = uuid;
        this.text = text;
        this.audio = audio;
        this.emotion = emotion;
        this.image = image;
    }

    public static Message2 newTextMessage(String uuid, String text, String audio, String emotion, String image) {
        return new Message2(uuid, text, audio, emotion, image);
    }

    public static Message2 newEmotionMessage(int msgId, String text, String audio) {
        return new Message2(msgId, text, audio);
    }


    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender() {
        return sender;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudioText(String audioText) {
        this.audioText = audioText;
    }

    public String getAudioText() {
        return audioText;
    }

    public void setEmotion(String emotion) {
        this.emotion = emotion;
    }

    public String getEmotion() {
        return emotion;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public long getCtime() {
        return ctime;
    }

    public void setUtime(long utime) {
        this.utime = utime;
    }

    public long getUtime() {
        return utime;
    }

    public boolean isEdited() {
        try {
            // A gap of more than 100 between utime and ctime counts as an edit: ctime 1000 with
            // utime 1050 gives 50, not edited, while utime 1200 gives 200, edited. If either
            // timestamp is null the unboxing throws, and the catch logs it and reports false.
            return Math.abs(utime - ctime) > 100 || youtubeSource != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setYoutubeJson(String language) {
        this.youtubeJson = language;
    }

    public String getYoutubeJson() {
        return youtubeJson;
    }

    public void setAudioLocal(String audioLocal) {
        this.audioLocal = audioLocal;
    }

    public String getAudioLocal() {
        return audioLocal;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setYoutubeSource(String youtubeSource) {
        this.youtubeSource = youtubeSource;
    }

    public String getYoutubeSource() {
        return youtubeSource;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setExtraOne(String extraOne) {
        this.extraOne = extraOne;
    }

    public String getExtraOne() {
        return extraOne;
    }

    public void setExtraTwo(String extraTwo) {
        this.extraTwo = extraTwo;
    }

    public String getExtraTwo() {
        return extraTwo;
    }

    public void setExtraThree(String extraThree) {
        this.extraThree = extraThree;
    }

    public String getExtraThree() {
        return extraThree;
    }

    public void setExtraFour(String extraFour) {
        this.extraFour = extraFour;
    }

    public String getExtraFour() {
        return extraFour;
    }

    public void setExtraFive(String extraFive) {
        this.extraFive = extraFive;
    }

    public String getExtraFive() {
        return extraFive;
    }

    public void setExtraSix(String extraSix) {
        this.extraSix = extraSix;
    }

    public String getExtraSix() {
        return extraSix;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isSaved() {
        return saved;
    }

    /**
     * The first matching rule wins: an encoded video list in text or youtubeJson beats everything,
     * then messages without audio are typed by text, emotion and image in that order. For example,
     * no audio, empty text and both emotion and image set gives TYPE_EMOTION_ONLY.
     */
    public MessageType getType2() {
        if (YouTubeHelper.isEncodedVideoList(text) || YouTubeHelper.isEncodedVideoList(youtubeJson)) {
            return MessageType.TYPE_YOUTUBE_VIDEO;
        } else if(TextUtils.isEmpty(audio) && TextUtils.isEmpty(audioLocal)) {
            if(!TextUtils.isEmpty(text)) {
                return MessageType.TYPE_TEXT;
            } else if(!TextUtils.isEmpty(emotion)) {
                return MessageType.TYPE_EMOTION_ONLY;
            } else if(!TextUtils.isEmpty(image)) {
                return MessageType.TYPE_IMAGE_ONLY;
            } else {
                return MessageType.TYPE_TEXT_EMPTY;
            }
        } else if(TextUtils.isEmpty(audioText) && TextUtils.isEmpty(text)) {
            return MessageType.TYPE_AUDIO_ONLY;
        } else {
            return MessageType.TYPE_AUDIO;
        }
    }

    /**
     * Returns an empty string when emotion is null or fromName does not recognise it. Otherwise it
     * returns the emotion's code point as a String; Character.toChars yields a surrogate pair for
     * code points above the Basic Multilingual Plane.
     */
    public String getEmotionGlyph() {
        String glyph = "";
        if (emotion != null) {
            EmotionsView.Emotion emo = EmotionsView.Emotion.fromName(emotion);
            glyph = emo == null ? "" : new String(Character.toChars(emo.getCodePoint()));
        }
        return glyph;
    }

    /**
     * Returns the emotion's label resource id, or 0 when there is no emotion or the name is
     * unknown.
     */
    public int getEmotionCode() {
        int code = 0;
        if (emotion != null) {
            EmotionsView.Emotion emo = EmotionsView.Emotion.fromName(emotion);
            code = emo == null ? 0 : emo.getLabelRes();
        }
        return code;
    }

    public boolean isPlainText() {
        return !YouTubeHelper.isEncodedVideoList(text) && YouTubeHelper.isEncodedVideoList(youtubeJson);
    }

    /**
     * Reads youtubeJson when it holds an encoded list and text otherwise, the same precedence
     * getType2 checks, then parses the JSON array into YouTubeVideo objects through GsonHelper.
     */
    public ArrayList<YouTubeVideo> getYoutubeVideos() {
        // Strip the marker prefix to get the plain JSON video list
        String json = YouTubeHelper.isEncodedVideoList(youtubeJson) ? youtubeJson.replace("OneTalkYouTubeVideo!@#$%^&*()_", "") : text.replace("OneTalkYouTubeVideo!@#$%^&*()_", "");
        // The anonymous TypeToken subclass keeps the List<YouTubeVideo> element type at runtime,
        // which a plain class literal would lose.
        return GsonHelper.fromJsonList(json, new TypeToken<List<YouTubeVideo>>() {
        }.getType());
    }

    /**
     * Compares the stored user id with sender; any exception while reading or comparing, including
     * a null stored id, yields false.
     */
    public boolean isSentByMe() {
        try {
            return UserProfileStore.getUserId().equals(sender);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract with the Parcel constructor, so adding, removing or
     * reordering a write needs the same change there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomId);
        dest.writeString(uuid);
        dest.writeInt(msgId);
        dest.writeString(sender);
        dest.writeString(text);
        dest.writeString(audio);
        dest.writeString(audioText);
        dest.writeString(emotion);
        dest.writeString(image);
        dest.writeLong(ctime);
        dest.writeLong(utime);
        dest.writeString(youtubeJson);
        dest.writeInt(status);
        dest.writeString(audioLocal);
        dest.writeInt(startOffset);
        dest.writeInt(endOffset);
        dest.writeString(youtubeSource);
        dest.writeString(extraOne);
        dest.writeString(extraTwo);
        dest.writeString(extraThree);
        dest.writeString(extraFour);
        dest.writeString(extraFive);
        dest.writeString(extraSix);
        dest.writeByte(saved ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a Parcel has no field names, so
     * one mismatch shifts every later value.
     */
    private Message2(Parcel in) {
        roomId = in.readString();
        uuid = in.readString();
        msgId = in.readInt();
        sender = in.readString();
        text = in.readString();
        audio = in.readString();
        audioText = in.readString();
        emotion = in.readString();
        image = in.readString();
        ctime = in.readLong();
        utime = in.readLong();
        youtubeJson = in.readString();
        status = in.readInt();
        audioLocal = in.readString();
        startOffset = in.readInt();
        endOffset = in.readInt();
        youtubeSource = in.readString();
        extraOne = in.readString();
        extraTwo = in.readString();
        extraThree = in.readString();
        extraFour = in.readString();
        extraFive = in.readString();
        extraSix = in.readString();
        // Any byte other than 1 reads as false.
        saved = in.readByte() == 1;
    }

    /**
     * Required by the Parcelable contract; Android uses it to rebuild messages and arrays of them
     * from a Parcel.
     */
    public static final Creator<Message2> CREATOR = new Creator<Message2>() {
        @Override
        public Message2 createFromParcel(Parcel source) {
            return new Message2(source);
        }

        @Override
        public Message2[] newArray(int size) {
            return new Message2[size];
        }
    };

}
