/*
 * Stand-in for Microsoft's Bing Speech recognition mode
 * (com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode).
 */
package com.microsoft.cognitiveservices.speechrecognition;

public enum SpeechRecognitionMode {
    ShortPhrase
}
