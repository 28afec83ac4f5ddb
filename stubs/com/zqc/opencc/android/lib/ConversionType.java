/*
 * Stand-in for OpenCC's conversion types (com.zqc.opencc.android.lib.ConversionType).
 */
package com.zqc.opencc.android.lib;

public enum ConversionType {
    /** Simplified to Traditional Chinese. */
    S2T,
    /** Taiwan Traditional to Simplified Chinese. */
    TW2S
}
