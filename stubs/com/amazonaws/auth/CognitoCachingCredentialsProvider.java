/*
 * Stand-in for AWS Cognito's credentials provider (com.amazonaws.auth.CognitoCachingCredentialsProvider).
 * Cognito hands out credentials over the network; it can't be reached here, so there are none and
 * the Polly stand-in builds its URLs unsigned.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
