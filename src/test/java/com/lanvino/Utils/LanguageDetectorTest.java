/*
 * Gives LanguageDetector's singleton four strings and checks the class of each. Digits alone are
 * digital-only. Chinese wins even when mixed with Latin letters, or when given as one code point
 * outside the Basic Multilingual Plane made of two UTF-16 chars. Latin letters with digits are
 * English.
 */
package com.lanvino.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;

/**
 * The text classification that picks the synthesis voice of a message (VoiceName).
 */
@RunWith(AppRunner.class)
public class LanguageDetectorTest {

    @Test
    public void classifiesDigitsChineseAndOtherText() {
        LanguageDetector detector = LanguageDetector.getInstance();
        assertEquals(LanguageDetector.Language.DIGITAL_ONLY, detector.detectLanguage("2024"));
        assertEquals(LanguageDetector.Language.CHINESE, detector.detectLanguage("hi 你好"));
        assertEquals(LanguageDetector.Language.CHINESE, detector.detectLanguage(new String(Character.toChars(0x20001))));
        assertEquals(LanguageDetector.Language.ENGLISH, detector.detectLanguage("hello 123"));
    }
}
