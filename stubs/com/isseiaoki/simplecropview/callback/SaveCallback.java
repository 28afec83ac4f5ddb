/*
 * Stand-in for SimpleCropView's save callback (com.isseiaoki.simplecropview.callback.SaveCallback).
 * The app saves the cropped image itself and passes none, so the stand-in never calls it.
 */
package com.isseiaoki.simplecropview.callback;

public interface SaveCallback {
}
