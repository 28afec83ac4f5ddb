/*
 * Collects window settings through the inherited chained setters and turns them into a
 * WindowParams.
 */
package com.lanvino.Controllers.Services.FloatingServices.setup;

public final class WindowBuilder extends BaseWindowBuilder<WindowBuilder> {

    public WindowParams build() {
        return new WindowParams(handler, windowManager, layoutInflater, layoutParams, touchListener);
    }
}
