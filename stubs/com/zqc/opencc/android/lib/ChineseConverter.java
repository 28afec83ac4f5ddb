/*
 * Stand-in for the Android OpenCC port (com.zqc.opencc.android.lib.ChineseConverter): hands the
 * conversion to opencc4j (com.github.houbb:opencc4j), which carries the OpenCC dictionaries.
 */
package com.zqc.opencc.android.lib;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhConverterUtil;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

public class ChineseConverter {
    public static String convert(String text, ConversionType type, Context context) {
        return type == ConversionType.S2T ? ZhConverterUtil.toTraditional(text) : ZhTwConverterUtil.toSimple(text);
    }
}
