/*
 * Picks a notification parser for an app package. The constructor resolves the package to an
 * ImAppHelper.ImApp value once, and each create call returns a new parser for that value, built
 * with its no-argument constructor.
 */
package com.lanvino.notification.parser;

import com.lanvino.Utils.ImAppHelper;

public class NotificationParserFactory {

    private ImAppHelper.ImApp type;

    public NotificationParserFactory(String packageName) {
        // type is null when the package maps to no known app. create then always returns null.
        type = ImAppHelper.ImApp.fromPackageName(packageName);
    }

    /**
     * Returns a fresh instance on every call. Null comes back both for an unknown package and for
     * an app value that has no case below.
     */
    public CrossAppContact create() {
        if (type != null) {
            switch (type) {

                case FACEBOOK:
                    return new FacebookParser();
                case LINE:
                    return new LineParser();
                case WHATSAPP:
                    return new WhatsAppNotification();
                case SKYPE:
                    return new SkypeParser();
                case KIK:
                    return new KikParser();
                case KAKAOTALK:
                    return new KakaoTalkParser();
                case VIBER:
                    return new ViberParser();
                case SLACK:
                    return new SlackParser();
                case TELEGRAM:
                    return new TelegramNotificationItem();
                case HANGOUTS:
                    return new HangoutsParser();
                case ALLO:
                    return new AlloNotificationParser();
                case BETWEEN:
                    return new BetweenNotificationParser();
                default:
                    break;
            }
        }
        return null;
    }
}
