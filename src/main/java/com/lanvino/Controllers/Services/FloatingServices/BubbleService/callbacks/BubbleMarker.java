/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.callbacks;

public interface BubbleMarker {
}
