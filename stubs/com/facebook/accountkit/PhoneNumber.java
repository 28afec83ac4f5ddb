/*
 * Stand-in for Account Kit's phone number (com.facebook.accountkit.PhoneNumber).
 */
package com.facebook.accountkit;

public class PhoneNumber {
    private final String number;

    PhoneNumber(String number) {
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
