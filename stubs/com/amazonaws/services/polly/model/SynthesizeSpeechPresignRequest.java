/*
 * Stand-in for Polly's speech request to presign
 * (com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest).
 */
package com.amazonaws.services.polly.model;

/**
 * Holds only the text, voice and output format, while Polly's request also carries sample rate,
 * text type, lexicons and speech marks.
 */
public class SynthesizeSpeechPresignRequest {
    private String text;
    private VoiceId voiceId;
    private OutputFormat outputFormat;

    public SynthesizeSpeechPresignRequest withText(String text) {
        this.text = text;
        return this;
    }

    public SynthesizeSpeechPresignRequest withVoiceId(VoiceId voiceId) {
        this.voiceId = voiceId;
        return this;
    }

    public SynthesizeSpeechPresignRequest withOutputFormat(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }

    public String getText() {
        return text;
    }

    public VoiceId getVoiceId() {
        return voiceId;
    }

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }
}
