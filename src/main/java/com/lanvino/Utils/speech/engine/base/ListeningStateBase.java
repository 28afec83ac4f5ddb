/*
 * Holds two plain flags, enabled and suppressed, both false until set; only their getters read
 * them.
 */
package com.lanvino.Utils.speech.engine.base;

public abstract class ListeningStateBase extends CallbackTimedSpeechBase {
    private boolean enabled;
    private boolean suppressed;

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public boolean isSuppressed() {
        return suppressed;
    }
}
