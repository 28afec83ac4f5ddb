package com.lanvino.Utils;

public class InviteLinks {
    /**
     * Built once at class initialization; later user id changes do not alter it.
     */
    public final static String INVITE_URL = "https://lets.invite.example?id=" + UserProfileStore.getUserId();
}
