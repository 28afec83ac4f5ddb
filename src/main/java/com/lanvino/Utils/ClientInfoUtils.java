package com.lanvino.Utils;

import android.content.Context;

import com.lanvino.R;
import com.lanvino.Utils.preferences.AppPreferences;

import java.util.Locale;

public class ClientInfoUtils {

    public static String getClientInfo()
    {
        // Joins the promo content, a space, then the redirect URL with the user id appended without
        // hyphens, e.g. "a-b-c" is appended as "abc".
        String clientInfo = AppPreferences.getInstance().getPromoteViaBubbleRecordsContent()
               + " "
               + AppPreferences.getInstance().getPromoteViaBubbleRecordsContentRedirectUrl()
               + UserProfileStore.getUserId().replace("-", "");

        return clientInfo;
    }

    public static String getLyricsNotActivatedMessage(Context context){

        // The same user id suffix as getClientInfo is appended to the URL before it fills the
        // string format.
        String promoURL = AppPreferences.getInstance().getPromoteViaBubbleRecordsContentRedirectUrl();

        return String.format(
                Locale.getDefault(),
                context.getString(R.string.remoteDj_response_lyricsNotActivate),
                promoURL + UserProfileStore.getUserId().replace("-", ""));
    }


}
