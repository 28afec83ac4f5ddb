/*
 * Stand-in for Account Kit's phone number (com.facebook.accountkit.PhoneNumber, spelled p in the
 * app's code).
 */
package com.facebook.accountkit;

public class p {
    private final String number;

    p(String number) {
        this.number = number;
    }

    /**
     * The number as the user entered it.
     */
    @Override
    public String toString() {
        return number;
    }
}
