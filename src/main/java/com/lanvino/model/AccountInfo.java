/*
 * Wraps one account string for Gson under the key "account"; callers outside the class build it
 * through create, since the constructor is private.
 */
package com.lanvino.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Gson payload carrying an account. */
public class AccountInfo {

    @SerializedName("account")
    @Expose
    private String account;

    public static AccountInfo create(String account) {
        return new AccountInfo(account);
    }

    private AccountInfo(String account) {
        this.account = account;
    }
}
