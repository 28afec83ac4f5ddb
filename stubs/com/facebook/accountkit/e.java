/*
 * Stand-in for Account Kit's error (com.facebook.accountkit.AccountKitError, spelled e in the
 * app's code) with its type (a_2).
 */
package com.facebook.accountkit;

public class e {
    private final a_2 type;

    e(a_2 type) {
        this.type = type;
    }

    /**
     * getErrorType().
     */
    public a_2 b() {
        return type;
    }

    public enum a_2 {
        LOGIN_INVALIDATED("No phone number has been signed in");

        private final String message;

        a_2(String message) {
            this.message = message;
        }

        /**
         * getMessage().
         */
        public String a() {
            return message;
        }
    }
}
