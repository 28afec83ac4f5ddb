/*
 * Stand-in for api.ai's Android configuration (ai.api.android.AIConfiguration, spelled
 * ai.api.a.a_2 in the app's code, with its recognition engine a_3). The stand-in service answers
 * locally, so the client token, language and engine change nothing.
 */
package ai.api.a;

import ai.api.AIConfiguration;

public class a_2 {
    public a_2(String clientAccessToken, AIConfiguration.SupportedLanguages language, a_3 recognitionEngine) {
    }

    /**
     * RecognitionEngine.
     */
    public enum a_3 {
        System
    }
}
