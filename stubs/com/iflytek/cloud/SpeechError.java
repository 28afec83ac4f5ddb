/*
 * Stand-in for iFlytek MSC's error (com.iflytek.cloud.SpeechError): an error code and its text.
 */
package com.iflytek.cloud;

public class SpeechError {
    /**
     * What MSC reports when its cloud engine can't be reached.
     */
    static final int ERROR_NETWORK = 20001;

    private final int code;
    private final String description;

    SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getErrorCode() {
        return code;
    }

    /**
     * The text, with the code appended when asked for.
     */
    public String getPlainDescription(boolean withCode) {
        return withCode ? description + " (error code " + code + ")" : description;
    }
}
