/*
 * Stand-in for Firebase Remote Config's settings
 * (com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings). Developer mode only eases how
 * often the real SDK lets the app fetch; the stand-in has no such limit, so the setting changes
 * nothing.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {
        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
