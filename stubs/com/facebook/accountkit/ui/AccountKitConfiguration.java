/*
 * Stand-in for Account Kit's login configuration (com.facebook.accountkit.ui.AccountKitConfiguration,
 * with its builder). The stand-in login only takes a phone number, so the settings (login type,
 * response type, reading the SMS code) change nothing.
 */
package com.facebook.accountkit.ui;

import java.io.Serializable;

public class AccountKitConfiguration implements Serializable {

    public static class AccountKitConfigurationBuilder {
        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
        }

        public AccountKitConfigurationBuilder setReceiveSMS(boolean receiveSms) {
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration();
        }
    }
}
