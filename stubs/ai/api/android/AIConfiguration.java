/*
 * Stand-in for api.ai's Android configuration (ai.api.android.AIConfiguration, with its recognition
 * engine). The stand-in service answers locally, so the client token, language and engine change
 * nothing.
 */
package ai.api.android;

public class AIConfiguration {
    public AIConfiguration(String clientAccessToken, ai.api.AIConfiguration.SupportedLanguages language, RecognitionEngine recognitionEngine) {
    }

    public enum RecognitionEngine {
        System
    }
}
