/*
 * Stand-in for Facebook's CallbackManager (com.facebook.CallbackManager): the share stand-in
 * hands links to Android's share sheet, which reports no result, so there is nothing to route.
 */
package com.facebook;

public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
