/*
 * Stand-in for Account Kit's login configuration (com.facebook.accountkit.ui.AccountKitConfiguration,
 * spelled a_2 in the app's code, with its builder a_3). The stand-in login only takes a phone
 * number, so the settings (login type, response type, reading the SMS code) change nothing.
 */
package com.facebook.accountkit.ui;

import java.io.Serializable;

public class a_2 implements Serializable {

    public static class a_3 {
        public a_3(ac loginType, AccountKitActivity.a_2 responseType) {
        }

        /**
         * setReceiveSMS(enabled).
         */
        public a_3 a(boolean receiveSms) {
            return this;
        }

        /**
         * build().
         */
        public a_2 a() {
            return new a_2();
        }
    }
}
