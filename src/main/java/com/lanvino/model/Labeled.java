/*
 * Contract for objects that give a text label, as ChatRoom's getLabel does.
 */
package com.lanvino.model;

public interface Labeled {
    String getLabel();
}
