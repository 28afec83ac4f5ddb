/*
 * Stand-in for a Bing Speech result (com.microsoft.cognitiveservices.speechrecognition.RecognitionResult).
 */
package com.microsoft.cognitiveservices.speechrecognition;

public class RecognitionResult {
    public RecognizedPhrase[] Results;
}
