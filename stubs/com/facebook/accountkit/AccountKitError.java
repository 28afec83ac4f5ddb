/*
 * Stand-in for Account Kit's error (com.facebook.accountkit.AccountKitError) with its type.
 */
package com.facebook.accountkit;

public class AccountKitError {
    private final Type type;

    AccountKitError(Type type) {
        this.type = type;
    }

    public Type getErrorType() {
        return type;
    }

    /**
     * Has one error type, while Account Kit's enum has several.
     */
    public enum Type {
        LOGIN_INVALIDATED("No phone number has been signed in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
