/*
 * Two-method contract: run a command, then pass it response bundles.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.os.Bundle;

public interface CommandListener {
    void execute();

    void handleResponse(Bundle bundle);
}
