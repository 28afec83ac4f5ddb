/*
 * Stand-in for Polly's audio formats (com.amazonaws.services.polly.model.OutputFormat).
 */
package com.amazonaws.services.polly.model;

public enum OutputFormat {
    Mp3("mp3");

    private final String value;

    OutputFormat(String value) {
        this.value = value;
    }

    /**
     * The name Polly's API takes.
     */
    @Override
    public String toString() {
        return value;
    }
}
