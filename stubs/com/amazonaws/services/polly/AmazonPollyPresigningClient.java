/*
 * Stand-in for Polly's presigning client (com.amazonaws.services.polly.AmazonPollyPresigningClient):
 * builds, locally as the SDK does, the GET URL of Polly's speech endpoint for a request. With no
 * Cognito credentials to be had, the URL is not signed.
 */
package com.amazonaws.services.polly;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class AmazonPollyPresigningClient {
    private static final String ENDPOINT = "https://polly.us-east-1.amazonaws.com/v1/speech";

    public AmazonPollyPresigningClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public URL getPresignedSynthesizeSpeechUrl(SynthesizeSpeechPresignRequest request) {
        try {
            return new URL(ENDPOINT
                    + "?OutputFormat=" + encode(String.valueOf(request.getOutputFormat()))
                    + "&Text=" + encode(request.getText())
                    + "&VoiceId=" + encode(String.valueOf(request.getVoiceId())));
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Query encoding as AWS takes it: spaces as %20.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }
}
