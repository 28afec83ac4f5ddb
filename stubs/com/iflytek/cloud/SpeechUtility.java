/*
 * Stand-in for iFlytek MSC's set-up (com.iflytek.cloud.SpeechUtility): the cloud engine is not
 * reached, so there is nothing to set up.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static void createUtility(Context context, String params) {
    }
}
