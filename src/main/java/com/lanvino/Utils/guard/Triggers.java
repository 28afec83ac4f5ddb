/*
 * Enumerates the user inputs, from taps to wake keywords, that can act as a trigger.
 */
package com.lanvino.Utils.guard;

public class Triggers {
  public enum Trigger {
    LONG_PRESS,
    CLICK,
    BUBBLE_LONG_PRESS,
    BUBBLE_CLICK,
    VOLUME_KEY,
    WAVE_GESTURE,
    WAKEUP_KEYWORDS,
  }
}
