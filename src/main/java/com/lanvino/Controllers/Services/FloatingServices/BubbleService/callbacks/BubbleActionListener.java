/*
 * Callback interface with a single no-argument onAction method.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.callbacks;

public interface BubbleActionListener {
    void onAction();
}
