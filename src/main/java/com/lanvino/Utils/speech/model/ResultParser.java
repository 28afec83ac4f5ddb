/*
 * Turns a JSON recognition result into its plain text through GsonHelper and RecognitionResult,
 * returning an empty string when parsing yields null.
 */
package com.lanvino.Utils.speech.model;

import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.speech.model.result.RecognitionResult;

public class ResultParser {

    public static String parseResultText(String results) {
        RecognitionResult result = GsonHelper.fromJson(results, RecognitionResult.class);
        return result != null ? result.getText() : "";
    }
}
