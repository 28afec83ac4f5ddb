/*
 * Stand-in for OpenCC's conversion types (com.zqc.opencc.android.lib.ConversionType, spelled a_2
 * in the app's code).
 */
package com.zqc.opencc.android.lib;

public enum a_2 {
    /** Simplified to Traditional Chinese. */
    S2T,
    /** Taiwan Traditional to Simplified Chinese. */
    TW2S
}
