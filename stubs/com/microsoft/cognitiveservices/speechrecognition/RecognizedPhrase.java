/*
 * Stand-in for one phrase of a Bing Speech result
 * (com.microsoft.cognitiveservices.speechrecognition.RecognizedPhrase).
 */
package com.microsoft.cognitiveservices.speechrecognition;

public class RecognizedPhrase {
    public String DisplayText;
}
