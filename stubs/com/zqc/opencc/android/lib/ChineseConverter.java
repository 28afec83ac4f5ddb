/*
 * Stand-in for the Android OpenCC port (com.zqc.opencc.android.lib.ChineseConverter; convert is
 * spelled a in the app's code): hands the conversion to opencc4j (com.github.houbb:opencc4j),
 * which carries the OpenCC dictionaries.
 */
package com.zqc.opencc.android.lib;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhConverterUtil;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

public class ChineseConverter {
    /**
     * convert(text, type, context).
     */
    public static String a(String text, a_2 type, Context context) {
        return type == a_2.S2T ? ZhConverterUtil.toTraditional(text) : ZhTwConverterUtil.toSimple(text);
    }
}
