/*
 * Sorts text into three classes: digits only, containing a CJK ideograph, or anything else,
 * labelled ENGLISH. The singleton's constructor fills a static list of inclusive code point ranges
 * once. detectLanguage checks for digits first, then scans each position of the text against those
 * ranges.
 */
package com.lanvino.Utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Classifies text as digits only, containing Chinese characters, or English
 */
public class LanguageDetector {
    private static LanguageDetector instance;
    /**
     * Pairs of inclusive start and end code points, set by the constructor and read by
     * isChineseCodePoint.
     */
    private static List<int[]> unicodeRanges;

    public enum Language {
        DIGITAL_ONLY,
        CHINESE,
        ENGLISH
    }

    public static synchronized LanguageDetector getInstance() {
        if (instance == null) {
            instance = new LanguageDetector();
        }
        return instance;
    }

    private LanguageDetector() {
        initUnicodeRanges();
    }

    // Code point ranges of CJK ideographs
    private void initUnicodeRanges() {
            List<String[]> unicodeRangesString = new ArrayList<>();
            unicodeRangesString.add(new String[]{"\u4e00", "\u4dbf"});
            unicodeRangesString.add(new String[]{"\u3400", "\u9fff"});
            // Code points above U+FFFF do not fit in one char, so Character.toChars builds them as
            // surrogate pairs and codePointAt(0) reads them back below.
            unicodeRangesString.add(new String[]{new String(Character.toChars(0x20000)), new String(Character.toChars(0x2a6df))});
            unicodeRangesString.add(new String[]{new String(Character.toChars(0x2a700)), new String(Character.toChars(0x2b73f))});
            unicodeRangesString.add(new String[]{new String(Character.toChars(0x2b740)), new String(Character.toChars(0x2b81f))});
            unicodeRangesString.add(new String[]{"\uf900", "\ufaff"});
            unicodeRangesString.add(new String[]{new String(Character.toChars(0x2f800)), new String(Character.toChars(0x2fa1f))});

            unicodeRanges = new ArrayList<>();
            for (String[] stringArray : unicodeRangesString) {
                int start = stringArray[0].codePointAt(0);
                int end = stringArray[1].codePointAt(0);
                unicodeRanges.add(new int[]{start, end});
            }
    }

    public Language detectLanguage(String string) {
        // Order settles overlaps: a digit string is DIGITAL_ONLY before any other check, and text
        // with no CJK match, such as "abc" or Cyrillic, falls through to ENGLISH.
        if (TextUtils.isDigitsOnly(string)) return Language.DIGITAL_ONLY;
        else if (containsChinese(string)) return Language.CHINESE;
        else return Language.ENGLISH;
    }

    private boolean containsChinese(String string) {
        for (int i = 0; i < string.length(); i++) {
            // At the high surrogate of a pair, codePointAt returns the full supplementary code
            // point, which the upper ranges need.
            int charPoint = string.codePointAt(i);
            if (isChineseCodePoint(charPoint)) return true;
        }
        return false;
    }

    private boolean isChineseCodePoint(int codePoint) {
        for (int[] intArray : unicodeRanges) {
            int start = intArray[0];
            int end = intArray[1];
            if ((codePoint >= start) && (codePoint <= end)) return true;
        }
        return false;
    }
}
