/*
 * Assembles a FloatingPlayerWindow from the window settings and player callbacks gathered by the
 * inherited chained setters, passing them all in one constructor call.
 */
package com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.builder;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items.FloatingPlayerWindow;
import com.lanvino.Controllers.Services.FloatingServices.setup.PlayerListenersBuilder;

public class PlayerBuilder extends PlayerListenersBuilder<PlayerBuilder> {

    public FloatingPlayerWindow build() {
        return new FloatingPlayerWindow(handler,windowManager,layoutInflater,layoutParams,touchListener,
                playerListener,completionListener,errorListener,seekCompleteListener,timedTextListener);
    }

}
