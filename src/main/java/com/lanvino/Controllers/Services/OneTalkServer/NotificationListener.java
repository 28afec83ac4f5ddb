/*
 * Turns posted status-bar notifications from a fixed set of chat apps into bubbles. Once a user ID
 * is stored, handleNotification picks a parser by the posting package and drops notifications from
 * apps whose ImApp entry is not active. It fills a missing conversation reference from message
 * caches kept as statics on BubbleService. For Allo and Hangouts it also cuts the text down to
 * what follows the last cached message. showNotification then hands the result to BubbleService,
 * immediately for most apps or after a delay through a shared queue for LINE.
 */
package com.lanvino.Controllers.Services.OneTalkServer;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.lanvino.Controllers.Activities.Dialog.BubbleContentInvisibleActivity;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.model.Message2;
import com.lanvino.model.RemoteInputData;
import com.lanvino.notification.parser.AlloNotificationParser;
import com.lanvino.notification.parser.BetweenNotificationParser;
import com.lanvino.notification.parser.CrossAppContact;
import com.lanvino.notification.parser.FacebookParser;
import com.lanvino.notification.parser.HangoutsParser;
import com.lanvino.notification.parser.KakaoTalkParser;
import com.lanvino.notification.parser.KikParser;
import com.lanvino.notification.parser.LineParser;
import com.lanvino.notification.parser.SkypeParser;
import com.lanvino.notification.parser.SlackParser;
import com.lanvino.notification.parser.TelegramNotificationItem;
import com.lanvino.notification.parser.ViberParser;
import com.lanvino.notification.parser.WhatsAppNotification;
import com.lanvino.core.model.notification.queue.DelayedNotification;
import com.lanvino.core.model.notification.queue.NotificationQueue;

import java.util.List;

public class NotificationListener extends NotificationListenerService {
    /**
     * Static, so every LINE notification from any instance of this service waits in one queue
     * whose expiry callbacks decide which item is shown.
     */
    private static NotificationQueue lineBubbleManager = new NotificationQueue();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Nothing is handled for a null notification, or while UserProfileStore reports no stored
        // user ID.
        if (sbn == null)
            return;

        if (UserProfileStore.hasUserId())
            handleNotification(sbn);
    }

    /**
     * Removals trigger no work here.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    /**
     * Runs one notification through the branch for its package. Each branch either returns early,
     * so nothing is shown, or breaks with item set, after which the shared isValid check decides
     * whether showNotification is called. Synchronized so calls through this instance do not read
     * and write the BubbleService caches and the parked KakaoTalk item at the same time.
     */
    private synchronized void handleNotification(StatusBarNotification sbn) {
        // Any exception from a parser or from the steps below silently ends handling of this
        // notification.
        try {
            String packageName = sbn.getPackageName();
            // An empty package name could match no branch, so it is dropped early.
            if (TextUtils.isEmpty(packageName))
                return;

            // Stays null only on paths that return; every break below leaves it set.
            CrossAppContact item = null;

            switch (packageName) {
                case "org.telegram.messenger":
                    // Each case follows the same gate: if the app's ImApp entry is not active the
                    // notification is dropped, otherwise the app's parser is built from it.
                    if (ImAppHelper.ImApp.TELEGRAM.isActive()) {
                        item = new TelegramNotificationItem(sbn);
                        if (!item.isValid())
                            return;
                    } else {
                        return;
                    }
                    break;
                case "org.telegram.plus":
                    ImAppHelper.ImApp.PLUS.isActive();
                    return;
                case "com.viber.voip":
                    if (ImAppHelper.ImApp.VIBER.isActive()) {
                        // A Viber item without its own reference borrows one from a cached message
                        // that findMessage matches to it; with no match there is nothing to attach
                        // the bubble to, so it is dropped.
                        item = new ViberParser(sbn);
                        if (item.getReference() == null) {
                            // find cached reference
                            CrossAppContact reference = BubbleService.getMessageCache().findMessage(item);
                            if (reference == null)
                                return;

                            item.setReference(reference.getReference());
                        }

                        // Shown only with a reference and at least one of id, sender name or
                        // message non-empty; every other Viber path reaches the return below.
                        if (item.getReference() != null && (!TextUtils.isEmpty(item.getId()) || !TextUtils.isEmpty(item.getSenderName()) || !TextUtils.isEmpty(item.getMessage()))) {
                            break;
                        }
                    }
                    return;
                case "jp.naver.line.android":
                    if (ImAppHelper.ImApp.LINE.isActive()) {
                        item = new LineParser(sbn);

                        // A null bubble type falls through to the return below,
                        // DIALOG_CONTENT_INVISIBLE never shows a bubble, and every other type
                        // breaks out to be shown.
                        CrossAppContact.BubbleType bubbleType = item.getBubbleType();

                        if (bubbleType != null) {
                            switch (bubbleType){
                                case DIALOG_CONTENT_INVISIBLE:
                                        if (AppPreferences.getInstance().isDialogBubbleContentInvisibleShowAgainLine()) {
                                            // FLAG_ACTIVITY_NEW_TASK is needed because the
                                            // activity is started from a service rather than from
                                            // an activity; the dialog is only launched while the
                                            // preference asks for it to be shown again.
                                            Intent intent = new Intent(this, BubbleContentInvisibleActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            IntentHelper.startIntentSafely(intent);
                                        }
                                    return;

                                default:
                                    break;
                            }
                            break;
                        }
                    }

                    return;
                case "com.whatsapp":
                    if (FeatureFlags.isWhatsAppSupported() && ImAppHelper.ImApp.WHATSAPP.isActive()) {
                        item = new WhatsAppNotification(sbn);

                        // The bubble type picks how the message cache is used: SHOW_BUBBLE needs
                        // its own reference and stores the item so later notifications can borrow
                        // it, UPDATE_REFERENCE only refreshes the cache and never shows, and
                        // GET_REFERENCE_AND_SHOW takes the reference from a cached match or is
                        // dropped.
                        CrossAppContact.BubbleType bubbleType = item.getBubbleType();

                        if (bubbleType == null)
                            return;

                        switch (bubbleType) {
                            case SHOW_BUBBLE:
                                if (item.getReference() == null)
                                    return;
                                BubbleService.getMessageCache().addMessage(item);
                                break;

                            case UPDATE_REFERENCE:
                                if (item.getReference() != null) {
                                    BubbleService.getMessageCache().addMessage(item);
                                }
                                return;

                            case GET_REFERENCE_AND_SHOW:
                                CrossAppContact reference = BubbleService.getMessageCache().findMessage(item); // find cached reference
                                if (reference == null)
                                    return;
                                item.setReference(reference.getReference());
                                break;
                        }

                    } else {
                        return;
                    }
                    break;
                case "com.google.android.apps.fireball":
                    if (ImAppHelper.ImApp.ALLO.isActive()) {
                        item = new AlloNotificationParser(sbn);

                        // Allo handles the same three bubble types as WhatsApp, but keeps its
                        // references in BubbleService.getLockedItems instead of the message cache.
                        CrossAppContact.BubbleType bubbleType = item.getBubbleType();

                        if (bubbleType == null)
                            return;

                        switch (bubbleType) {
                            case SHOW_BUBBLE:
                                if (item.getReference() == null)
                                    return;
                                BubbleService.getLockedItems().addMessage(item);
                                break;

                            case UPDATE_REFERENCE:
                                if (item.getReference() != null) {
                                    BubbleService.getLockedItems().addMessage(item);
                                }
                                return;

                            case GET_REFERENCE_AND_SHOW:
                                CrossAppContact reference = BubbleService.getLockedItems().findMessage(item); // find cached reference
                                if (reference == null)
                                    return;

                                item.setReference(reference.getReference());
                                break;
                        }

                        // With a reference in hand, the message cache is searched for an entry
                        // that findMessage matches to this item, so the bubble can carry only text
                        // newer than that entry's last message.
                        if (item.getReference() != null) {
                            CrossAppContact reference = BubbleService.getMessageCache().findMessage(item); // find cached reference
                            if (reference != null) {
                                // keep only the text that follows the last cached message
                                List<Message2> messages = reference.getMessages();
                                if (messages != null && !messages.isEmpty()) {
                                    Message2 lastMessage = messages.get(messages.size() - 1);
                                    String lastMessageText = lastMessage.getText();
                                    String notificationMessageText = item.getMessage();

                                    // If the cached text does not appear, the notification's
                                    // message is kept whole.
                                    if (notificationMessageText.contains(lastMessageText)) {
                                        // The new text starts just past the last occurrence of the
                                        // cached text plus one separator character: for "hi there
                                        // how are you" with cached "hi there", 0 + 8 + 1 = 9,
                                        // leaving "how are you".
                                        int messageTextStartAt = notificationMessageText.lastIndexOf(lastMessageText) + lastMessageText.length() + 1;
                                        // When nothing follows, as for "hi there" alone where 9 >=
                                        // 8, the notification carries no new text and is dropped.
                                        if (messageTextStartAt >= notificationMessageText.length()){
                                            return;
                                        }
                                        String actualMessageText = notificationMessageText.substring(messageTextStartAt, notificationMessageText.length());
                                        if (TextUtils.isEmpty(actualMessageText)) {
                                            return;
                                        }
                                        item.setMessage(actualMessageText);
                                    }
                                }
                            }

                            break;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
            case "kik.android":
                if (ImAppHelper.ImApp.KIK.isActive()) {
                    item = new KikParser(sbn);

                    // Kik, Skype and Slack items are shown only when their parser finds a
                    // reference.
                    if (item.getReference() == null)
                        return;
                    break;
                } else {
                    return;
                }
            case "com.kakao.talk":
                if (ImAppHelper.ImApp.KAKAOTALK.isActive()) {
                    item = new KakaoTalkParser(sbn);
                    // KakaoTalk can post a message without a reference and then another with one;
                    // the first is parked in the static BubbleService.crossAppMessage so the
                    // second can take its details. A null message drops the notification.
                    if (item.getMessage() != null){
                        if (item.getReference() == null) {
                            BubbleService.crossAppMessage = item;
                            return;
                        }else{

                            CrossAppContact previousItem = BubbleService.crossAppMessage;
                            // merge data from the previously stored notification
                            if (previousItem != null){
                                // If the new message is the parked sender name and message joined
                                // by a space, for example parked sender "Ann" with "hello" and new
                                // text "Ann hello", the parked id, sender, message and original
                                // reference replace the new ones; if only the message text
                                // matches, just the original reference is taken.
                                if (item.getMessage().equals(previousItem.getSenderName() + " " + previousItem.getMessage())){
                                    item.setId(previousItem.getId());
                                    item.setSenderName(previousItem.getSenderName());
                                    item.setMessage(previousItem.getMessage());
                                    item.setReference(previousItem.getOriginalReference());
                                }else if (item.getMessage().equals(previousItem.getMessage())){
                                    item.setReference(previousItem.getOriginalReference());
                                }
                            }

                            if (item.getReference() == null)
                                return;

                            // The parked item is cleared once a notification with a reference gets
                            // this far, whether or not it matched.
                            BubbleService.crossAppMessage = null;
                        }
                    }else return;
                    break;
                } else {
                    return;
                }
            case "com.google.android.talk":
                if (ImAppHelper.ImApp.HANGOUTS.isActive()) {
                    item = new HangoutsParser(sbn);

                    if (item.getReference() != null) {
                        // Any Hangouts notification offering a remote input whose result key is
                        // "dnd_duration_choice" is dropped before its text is used.
                        if (item.getRemoteInputs() != null) {
                                for (RemoteInputData remoteInputData : item.getRemoteInputs()) {
                                    if (remoteInputData.getResultKey().equals("dnd_duration_choice")) {
                                        return;
                                    }
                                }
                        }

                        if (item.isValid()) {
                            // Same trimming against the last cached message as for Allo, with the
                            // same off-by-one separator rule.
                            CrossAppContact reference = BubbleService.getMessageCache().findMessage(item); // find cached reference
                            if (reference != null) {
                                // keep only the text that follows the last cached message
                                List<Message2> messages = reference.getMessages();
                                if (messages != null && !messages.isEmpty()) {
                                    Message2 lastMessage = messages.get(messages.size() - 1);
                                    String lastMessageText = lastMessage.getText();
                                    String notificationMessageText = item.getMessage();

                                    if (notificationMessageText.contains(lastMessageText)) {
                                        int messageTextStartAt = notificationMessageText.lastIndexOf(lastMessageText) + lastMessageText.length() + 1;
                                        if (messageTextStartAt >= notificationMessageText.length()){
                                            return;
                                        }

                                        String actualMessageText = notificationMessageText.substring(messageTextStartAt, notificationMessageText.length());
                                        if (TextUtils.isEmpty(actualMessageText)){
                                            return;
                                        }

                                        item.setMessage(actualMessageText);
                                    }
                                }
                            }
                            break;
                        } else
                            return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case "kr.co.vcnc.android.couple":
                if (ImAppHelper.ImApp.BETWEEN.isActive()) {
                    // Between items skip the reference check; only the final isValid test applies.
                    item = new BetweenNotificationParser(sbn);
                    break;
                } else {
                    return;
                }
            case "com.facebook.orca":
                if (ImAppHelper.ImApp.FACEBOOK.isActive()) {
                    item = new FacebookParser(sbn);

                    if (!item.isValid())
                        return;

                    break;
                } else {
                    return;
                }
            case "com.skype.raider":
                if (ImAppHelper.ImApp.SKYPE.isActive()) {
                    item = new SkypeParser(sbn);

                    if (item.getReference() == null)
                        return;

                    break;
                } else {
                    return;
                }
            case "com.Slack":
                if (ImAppHelper.ImApp.SLACK.isActive()) {
                    item = new SlackParser(sbn);

                    if (item.getReference() == null)
                        return;

                    break;
                } else {
                    return;
                }
            // Notifications from any other package produce no bubble.
            default:
                return;
        }

        // Final gate shared by every app that got past its case.
        if (item.isValid()) {
            showNotification(item);
        }
        } catch (Exception exception) {

        }
    }

    /**
     * LINE items are not posted at once: each is wrapped in a DelayedNotification and queued, and
     * when it expires the queue's replaceDuplicate result is what BubbleService receives. Every
     * other app's item goes to BubbleService immediately.
     */
    private synchronized void showNotification(CrossAppContact item) {
        switch (item.getImApp()) {
            case LINE:
                DelayedNotification delayedLineNotification = new DelayedNotification(item, new DelayedNotification.ExpiryListener() {
                    @Override
                    public void onExpired(CrossAppContact item) {
                        CrossAppContact elected = null;
                        // The expiring item is handed to the shared queue, and whatever
                        // replaceDuplicate returns, not necessarily this item, is what gets
                        // posted.
                        elected = lineBubbleManager.replaceDuplicate(item);
                        BubbleService.notifyNewCrossAppMessage(elected);
                    }
                });

                lineBubbleManager.enqueue(delayedLineNotification);
                break;

            default:
                BubbleService.notifyNewCrossAppMessage(item);
                break;
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the original intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning the superclass binder is what lets the system connect to this service as a
        // notification listener.
        return super.onBind(intent);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }
}
