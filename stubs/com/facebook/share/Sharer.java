/*
 * Stand-in for Facebook's Sharer (com.facebook.share.Sharer); only its result type is named by
 * the app.
 */
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
