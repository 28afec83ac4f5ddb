/*
 * Gson model for a recognition result whose "ws" array holds word slots. getText joins each slot's
 * text in order, skipping empty ones, and returns an empty string when the array is absent.
 */
package com.lanvino.Utils.speech.model.result;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecognitionResult {

    @Expose
    @SerializedName("ws")
    protected List<WordSlot> words;

    public String getText() {
        String text = "";
        if (words != null) {
            for (WordSlot word : words) {
                if (!TextUtils.isEmpty(word.getText())) {
                    text += word.getText();
                }
            }
        }
        return text;
    }
}
