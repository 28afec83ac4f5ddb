/*
 * Stand-in for Account Kit's account (com.facebook.accountkit.Account, spelled b_2 in the app's
 * code): the signed-in phone number.
 */
package com.facebook.accountkit;

public class b_2 {
    private final p phoneNumber;

    b_2(p phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * getPhoneNumber().
     */
    public p a() {
        return phoneNumber;
    }
}
