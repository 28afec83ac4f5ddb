package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.os.Bundle;

/**
 * Builds the response bundles the player hands to the running remote commands: one value under
 * the key of the request it answers ("request_song", "next", "pause", ...).
 */
public final class RemoteRequestBundles {

    private RemoteRequestBundles() {
    }

    public static Bundle create(String request, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(request, value);
        return bundle;
    }

    public static Bundle create(String request, boolean value) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(request, value);
        return bundle;
    }
}
