/*
 * Renders one chat or bot page from a list of plain Objects. BotType entries become an intro card,
 * BotPrompt entries a row of reply buttons, RoomHistory entries status lines, and Message2 entries
 * become either the user's own bubble or someone else's bubble, chosen by comparing the sender
 * with the current user id. getItemViewType turns each entry into a ViewType ordinal,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder passes the holder to a
 * bind method for that kind. The adapter holds the caller's list itself, so deletions made here
 * change the caller's list and then repaint through refresh on the UI thread. Edits, resends,
 * deletions and flags are written through DatabaseHelper with dataListener, and the context is
 * cast to several activity types to navigate, send and show toasts.
 */
package com.lanvino.Controllers.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.collect.Lists;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.R;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.PermissionNLActivity;
import com.lanvino.Controllers.Activities.PermissionOverlayActivity;
import com.lanvino.Controllers.Activities.RepoLoveListActivity;
import com.lanvino.Controllers.Activities.SettingBubbleActivity;
import com.lanvino.Controllers.Activities.base.BaseActivity2;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AnimationHelper;
import com.lanvino.Utils.AppUpdateHelper;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.ClipboardUtil;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.InviteLinks;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.LinkExtractor;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.ShareTargets;
import com.lanvino.Utils.FontSizeManager;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.Bots.messages.DjMessage;
import com.lanvino.Utils.Bots.prompts.base.BotButton;
import com.lanvino.Utils.Bots.prompts.base.BotPrompt;
import com.lanvino.Utils.Bots.prompts.dj.DjButton;
import com.lanvino.Utils.Bots.prompts.dj.DjTip;
import com.lanvino.Utils.Bots.prompts.wombat.WombatButton;
import com.lanvino.Utils.Bots.prompts.wombat.WombatMessage;
import com.lanvino.Utils.Bots.Managers.RecommendManager;
import com.lanvino.Utils.Images.BitmapUtils;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.Youtube.YouTubeVideoRepository;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.datetime.DateFormatter;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.Views.FontIcon;
import com.lanvino.Views.LoadingIndicatorView.LoadingIndicatorView;
import com.lanvino.Views.gesture.GestureTouchListener;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;
import com.lanvino.model.Playlist;
import com.lanvino.model.RoomHistory;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * Adapter for the message list of a chat or bot page.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Several paths cast this to BaseActivity2, MainActivity, ServiceBoundActivity or Activity to
     * navigate, send requests, run on the UI thread or open share dialogs, so the adapter expects
     * an activity of those types. runOnMainThread is the one place where a failed cast is caught.
     */
    private final Context context;
    /**
     * Built once from the context and reused for every inflate in onCreateViewHolder.
     */
    private final LayoutInflater inflater;

    /**
     * Switches behaviour between PAGE_CHAT and PAGE_BOT. It decides which row gets the first full
     * date, whether taps on own messages open edit or resend dialogs, which player type a video
     * tap starts, and which analytics label an event carries.
     */
    private final MainActivity.Page pageType;
    /**
     * The same list object the caller passed in, not a copy. It may hold BotType, BotPrompt,
     * RoomHistory and Message2 entries. Any other entry is cast to Message2 by getItemViewType.
     * The empty list assigned here is replaced at once by the constructor.
     */
    private List<Object> items = new ArrayList<>();

    /**
     * Passed to every DatabaseHelper write this adapter makes (flags, addMessage, user dialogs),
     * so the owner hears about changes made from inside the list.
     */
    private DatabaseHelper.ResultCallback dataListener;

    /**
     * Stores the list by reference. Later removals through deleteMessage or the unsent-message
     * dialogs therefore change the caller's list directly.
     */
    public ChatAdapter(Context c, MainActivity.Page type, List<Object> list, DatabaseHelper.ResultCallback dataListener) {
        context = c;
        inflater = LayoutInflater.from(context);
        pageType = type;
        items = list;
        this.dataListener = dataListener;
    }

    /**
     * viewType is always an ordinal produced by getItemViewType, so values()[viewType] maps it
     * back to the same constant. The default branch runs only if a ViewType constant has no case
     * here, and then it falls back to the own-message layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Each case inflates with attachToRoot false, as RecyclerView requires, and wraps the view
        // in the holder that its bind method will cast to.
        switch (ViewType.values()[viewType]) {
            case Header:
                holder = new BotHeaderHolder(inflater.inflate(R.layout.fragment_chat_text_list_item_bot_header, parent, false));
                break;
            case TextMine:
                holder = new MyMessageHolder(inflater.inflate(R.layout.fragment_chat_text_list_item_me, parent, false));
                break;
            case TextYours:
                holder = new YourMessageHolder(inflater.inflate(R.layout.fragment_chat_text_list_item_you, parent, false));
                break;
            case TextStatus:
                holder = new StatusHolder(inflater.inflate(R.layout.fragment_chat_text_list_item_status, parent, false));
                break;
            case Footer:
                holder = new BotFooterHolder(inflater.inflate(R.layout.fragment_chat_text_list_item_bot_footer, parent, false));
                break;
            default:
                holder = new MyMessageHolder(inflater.inflate(R.layout.fragment_chat_text_list_item_me, parent, false));
                break;
        }

        return holder;
    }

    /**
     * Uses the same ordinal mapping as onCreateViewHolder, so each cast below matches the holder
     * created for that position. A ViewType with no case here leaves a recycled holder showing its
     * old content.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {
        switch (ViewType.values()[getItemViewType(position)]) {
            case Header:
                bindBotHeader((BotHeaderHolder) h, position);
                break;
            case TextMine:
                bindMyMessage((MyMessageHolder) h, position);
                break;
            case TextYours:
                bindYourMessage((YourMessageHolder) h, position);
                break;
            case TextStatus:
                bindStatus((StatusHolder) h, position);
                break;
            case Footer:
                bindBotFooter((BotFooterHolder) h, position);
                break;
        }
    }

    /**
     * Fills the intro card for a bot that the user has not yet turned on. The card shows only when
     * the bot's user record exists and type.getActive() is false. The button either sends the user
     * to the missing permission screens or, once the permissions are present, logs an enable event
     * and sets the added-by-user flag to 1 for that bot code. Any other combination hides the
     * card.
     */
    private void bindBotHeader(BotHeaderHolder h, int position) {

        final BotType type = (BotType) items.get(position);
        if(type == null) {
            h.headerArea.setVisibility(View.GONE);
        } else {
            // The bot's display name comes from its user record, looked up by the bot code.
            final UserInfo user = DatabaseHelper.getInstance().getUser(type.getCode());
            // Example: the DJ bot has a stored user and getActive() returns false, so the card is
            // filled and shown. If getActive() returns true, or the lookup returns null, the card
            // is hidden.
            if (user != null && !type.getActive()) {

                h.headerTitle.setText(String.format(context.getString(R.string.bot_inital_title), user.getName()));

                switch (type) {
                    case BOT_DJ:

                        h.headerDesc.setText(context.getString(R.string.bot_inital_content_dj));
                        h.headerButton.setText(context.getString(R.string.bot_inital_btn));
                        h.headerButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // For the DJ bot only the overlay permission counts, and only when
                                // FeatureFlags says it is required. Confirming the dialog opens
                                // the system overlay settings for this package. If that intent
                                // cannot be started, a second explanatory alert is shown instead.
                                if (FeatureFlags.isOverlayPermissionRequired() && !PermissionHelper.canDrawOverlay()) {
                                    CommonDialogs.showOverlayPermissionDialog(context, new CommonDialogs.DialogCallback() {
                                        @Override
                                        public void onResult(Bundle result) {
                                            // The flag is checked again inside the callback, so
                                            // the settings screen is not opened if the requirement
                                            // no longer holds when the user confirms.
                                            if (FeatureFlags.isOverlayPermissionRequired()) {
                                                try {
                                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                                                    context.startActivity(intent);
                                                } catch (Exception ex) {
                                                    CommonDialogs.showOverlayPermissionAlertDialog(context, null);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                } else {
                                    // Logs the enable event before writing the flag. The write
                                    // uses dataListener, so the owner is told about the change.
                                    ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.DJ_OPERATING, AnalyticsEvents.EventAction.DJ_OPERATING_ENABLE, AnalyticsEvents.EventResult.DONE);
                                    DatabaseHelper.getInstance().setAddedByUserFlag(type.getCode(), 1, dataListener);
                                }
                            }
                        });

                        break;
                    case BOT_WOMBAT:

                        h.headerDesc.setText(context.getString(R.string.bot_inital_content_wombat));
                        h.headerButton.setText(context.getString(R.string.bot_inital_btn));
                        h.headerButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The Wombat bot needs every permission from
                                // PermissionHelper.hasAllPermissions. Until then, the button opens
                                // a dialog and not the enable step.
                                if (!PermissionHelper.hasAllPermissions()) {
                                    CommonDialogs.showEnableBotDialog(context, context.getString(R.string.bot_inital_bubbleNeed_title), context.getString(R.string.bot_inital_bubbleNeed_content), context.getString(R.string.bot_inital_bubbleNeed_btn), new CommonDialogs.DialogCallback() {
                                        @Override
                                        public void onResult(Bundle result) {
                                            // Only one screen opens per confirm, checked in order:
                                            // the notification listener screen if supported and
                                            // not enabled, then the overlay screen if required and
                                            // missing, and otherwise the bubble settings. The user
                                            // returns to this card and presses again for the next
                                            // step.
                                            if (FeatureFlags.supportsNotificationListener() && !PermissionHelper.isNotificationListenerEnabled()) {
                                                ((BaseActivity2) context).navigateTo(PermissionNLActivity.class, false);
                                            } else if (FeatureFlags.isOverlayPermissionRequired() && !PermissionHelper.canDrawOverlay()) {
                                                ((BaseActivity2) context).navigateTo(PermissionOverlayActivity.class, false);

                                            } else {
                                                ((BaseActivity2) context).navigateTo(SettingBubbleActivity.class, false);
                                            }


                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                } else {
                                    ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.WOMBAT_OPERATING, AnalyticsEvents.EventAction.WOMBAT_OPERATING_ENABLE, AnalyticsEvents.EventResult.DONE);
                                    DatabaseHelper.getInstance().setAddedByUserFlag(type.getCode(), 1, dataListener);
                                }
                            }
                        });

                        break;
                }

                // Visibility is set after the texts and listener, so a recycled holder is never
                // shown with the previous bot's content.
                h.headerArea.setVisibility(View.VISIBLE);
            }
            else{
                h.headerArea.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shows the reply buttons of a bot prompt in a horizontal list. A new BotFooterAdapter and
     * layout manager are built on every bind. The footer is hidden when the entry just above is a
     * Message2 in end-offset state 4, the state in which bindYourMessage shows a loading indicator
     * instead of the message.
     */
    private void bindBotFooter(BotFooterHolder h, int position) {

        BotPrompt prompt = (BotPrompt) items.get(position);

        // Position 0 has no previous entry, so last stays null and the footer is shown if there is
        // a prompt.
        Object last = null;
        if (position > 0) {
            last = items.get(position - 1);
        }
        Message2 message = null;
        if (last != null && last instanceof Message2) {
            message = (Message2) last;
        }

        // Example: item 7 is a prompt and item 6 is a Message2 with end offset 4, so the footer is
        // hidden. Once that message's flag is written as 1 and the list rebinds, the same prompt
        // shows its buttons.
        if(prompt != null && (message == null || message.getEndOffset() != 4)) {
            h.footerAdapter = new BotFooterAdapter(context, prompt);
            h.footerLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            h.footerList.setAdapter(h.footerAdapter);
            h.footerList.setLayoutManager(h.footerLayoutManager);
            h.footerArea.setVisibility(View.VISIBLE);
            // Turns a button press into an action by matching names. For the DJ bot, the button
            // text and prompt text become DjButton and DjTip. For Wombat, they become WombatButton
            // and WombatMessage. If either lookup returns null, or the bot type is null or another
            // kind, nothing happens.
            h.footerAdapter.setClickListener(new BotFooterAdapter.BotFooterClickListener() {
                @Override
                public void onItemClick(BotPrompt prompt, BotButton button) {
                    if (prompt != null) {
                        BotType botType = prompt.getBotType();
                        if (botType != null) {
                            switch (botType) {
                                case BOT_DJ:
                                    // DJ actions switch on the button only. The tip must still
                                    // resolve for the action to run.
                                    DjButton djButton = DjButton.fromName(button.getText());
                                    DjTip djTip = DjTip.fromName(prompt.getText());
                                    if(djTip != null && djButton != null) {
                                        handleDjAction(djTip, djButton);
                                    }
                                    break;
                                case BOT_WOMBAT:
                                    WombatButton wombatButton = WombatButton.fromName(button.getText());
                                    WombatMessage message = WombatMessage.fromName(prompt.getText());
                                    if(message != null && wombatButton != null) {
                                        handleWombatMessage(message, wombatButton);
                                    }
                                    break;
                            }
                        }
                    }
                }
            });
        }
        else{
            h.footerArea.setVisibility(View.GONE);
        }

    }

    /**
     * Answers a Wombat prompt by dispatching the next bot message template, along with the pressed
     * button's resolved label text. The current message decides which template follows. Messages
     * without a case here do nothing when pressed.
     */
    private void handleWombatMessage(WombatMessage message, WombatButton button){

        // The label is resolved from resources through the context, so it is in the device
        // language at the time of the press.
        String text = button.getButton().resolveText(context);

        switch (message){
            // The love-list screen is opened first and then the checking message is queued, so the
            // conversation continues behind the new screen.
            case MSG_INTRODUCTION_FIRST:

                ((BaseActivity2)context).navigateTo(RepoLoveListActivity.class, false);

                BotManager.dispatchBotWithText(WombatMessage.MSG_INTRODUCTION_CHECKING_WOMBAT_DB.getTemplate(), text);
                break;

            case MSG_INTRODUCTION_SECOND:

                // The second introduction and every message that ends or abandons a task,
                // including cancel, completion, not-found, refused authorization and failed
                // execution, lead back to MSG_SETTING_TASK.
                BotManager.dispatchBotWithText(WombatMessage.MSG_SETTING_TASK.getTemplate(), text);
                break;

            case MSG_ADD_TASK_CANCEL:

                BotManager.dispatchBotWithText(WombatMessage.MSG_SETTING_TASK.getTemplate(), text);
                break;

            case MSG_CANCEL_TASK_BEFORE_EXECUTE:

                BotManager.dispatchBotWithText(WombatMessage.MSG_SETTING_TASK.getTemplate(), text);
                break;

            case MSG_CANCEL_TASK_AFTER_EXECUTE:

                BotManager.dispatchBotWithText(WombatMessage.MSG_SETTING_TASK.getTemplate(), text);
                break;

            case MSG_COMPLETE_TASK_EXECUTION:

                BotManager.dispatchBotWithText(WombatMessage.MSG_SETTING_TASK.getTemplate(), text);
                break;

            case MSG_TARGET_OR_RECORD_NOT_FOUND_WHEN_SETTING:

                BotManager.dispatchBotWithText(WombatMessage.MSG_SETTING_TASK.getTemplate(), text);
                break;

            case MSG_DISAGREE_AUTHORIZATION:

                BotManager.dispatchBotWithText(WombatMessage.MSG_SETTING_TASK.getTemplate(), text);
                break;

            case MSG_TARGET_OR_RECORD_NOT_FOUND_WHEN_EXECUTING:

                BotManager.dispatchBotWithText(WombatMessage.MSG_SETTING_TASK.getTemplate(), text);
                break;

            case MSG_COMPLETE_SETTING_WAITING_TO_EXECUTE:

                // Messages about a task that is set but not yet running, including the disturbed
                // case, offer the cancel-before-execute template.
                BotManager.dispatchBotWithText(WombatMessage.MSG_CANCEL_TASK_BEFORE_EXECUTE.getTemplate(), text);
                break;

            case MSG_WAITING_TO_EXECUTE:

                BotManager.dispatchBotWithText(WombatMessage.MSG_CANCEL_TASK_BEFORE_EXECUTE.getTemplate(), text);
                break;

            case MSG_COMPLETE_SETTING_EXECUTE_IMMEDIATELY:

                // Messages about a task that is running or has already run, including success and
                // the network error while executing, offer the cancel-after-execute template.
                BotManager.dispatchBotWithText(WombatMessage.MSG_CANCEL_TASK_AFTER_EXECUTE.getTemplate(), text);
                break;

            case MSG_START_EXECUTING:

                BotManager.dispatchBotWithText(WombatMessage.MSG_CANCEL_TASK_AFTER_EXECUTE.getTemplate(), text);
                break;

            case MSG_DISTURBED:

                BotManager.dispatchBotWithText(WombatMessage.MSG_CANCEL_TASK_BEFORE_EXECUTE.getTemplate(), text);
                break;

            case MSG_REPORT_EXECUTING_SUCCEED:

                BotManager.dispatchBotWithText(WombatMessage.MSG_CANCEL_TASK_AFTER_EXECUTE.getTemplate(), text);
                break;

            case MSG_ERROR_NETWORK_WHEN_EXECUTING:

                BotManager.dispatchBotWithText(WombatMessage.MSG_CANCEL_TASK_AFTER_EXECUTE.getTemplate(), text);
                break;

        }


    }

    /**
     * Runs a DJ action. The branch is chosen by the button alone, and the resolved button label is
     * passed on as text.
     */
    private void handleDjAction(DjTip tip, DjButton button){

        String text = button.getButton().resolveText(context);

        switch (button){
            // Reports the currently loaded recommendation term as RECOMMEND_OTHERS before asking
            // RecommendManager for another recommendation with the label text.
            case BTN_CHANGE_RECOMMEND_LIST:

                BotManager.reportRecommendSong(RecommendManager.getInstance().loadTerm(), AnalyticsEvents.EventResult.RECOMMEND_OTHERS);
                RecommendManager.getInstance().playRecommend(text);
                break;
            case BTN_PLAY:
                // Removes a trailing space and play triangle from the label before sending it. A
                // label "X ▶" becomes "X".
                String trimmed = text.replace(" \u25b6", "");
                BotManager.dispatchBotWithText(DjTip.PLAY_RECOMMEND_LIST.getTip(), trimmed);
                break;
            case BTN_PLAY_DJ_DEMO_VIDEO:
                // The demo-video button dispatches the second DJ tip with the label unchanged.
                BotManager.dispatchBotWithText(DjTip.SECOND_TIP_DEMO_VIDEO_PLAY.getTip(), text);
                break;
        }

    }

    /**
     * Status rows show RoomHistory text. A null or empty text is set to "" so that a recycled
     * holder does not keep the previous row's status.
     */
    private void bindStatus(StatusHolder h, int position) {
        RoomHistory history = (RoomHistory) items.get(position);
        String text = history.getStatusText();
        if (!TextUtils.isEmpty(text)) {
            h.statusText.setText(text);
        } else {
            h.statusText.setText("");
        }

        // Status rows join in the date and time headers like messages, using the history entry's
        // creation time.
        bindTimeHeader(h, history.getCreatedTime(), position);
    }

    /**
     * Binds the current user's own message. A message whose extra-one field is non-empty is drawn
     * as an ad card by bindAd. Otherwise the emotion, text, link icon, image, send-state icons and
     * play button are bound. The date and time header is bound in both cases.
     */
    private void bindMyMessage(final MyMessageHolder h, final int position) {
        final Message2 message = (Message2) items.get(position);
        // The extra-one field doubles as the ad marker. bindAd relies on it being non-empty when
        // it switches on its value.
        if(TextUtils.isEmpty(message.getExtraOne())) {
            h.messageArea.setVisibility(View.VISIBLE);
            h.adTypeItsaArea.setVisibility(View.GONE);

            // Icon sizes are reapplied on every bind, so a font-size change shows up once the list
            // rebinds.
            applyIconStyles(h, ViewType.TextMine);

            bindEmotion(h.emotionImage, message.getEmotion());
            bindText(h.messageText, position, true);
            bindLinkIcon(h.linkIcon, position);

            // bindImage shows or hides the image area itself, depending on whether the message has
            // an image URL.
            bindImage(h.imageArea, h.imageProgress, h.image, message, position);

            // send status
            switch (message.getEndOffset()) {
                // End offset is used as a send state. 0 shows the failed icon, whose tap offers a
                // resend. 1 shows no send widgets. 2 and 3 show "uploading" only for image
                // messages. Other values leave the icons as the recycled holder had them.
                // sendingProgress is hidden in every handled state.
                case 0:
                    h.imageUploadingText.setVisibility(View.GONE);
                    h.sendingProgress.setVisibility(View.GONE);
                    h.sendingFailedIcon.setVisibility(View.VISIBLE);

                    h.sendingFailedIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            switch (pageType) {
                                case PAGE_CHAT:

                                    // A non-empty YouTube-source field means a pending edit: the
                                    // edit paths in bindText store the previous text there before
                                    // replacing it. Confirming resends the edit with state 2
                                    // through sendFiveRequestB, keyed by message id and uuid.
                                    // Cancelling puts the previous text back and marks the message
                                    // as state 1.
                                    if (!TextUtils.isEmpty(message.getYoutubeSource())) {
                                        CommonDialogs.showEditUnsentMessageDialog(context, new CommonDialogs.DialogCallback() {
                                            @Override
                                            public void onResult(Bundle bundle) {
                                                String to = RoomUtils.stripRoomPrefix(message.getRoomId());

                                                // The state is saved before the request goes out, so
                                                // the bubble shows as sending even if the request
                                                // fails later.
                                                message.setEndOffset(2);
                                                DatabaseHelper.getInstance().addMessage(message, dataListener);

                                                ((ServiceBoundActivity)context).sendFiveRequestB(to, message.getMsgId() + "", message.getUuid(), message.getText(), null);
                                            }

                                            @Override
                                            public void onCancel() {

                                                // Rolls back a failed edit. The displayed text
                                                // returns to what was stored before the edit.
                                                message.setText(message.getYoutubeSource());
                                                message.setEndOffset(1);
                                                DatabaseHelper.getInstance().addMessage(message, dataListener);
                                            }
                                        });
                                    } else {
                                        CommonDialogs.showUnsentMessageDialog(context, new CommonDialogs.DialogCallback() {
                                            @Override
                                            public void onResult(Bundle bundle) {
                                                // For a plain unsent message, both choices delete
                                                // the stored message by uuid on a background thread
                                                // and drop it from the list. Confirming then also
                                                // sends its text, audio, emotion and image again as
                                                // a new message.
                                                BackgroundExecutor2.getInstance().execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DatabaseHelper.getInstance().clearRoomMessagesQuietly(message.getUuid());
                                                    }
                                                });

                                                // The entry is removed from the list straight away,
                                                // without waiting for the background delete.
                                                // position is the index captured when the view was
                                                // bound.
                                                items.remove(position);
                                                refresh();

                                                // The room id is stripped of its room prefix to get
                                                // the send target.
                                                String to = RoomUtils.stripRoomPrefix(message.getRoomId());
                                                ((ServiceBoundActivity) context).sendFiveRequest(to, message.getText(), message.getAudioLocal(), message.getEmotion(), message.getImage());
                                            }

                                            @Override
                                            public void onCancel() {

                                                BackgroundExecutor2.getInstance().execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DatabaseHelper.getInstance().clearRoomMessagesQuietly(message.getUuid());
                                                    }
                                                });

                                                items.remove(position);
                                                refresh();
                                            }
                                        });
                                    }
                                    break;
                                case PAGE_BOT:
                                    break;
                            }


                        }
                    });
                    break;
                // State 1 hides all three send indicators.
                case 1:
                    h.imageUploadingText.setVisibility(View.GONE);
                    h.sendingProgress.setVisibility(View.GONE);
                    h.sendingFailedIcon.setVisibility(View.GONE);
                    break;
                // In states 2 and 3 the uploading label appears only when the message carries an
                // image. Text-only messages show nothing while sending.
                case 2:
                case 3:
                    h.imageUploadingText.setVisibility(!TextUtils.isEmpty(message.getImage()) ? View.VISIBLE : View.GONE);
                    h.sendingProgress.setVisibility(View.GONE);
                    h.sendingFailedIcon.setVisibility(View.GONE);
                    break;
            }

            // bind play button
            switch (pageType) {
                // Own messages get a play button only on chat pages. Bot pages hide both the icon
                // and its progress bar.
                case PAGE_CHAT:
                    bindPlayButton(getItemViewType(position), message, h.playIcon, h.playProgress);
                    break;
                case PAGE_BOT:
                    h.playIcon.setVisibility(View.GONE);
                    h.playProgress.setVisibility(View.GONE);
                    break;
            }

        } else {
            bindAd(h, position);
        }
        // Runs for ads too, so ad rows also get date and time headers.
        bindTimeHeader(h, message.getCtime(), position);
    }

    /**
     * Binds a message from someone else. Unlike own messages, the image is bound even for ads, a
     * sender name and avatar appear in group rooms, and end-offset state 4 replaces the whole
     * bubble with a loading indicator for a short random delay.
     */
    private void bindYourMessage(final YourMessageHolder h, int position) {
        final Message2 message = (Message2) items.get(position);

        // Messages from others are ads when extra-one is non-empty. This flag also decides what
        // the default branch below makes visible.
        boolean isAdMessage = !TextUtils.isEmpty(message.getExtraOne());
        if (!isAdMessage) {
            h.messageArea.setVisibility(View.VISIBLE);
            h.adTypeItsaArea.setVisibility(View.GONE);

            applyIconStyles(h, ViewType.TextYours);

            bindEmotion(h.emotionImage, message.getEmotion());
            bindText(h.messageText, position, false);
            bindLinkIcon(h.linkIcon, position);

            bindPlayButton(getItemViewType(position), message, h.playIcon, h.playProgress);

        } else {
            bindAd(h, position);
        }

        // Runs for ad and normal messages alike. The end-offset switch below then sets the final
        // visibility of the image area.
        bindImage(h.imageArea, h.imageProgress, h.image, message, position);

        // Only messages whose room id is a room id show the sender's name and avatar. For any
        // other room id both are hidden.
        if (RoomUtils.isRoomId(message.getRoomId())) {
            h.nameText.setVisibility(View.VISIBLE);
            h.avatarImage.setVisibility(View.VISIBLE);

            String userCode = message.getSender();
            // The sender's profile is read from the database on the binding thread, each time the
            // row binds.
            final UserInfo user = DatabaseHelper.getInstance().getUser(userCode);
            if (user != null) {
                h.nameText.setText(user.getName());

                Glide.with(context)
                        .load(user.getPhoto())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(h.avatarImage);

                // Tapping the avatar logs a details event and opens the user's info dialog. A
                // non-null result bundle opens a chat page with those arguments, which needs the
                // context to be a MainActivity.
                h.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.CHECK_INFO_DETAILS, AnalyticsEvents.EventAction.CHECK_INFO_DETAILS_FROM_FRIEND_AVATAR, AnalyticsEvents.EventLabel.PAGE_CHAT, AnalyticsEvents.EventResult.DONE);
                        
                        CommonDialogs.showRoomUserInfoDialog(context, user, dataListener, new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle bundle) {
                                if (bundle != null) {
                                    ((MainActivity) context).showPageWithArgs(MainActivity.Page.PAGE_CHAT, bundle);
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });
            } else {
                // No stored profile: clearing the Glide target cancels any load still pending from
                // a previous bind, so a recycled avatar is not filled in later.
                Glide.clear(h.avatarImage);
            }
        } else {
            h.nameText.setVisibility(View.GONE);
            h.avatarImage.setVisibility(View.GONE);
        }

        // State 4 hides the ad, image and text areas and shows the loading indicator. It then
        // schedules a database write that sets the message flag to 1. Each bind in this state
        // schedules its own write.
        switch(message.getEndOffset()) {
            case 4:
                h.adTypeItsaArea.setVisibility(View.GONE);
                h.imageArea.setVisibility(View.GONE);
                h.messageArea.setVisibility(View.GONE);
                h.loadingIndicator.smoothToShow();
                h.loadingIndicator.setVisibility(View.VISIBLE);

                // nextInt(400) gives 0 to 399, so the delay is between 1400 and 1799 ms. For
                // example, a draw of 250 gives 1650 ms.
                Random rand = new Random();
                int randomTime = rand.nextInt(400) + 1400;

                // The write goes through dataListener, so the owner is told when the message
                // leaves state 4.
                BackgroundExecutor2.getInstance().schedule(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseHelper.getInstance().setMessageFlag(message.getUuid(), 1, dataListener);
                    }
                }, randomTime);

                break;
            default:

                // The default branch sets all three areas again, because a holder recycled from a
                // state-4 row would still have them hidden. Ads show only the ad card. Other
                // messages show the image and text areas.
                if (isAdMessage) {
                    h.adTypeItsaArea.setVisibility(View.VISIBLE);
                    h.imageArea.setVisibility(View.GONE);
                    h.messageArea.setVisibility(View.GONE);
                } else {
                    h.adTypeItsaArea.setVisibility(View.GONE);
                    h.imageArea.setVisibility(View.VISIBLE);
                    h.messageArea.setVisibility(View.VISIBLE);
                }

                // hide() and GONE are both set, so an indicator left running by an earlier state-4
                // bind stops on recycled holders.
                h.loadingIndicator.hide();
                h.loadingIndicator.setVisibility(View.GONE);
                break;
        }

        // bind date/time
        bindTimeHeader(h, message.getCtime(), position);
    }

    /**
     * Scales icons, progress bars and the uploading label to the sizes held by FontSizeManager.
     * Image views get a view size, and font icons and text get a text size. Only TextMine and
     * TextYours are handled. Any other type leaves the holder unchanged.
     */
    private void applyIconStyles(RecyclerView.ViewHolder h, ViewType type) {

        switch (type) {
            case TextMine:

                MyMessageHolder holderMine = (MyMessageHolder) h;

                FontSizeManager.getInstance().applyViewSize(
                        holderMine.emotionImage,
                        FontSizeManager.ViewSizeType.TYPE_ICON_IMAGE);

                FontSizeManager.getInstance().applyViewSize(
                        holderMine.sendingProgress,
                        FontSizeManager.ViewSizeType.TYPE_ICON_IMAGE);
                FontSizeManager.getInstance().applyViewSize(
                        holderMine.playProgress,
                        FontSizeManager.ViewSizeType.TYPE_ICON_IMAGE);

                FontSizeManager.getInstance().applyTextSize(
                        holderMine.imageUploadingText,
                        FontSizeManager.ViewSizeType.TYPE_MSG);

                FontSizeManager.getInstance().applyTextSize(
                        holderMine.linkIcon,
                        FontSizeManager.ViewSizeType.TYPE_ICON_FONT);
                FontSizeManager.getInstance().applyTextSize(
                        holderMine.playIcon,
                        FontSizeManager.ViewSizeType.TYPE_ICON_FONT);
                FontSizeManager.getInstance().applyTextSize(
                        holderMine.sendingFailedIcon,
                        FontSizeManager.ViewSizeType.TYPE_ICON_FONT);
                break;
            case TextYours:

                YourMessageHolder holderYours = (YourMessageHolder) h;

                // Other people's bubbles have no send-state widgets, so only the emotion, play
                // progress, link icon and play icon are sized.
                FontSizeManager.getInstance().applyViewSize(
                        holderYours.emotionImage,
                        FontSizeManager.ViewSizeType.TYPE_ICON_IMAGE);
                FontSizeManager.getInstance().applyViewSize(
                        holderYours.playProgress,
                        FontSizeManager.ViewSizeType.TYPE_ICON_IMAGE);

                FontSizeManager.getInstance().applyTextSize(
                        holderYours.linkIcon,
                        FontSizeManager.ViewSizeType.TYPE_ICON_FONT);
                FontSizeManager.getInstance().applyTextSize(
                        holderYours.playIcon,
                        FontSizeManager.ViewSizeType.TYPE_ICON_FONT);
                break;
        }
    }

    /**
     * Draws an ad card in place of the message text, using the message's extra fields: two is the
     * title, three the subtitle, four the image, five the button label and six the button action.
     * Long-pressing the row opens the message menu, and taps on the row are ignored.
     */
    private void bindAd(ChatTextHolder h, final int position) {

        final Message2 message = (Message2) items.get(position);
        h.messageArea.setVisibility(View.GONE);

        // Only called when extra-one is non-empty. "ad_type_google_play" also shows the rating
        // area. Other values leave the ad areas as the recycled holder had them.
        switch (message.getExtraOne()) {
            case "ad_type_google_play":
                h.adRatingArea.setVisibility(View.VISIBLE);
                h.adTypeItsaArea.setVisibility(View.VISIBLE);
                break;
            case "ad_type_itsa":
                h.adRatingArea.setVisibility(View.GONE);
                h.adTypeItsaArea.setVisibility(View.VISIBLE);
                break;
        }

        // The touch listener is attached to the whole row, so a long press anywhere on the ad card
        // reaches onItemLongPress.
        h.itemView.setOnTouchListener(new GestureTouchListener(new GestureTouchListener.GestureCallback() {
            @Override
            public void onTap(int clicks) {

            }

            @Override
            public void onLongPress() {
                onItemLongPress(position);
            }
        }));

        h.adTitleText.setText(message.getExtraTwo());
        h.adSubtitleText.setText(message.getExtraThree());

        // An empty label keeps whatever text the button already shows, from the layout or an
        // earlier bind.
        String btnText = message.getExtraFive();
        if (!TextUtils.isEmpty(btnText)) {
            h.adActionButton.setText(btnText);
        }

        // An empty image value leaves the ad image as it was.
        String imageUrl = message.getExtraFour();
        if (!TextUtils.isEmpty(imageUrl)) {
            // A value such as "R.drawable.name" is turned into a drawable resource id by looking
            // up the part after the prefix. Any other value is loaded by Glide as a URL or path.
            if (imageUrl.startsWith("R.drawable")) {
                Glide.with(context)
                        .load(BitmapUtils.getResourceId(context, imageUrl.replace("R.drawable.", ""), "drawable"))
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(h.adImage);
            } else {
                Glide.with(context)
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(h.adImage);
            }

        }

        // The action is read at click time. "action_open_google_play" logs and opens the store
        // page. "action_share_on_facebook" logs and opens a link share dialog. Other actions do
        // nothing.
        h.adActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = message.getExtraSix();
                // A Java switch on a String needs a non-null value, so an ad button with no
                // extra-six value reaches this line with null.
                switch (action) {
                    case "action_open_google_play":

                        ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.SPREAD_PASSIVE, AnalyticsEvents.EventAction.SPREAD_PASSIVE_RATE, AnalyticsEvents.EventResult.DONE);

                        AppUpdateHelper.openStorePage((Activity) context);
                        break;
                    case "action_share_on_facebook":

                        ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.SPREAD_PASSIVE, AnalyticsEvents.EventAction.SPREAD_PASSIVE_SHARE_FACEBOOK, AnalyticsEvents.EventResult.DONE);

                        // The callback manager and share dialog are created on each click, and the
                        // registered callbacks have empty bodies.
                        CallbackManager callbackManager = CallbackManager.Factory.create();
                        ShareDialog shareDialog = new ShareDialog((Activity) context);

                        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {

                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onError(FacebookException error) {

                            }
                        });

                        // The share dialog opens only when the SDK reports that link content can
                        // be shown. Exceptions from show are swallowed, so a failure does nothing
                        // visible.
                        if (ShareDialog.canShow(ShareLinkContent.class)) {
                            ShareLinkContent content = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse(InviteLinks.INVITE_URL))
                                    .build();

                            try {
                                shareDialog.show(content);
                            } catch (Exception ex) {
                            }
                        }

                        break;
                }
            }
        });
    }

    /**
     * Shows the emotion icon only when the name is non-empty and EmotionsView.Emotion.fromName
     * finds a match. An unknown or empty name hides the view.
     */
    private void bindEmotion(ImageView v, String emotionName) {
        if (!TextUtils.isEmpty(emotionName)) {
            EmotionsView.Emotion emotion = EmotionsView.Emotion.fromName(emotionName);
            if (emotion != null) {
                Glide.with(context)
                        .load(emotion.getIconRes())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(v);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        } else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the text to show from the message type, appends the edit marker when the message was
     * edited, styles the message and marker parts with separate size and colour spans, and
     * installs the tap and long-press handler. Types without a case here, such as emotion-only and
     * image-only, leave the text empty, so the view is hidden.
     */
    private void bindText(final TextView v, final int position, final boolean isMine) {
        final Message2 message = (Message2) items.get(position);
        String textToDisplay = "";
        // Each handled branch sets the typeface again, so a recycled view does not keep the italic
        // style from an audio-only bind.
        switch (message.getType2()) {
            case TYPE_YOUTUBE_VIDEO:
                ArrayList<YouTubeVideo> ytVideos = message.getYoutubeVideos();
                if (ytVideos != null && !ytVideos.isEmpty()) {
                    // In YouTube messages from the DJ bot, a plain-text message shows its own text
                    // and other messages show the first video's title. An empty or null video list
                    // leaves the text empty, so the view is hidden.
                    if(BotManager.isDjBot(message.getSender())) {
                        if(message.isPlainText()) {
                            textToDisplay = message.getText();
                        } else {
                            textToDisplay = ytVideos.get(0).getTitle();
                        }

                    } else {
                        // Videos shared by anyone else get a fixed prefix string before the first
                        // video's title.
                        textToDisplay = context.getString(R.string.song_share_main_content_fri) + ytVideos.get(0).getTitle();
                    }
                }
                v.setTypeface(null, Typeface.NORMAL);
                break;
            case TYPE_TEXT:
            case TYPE_TEXT_EMPTY:
                textToDisplay = message.getText();
                v.setTypeface(null, Typeface.NORMAL);
                break;
            case TYPE_AUDIO:
                // Audio messages show their transcript when one exists, and otherwise the message
                // text.
                if (!TextUtils.isEmpty(message.getAudioText())) {
                    textToDisplay = message.getAudioText();
                } else {
                    textToDisplay = message.getText();
                }
                v.setTypeface(null, Typeface.NORMAL);
                break;
            // Audio-only messages always show one fixed string in italics.
            case TYPE_AUDIO_ONLY:
                textToDisplay = context.getString(R.string.onlyVoice_main);
                v.setTypeface(null, Typeface.ITALIC);
                break;
        }
        // Only non-empty text is styled and shown.
        if (!TextUtils.isEmpty(textToDisplay)) {
            // handle edit status
            String editStatusText = context.getString(R.string.main_edit_status);
            // The marker is appended after a single space only when isEdited() is true.
            textToDisplay = message.isEdited() ? textToDisplay + " " + editStatusText : textToDisplay;

            // indexOf returns -1 when the marker is absent, and 0 is also treated as absent, so
            // the split point becomes the end of the text. Example: text "hi" with a 6-character
            // marker becomes a 9-character string with the split at 3. Unedited "hi" splits at 2.
            // If the text itself contains the marker earlier, the first occurrence is the split.
            int firstIndexEdit = textToDisplay.indexOf(editStatusText) > 0 ? textToDisplay.indexOf(editStatusText) : textToDisplay.length();
            int lastIndexEdit = textToDisplay.length();

            // The colours depend on whether the bubble is the user's own.
            int msgColor = context.getResources().getColor(isMine ? R.color.chat_text_me_color : R.color.chat_text_you_color);
            int msgEditColor = context.getResources().getColor(isMine ? R.color.chat_text_me_edit_color : R.color.chat_text_you_edit_color);

            int msgSize = FontSizeManager.getInstance().getSizeFor(FontSizeManager.ViewSizeType.TYPE_MSG);
            int msgEditSize = FontSizeManager.getInstance().getSizeFor(FontSizeManager.ViewSizeType.TYPE_MSG_EDIT);

            // Two size spans and two colour spans cover [0, split) and [split, end). When there is
            // no marker the second range is empty, so the whole text takes the message style.
            SpannableString content = new SpannableString(textToDisplay);

            content.setSpan(new AbsoluteSizeSpan(msgSize), 0, firstIndexEdit, 0);
            content.setSpan(new AbsoluteSizeSpan(msgEditSize), firstIndexEdit, lastIndexEdit, 0);

            content.setSpan(new ForegroundColorSpan(msgColor), 0, firstIndexEdit, 0);
            content.setSpan(new ForegroundColorSpan(msgEditColor), firstIndexEdit, lastIndexEdit, 0);

            v.setText(content);
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }

        // Taps matter only for text and audio messages, which may open an edit or resend dialog,
        // and for YouTube messages, which open a player. Long press opens the message menu for
        // every type.
        v.setOnTouchListener(new GestureTouchListener(new GestureTouchListener.GestureCallback() {
            @Override
            public void onTap(int clicks) {
                // TYPE_TEXT_EMPTY, image-only and emotion-only messages have no tap action.
                switch (message.getType2()) {
                    case TYPE_TEXT:
                    case TYPE_AUDIO:
                    case TYPE_AUDIO_ONLY:
                        switch (pageType) {
                            case PAGE_CHAT:
                                // Only the user's own messages on a chat page can be edited or
                                // resent. Other people's messages and bot pages ignore taps.
                                if (isMine) {
                                    switch (message.getEndOffset()) {
                                        // State 0 offers the same resend or rollback dialogs as
                                        // the failed-send icon in bindMyMessage.
                                        case 0:

                                            if (!TextUtils.isEmpty(message.getYoutubeSource())) {
                                                CommonDialogs.showEditUnsentMessageDialog(context, new CommonDialogs.DialogCallback() {
                                                    @Override
                                                    public void onResult(Bundle bundle) {
                                                        String to = RoomUtils.stripRoomPrefix(message.getRoomId());

                                                        message.setEndOffset(2);
                                                        DatabaseHelper.getInstance().addMessage(message, dataListener);

                                                        ((ServiceBoundActivity)context).sendFiveRequestB(to, message.getMsgId() + "", message.getUuid(), message.getText(), null);
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                        message.setText(message.getYoutubeSource());
                                                        message.setEndOffset(1);
                                                        DatabaseHelper.getInstance().addMessage(message, dataListener);
                                                    }
                                                });
                                            } else {
                                                CommonDialogs.showUnsentMessageDialog(context, new CommonDialogs.DialogCallback() {
                                                    @Override
                                                    public void onResult(Bundle bundle) {
                                                        BackgroundExecutor2.getInstance().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                DatabaseHelper.getInstance().clearRoomMessagesQuietly(message.getUuid());
                                                            }
                                                        });

                                                        items.remove(position);
                                                        refresh();

                                                        String to = RoomUtils.stripRoomPrefix(message.getRoomId());
                                                        ((ServiceBoundActivity) context).sendFiveRequest(to, message.getText(), message.getAudioLocal(), message.getEmotion(), message.getImage());
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                        BackgroundExecutor2.getInstance().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                DatabaseHelper.getInstance().clearRoomMessagesQuietly(message.getUuid());
                                                            }
                                                        });

                                                        items.remove(position);
                                                        refresh();
                                                    }
                                                });
                                            }
                                            break;
                                        // State 1 opens the edit dialog. clicks is the tap count
                                        // reported by GestureTouchListener, passed on to the
                                        // dialog.
                                        case 1:

                                            ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.MSG_CLICK_OPERATING, AnalyticsEvents.EventAction.MSG_CLICK_OPERATING_EDIT, AnalyticsEvents.EventLabel.PAGE_CHAT, AnalyticsEvents.EventResult.TRIGGER);

                                            // Logs a trigger event when the dialog opens and a
                                            // sent event when it returns a result.
                                            CommonDialogs.showEditTextDialog(context, message, clicks, new CommonDialogs.DialogCallback() {
                                                @Override
                                                public void onResult(Bundle bundle) {
                                                    ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.MSG_CLICK_OPERATING, AnalyticsEvents.EventAction.MSG_CLICK_OPERATING_EDIT, AnalyticsEvents.EventLabel.PAGE_CHAT, AnalyticsEvents.EventResult.SENT);

                                                    // The text before the edit is kept in the
                                                    // YouTube-source field so that a failed edit can be
                                                    // rolled back. The message then moves to state 2 and
                                                    // the edit is sent through sendFiveRequestB, keyed
                                                    // by message id and uuid. Any exception here is
                                                    // swallowed.
                                                    if (bundle != null) {
                                                        try {
                                                            String newText = bundle.getString("text");
                                                            String to = RoomUtils.stripRoomPrefix(message.getRoomId());

                                                            // The old text is saved before setText replaces it.
                                                            // Swapping these two lines would lose the previous
                                                            // text.
                                                            message.setYoutubeSource(message.getText());
                                                            message.setText(newText);
                                                            message.setEndOffset(2);
                                                            DatabaseHelper.getInstance().addMessage(message, dataListener);

                                                            ((ServiceBoundActivity)context).sendFiveRequestB(to, message.getMsgId() + "", message.getUuid(), newText, null);
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                            break;
                                        // In states 2 and 3, a message that is already edited only
                                        // shows a "sending" toast, so only one edit at a time can
                                        // be pending.
                                        case 2:
                                        case 3:
                                            // isEdited() is read from the object captured at bind
                                            // time, not from the database.
                                            if (message.isEdited()) {
                                                showToast(R.string.main_edit_toast_sending);
                                            } else {

                                                ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.MSG_CLICK_OPERATING, AnalyticsEvents.EventAction.MSG_CLICK_OPERATING_EDIT, AnalyticsEvents.EventLabel.PAGE_CHAT, AnalyticsEvents.EventResult.TRIGGER);

                                                CommonDialogs.showEditTextDialog(context, message, clicks, new CommonDialogs.DialogCallback() {
                                                    @Override
                                                    public void onResult(Bundle bundle) {
                                                        ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.MSG_CLICK_OPERATING, AnalyticsEvents.EventAction.MSG_CLICK_OPERATING_EDIT, AnalyticsEvents.EventLabel.PAGE_CHAT, AnalyticsEvents.EventResult.SENT);

                                                        // After the dialog closes, the message is read again
                                                        // by uuid because its state may have changed while
                                                        // the dialog was open. A message with no uuid, or a
                                                        // cancelled dialog, does nothing.
                                                        if (bundle != null && !TextUtils.isEmpty(message.getUuid())) {
                                                            final String newText = bundle.getString("text");
                                                            // The branch below depends on this re-read state,
                                                            // not on the state the row showed when it was
                                                            // tapped.
                                                            Message2 newMessage = DatabaseHelper.getInstance().getMessage(message.getUuid());
                                                            if (newMessage != null) {
                                                                switch (newMessage.getEndOffset()) {
                                                                    // The send finished while the dialog was open, so
                                                                    // the edit is applied and sent the same way as the
                                                                    // state 1 path.
                                                                    case 1:

                                                                        newMessage.setYoutubeSource(newMessage.getText());
                                                                        newMessage.setText(newText);
                                                                        newMessage.setEndOffset(2);
                                                                        DatabaseHelper.getInstance().addMessage(newMessage, dataListener);

                                                                        String to = RoomUtils.stripRoomPrefix(newMessage.getRoomId());
                                                                        ((ServiceBoundActivity)context).sendFiveRequestB(to, newMessage.getMsgId() + "", newMessage.getUuid(), newText, null);

                                                                        break;
                                                                    // State 2 stores the new text and keeps the previous
                                                                    // one in the YouTube-source field, but neither
                                                                    // changes the state nor sends a request.
                                                                    case 2:

                                                                        newMessage.setYoutubeSource(newMessage.getText());
                                                                        newMessage.setText(newText);

                                                                        DatabaseHelper.getInstance().addMessage(newMessage, dataListener);
                                                                        break;
                                                                    // While the first send is still in progress (state
                                                                    // 3), the edit is held back. A runnable on the
                                                                    // background handler re-reads the stored message
                                                                    // every 100 ms until it reaches state 1, then
                                                                    // applies and sends the edit. It re-posts itself
                                                                    // until then, and stops once the stored message is
                                                                    // gone or has failed (state 0).
                                                                    case 3:
                                                                        // wait until the message is sent before sending the edit
                                                                        BackgroundHandlerThread.getHandler().post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // The message is re-read on every run. The previous
                                                                                // text is taken from the message captured at bind
                                                                                // time, and the new text is the one typed in the
                                                                                // dialog.
                                                                                Message2 runMsg = DatabaseHelper.getInstance().getMessage(message.getUuid());
                                                                                if (runMsg != null && runMsg.getEndOffset() == 1) {
                                                                                    runMsg.setYoutubeSource(message.getText());
                                                                                    runMsg.setText(newText);
                                                                                    runMsg.setEndOffset(2);
                                                                                    DatabaseHelper.getInstance().addMessage(runMsg, dataListener);

                                                                                    String to = RoomUtils.stripRoomPrefix(runMsg.getRoomId());
                                                                                    ((ServiceBoundActivity)context).sendFiveRequestB(to, runMsg.getMsgId() + "", runMsg.getUuid(), newText, null);

                                                                                    // Also drops any other queued run of this same
                                                                                    // runnable, so the edit is sent once.
                                                                                    BackgroundHandlerThread.getHandler().removeCallbacks(this);
                                                                                } else if (runMsg != null && runMsg.getEndOffset() != 0) {
                                                                                    BackgroundHandlerThread.getHandler().postDelayed(this, 100L);
                                                                                }
                                                                            }
                                                                        });
                                                                        break;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }
                                                });
                                            }
                                            break;
                                    }
                                }
                                break;
                            case PAGE_BOT:
                                break;
                        }
                        break;
                    // Only the chat and bot pages start playback. Any exception while starting the
                    // player is swallowed, so the tap then does nothing.
                    case TYPE_YOUTUBE_VIDEO:
                        try {
                            ArrayList<YouTubeVideo> videos = message.getYoutubeVideos();
                            switch (pageType) {
                                case PAGE_CHAT:
                                    FloatingPlayer.startPlayerWithType(context, YouTubeHelper.VideoType.TYPE_ON_DEMAND, videos);
                                    break;
                                case PAGE_BOT:
                                     // On a bot page, a message that showed the demo-video tip
                                     // plays the demo videos from YouTubeVideoRepository.
                                     // Otherwise plain-text messages start the DJ recommend player
                                     // type and other messages start the default player with the
                                     // message's videos.
                                     if(DjMessage.TIPS_DEMO_VIDEO.isShownFor(message.getUuid())) {
                                         YouTubeVideoRepository.getInstance().playDemoVideos();
                                     } else {
                                         if (message.isPlainText()) {
                                             FloatingPlayer.startPlayerWithType(context, YouTubeHelper.VideoType.TYPE_DJ_RECOMMEND, videos);
                                         } else {
                                             FloatingPlayer.startPlayer(context, videos);
                                         }
                                     }
                                    break;
                            }
                        } catch (Exception ex) {
                        }
                        break;
                }
            }

            // Long press works for every message type, including types whose tap does nothing.
            @Override
            public void onLongPress() {
                onItemLongPress(position);
            }
        }));
    }

    /**
     * Shows a message image as a 150 dp square, centre-cropped, with 4 dp rounded corners, and a
     * spinner until Glide finishes. Tapping opens a gallery of every image in the list, starting
     * at this one. Long press opens the message menu. With no image URL, the area, spinner and
     * image view are all hidden.
     */
    private void bindImage(View imageArea, final ProgressBar imageProgress, ImageView image,
                           final Message2 message, final int position) {
        final String imageUrl = message.getImage();
        if (!TextUtils.isEmpty(imageUrl)) {
            imageArea.setVisibility(View.VISIBLE);
            imageProgress.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);

            // The bitmap transforms run in order: centre crop to the overridden size first, then
            // round the corners of the result.
            Glide.with(context)
                    .load(imageUrl)
                    .override(OneTalkApplication.dpToPx(150), OneTalkApplication.dpToPx(150))
                    .bitmapTransform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(context),
                            new RoundedCornersTransformation(context, OneTalkApplication.dpToPx(4), 0, RoundedCornersTransformation.CornerType.ALL))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            imageProgress.setVisibility(View.GONE);
                            // Both listener methods only hide the spinner and return false, so
                            // Glide still sets the loaded image or its error drawable.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            imageProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(image);

            // Only chat pages log the image click. Bot pages open the gallery without an event.
            image.setOnTouchListener(new GestureTouchListener(new GestureTouchListener.GestureCallback() {
                @Override
                public void onTap(int clicks) {
                    switch (pageType) {
                        case PAGE_CHAT:

                            reportClickOperation(AnalyticsEvents.EventAction.MSG_CLICK_OPERATING_IMG, getSenderType(message), getMessageLabel(message));
                            break;
                    }

                    // The URLs are collected in reverse list order. Example: items [image A, text,
                    // image B] give [B, A], and the gallery opens at whichever URL was tapped.
                    final ArrayList<String> allImageUrls = new ArrayList<>();
                    List<Object> revItems = Lists.reverse(items);
                    for (Object obj : revItems) {
                        if (obj instanceof Message2 && !TextUtils.isEmpty(((Message2) obj).getImage())) {
                            allImageUrls.add(((Message2) obj).getImage());
                        }
                    }
                    CommonDialogs.showOriginalImagesDialog(context, allImageUrls, imageUrl, null);
                }

                @Override
                public void onLongPress() {
                    onItemLongPress(position);
                }
            }));
        } else {
            imageArea.setVisibility(View.GONE);
            imageProgress.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a link icon for text and audio messages whose text contains at least one link. Tapping
     * plays a press animation and then opens the first link with ACTION_VIEW.
     */
    private void bindLinkIcon(final FontIcon v, int position) {
        final Message2 message = (Message2) items.get(position);
        switch (message.getType2()) {
            case TYPE_TEXT:
            case TYPE_AUDIO:
                // The links are extracted from the message text at bind time, and the click
                // listener keeps that list.
                final List<String> links = LinkExtractor.extractLinks(message.getText());
                if (links != null && !links.isEmpty()) {
                    v.setVisibility(View.VISIBLE);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            switch (pageType) {
                                case PAGE_CHAT:

                                    reportClickOperation(AnalyticsEvents.EventAction.MSG_CLICK_OPERATING_LINK, getSenderType(message), getMessageLabel(message));
                                    break;
                            }

                            AnimationHelper.getInstance().playPressAnimation(view, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent browserIntent = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(links.get(0))
                                        );
                                        context.startActivity(browserIntent);

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                    // This break sits inside the if. A text or audio message with no links falls
                    // through to default, which hides the icon.
                    break;
                }
            // Every other message type hides the icon, but keeps any click listener left from an
            // earlier bind of the recycled view.
            default:
                v.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sets the play icon's glyph and its play state, then installs a click handler that plays
     * audio, reads text aloud from a URL, or starts video. Emotion-only, image-only and empty-text
     * messages hide the icon and spinner. Types in neither group leave them as they were, though
     * the click listener is still replaced.
     */
    private void bindPlayButton(final int viewType, final Message2 message, final FontIcon v, final ProgressBar p) {
        switch (message.getType2()) {
            case TYPE_TEXT:
            case TYPE_YOUTUBE_VIDEO:
            case TYPE_AUDIO:
            case TYPE_AUDIO_ONLY:

                switch(message.getType2()) {
                    case TYPE_YOUTUBE_VIDEO:
                        v.setIcon(R.string.ic_play_circle_outline_black);
                        break;
                    case TYPE_TEXT:
                    case TYPE_AUDIO:
                    case TYPE_AUDIO_ONLY:
                        // The view type is used only to pick a speaker glyph facing right for own
                        // messages or left for others.
                        switch (ViewType.values()[viewType]) {
                            case TextMine:
                                v.setIcon(R.string.ic_volume_up_right);
                                break;
                            case TextYours:
                                v.setIcon(R.string.ic_volume_up_left);
                                break;
                        }
                        break;
                }

                // The play state is applied after the glyph, so it decides whether the icon or the
                // spinner is visible.
                setPlayState(message, v, p);
                break;
            // These types have nothing to play.
            case TYPE_EMOTION_ONLY:
            case TYPE_IMAGE_ONLY:
            case TYPE_TEXT_EMPTY:
                v.setVisibility(View.GONE);
                p.setVisibility(View.GONE);
                break;
        }

        // The listener is set for every type. For types without a case in the inner switch, a
        // click only runs the press animation.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnimationHelper.getInstance().playPressAnimation(view, new Runnable() {
                    @Override
                    public void run() {

                        final String label = getMessageLabel(message);
                        final AnalyticsEvents.EventResult senderType = getSenderType(message);
                        // The analytics label and sender type are worked out when the animation
                        // ends, not at bind time.
                        switch (message.getType2()) {
                            case TYPE_AUDIO:
                            case TYPE_AUDIO_ONLY:

                                reportClickOperation(AnalyticsEvents.EventAction.MSG_CLICK_OPERATING_PLAY, senderType, label);

                                AutoPlayManager.getInstance().play(message);
                                break;
                            // Text messages go to playFromUrl, and audio messages to play.
                            case TYPE_TEXT:
                                reportClickOperation(AnalyticsEvents.EventAction.MSG_CLICK_OPERATING_PLAY, senderType, label);

                                AutoPlayManager.getInstance().playFromUrl(message);
                                break;
                            case TYPE_YOUTUBE_VIDEO:

                                reportClickOperation(AnalyticsEvents.EventAction.MSG_CLICK_OPERATING_PLAY_VIDEO, senderType, label);

                                try {
                                    ArrayList<YouTubeVideo> videos = message.getYoutubeVideos();
                                    switch (pageType) {
                                        case PAGE_CHAT:
                                            FloatingPlayer.startPlayerWithType(context, YouTubeHelper.VideoType.TYPE_ON_DEMAND, videos);
                                            break;
                                        case PAGE_BOT:
                                            if(DjMessage.TIPS_DEMO_VIDEO.isShownFor(message.getUuid())) {
                                                 YouTubeVideoRepository.getInstance().playDemoVideos();
                                            } else{
                                                if(message.isPlainText()) {
                                                    FloatingPlayer.startPlayerWithType(context, YouTubeHelper.VideoType.TYPE_DJ_RECOMMEND, videos);
                                                } else {
                                                    FloatingPlayer.startPlayer(context, videos);
                                                }

                                            }
                                            break;
                                    }
                                } catch (Exception ex) {
                                }
                                break;
                        }

                    }
                });
            }
        });
    }

    /**
     * Maps message status to the play widgets. 0 shows the idle icon and stops any animation. 1
     * shows the icon with a fade loop. 2 shows the spinner instead. Other values leave both views
     * as they were.
     */
    private void setPlayState(Message2 message, FontIcon v, ProgressBar p) {
        switch (message.getStatus()) {
            case 0:
                v.setVisibility(View.VISIBLE);
                p.setVisibility(View.GONE);
                v.clearAnimation();
                break;
            case 1:
                v.setVisibility(View.VISIBLE);
                p.setVisibility(View.GONE);
                AnimationHelper.getInstance().startFadeLoop(v);
                break;
            case 2:
                v.setVisibility(View.GONE);
                p.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Decides the date and time header for a row. On chat pages index 0 always gets the full date.
     * On bot pages index 1 is the first dated row and index 0 is never compared. Every later row
     * is compared with the entry just before it by bindDateHeader.
     */
    private void bindTimeHeader(DateTimeHolder h, long time, int position) {

        switch(pageType) {
            case PAGE_CHAT:

                if (position == 0) {
                    bindFullDate(h, time);
                } else if (position > 0) {
                    bindDateHeader(h, position);
                }

                break;
            case PAGE_BOT:
                // Index 0 on a bot page gets no date or time, so its previous header views are
                // left untouched.
                if (position == 1) {
                    bindFullDate(h, time);
                } else if (position > 1) {
                    bindDateHeader(h, position);
                }
                break;
        }

    }

    /**
     * Shows the full date for a row. It calls the same formatter as bindTime, but with the first
     * flag set to true.
     */
    private void bindFullDate(DateTimeHolder h, long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        final String date = DateFormatter.formatCalendar(cal, true, true);
        h.dateText.setText(date);
        h.dateText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the time part, with the first formatter flag set to false.
     */
    private void bindTime(DateTimeHolder h, long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        final String date = DateFormatter.formatCalendar(cal, false, true);
        h.timeText.setText(date);
        h.timeText.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the date when this row and the one before fall on the same day. In that case the time
     * is shown only if more than ten minutes (600000 ms) passed since the previous row. A day
     * change shows the full date and hides the time. Returns whether the date was shown.
     */
    private boolean bindDateHeader(DateTimeHolder h, int position) {

        boolean showDate;

        Calendar cal = Calendar.getInstance();
        Calendar calPrev = Calendar.getInstance();

        cal.setTimeInMillis(getTimeAt(position));
        calPrev.setTimeInMillis(getTimeAt(position - 1));

        if (DateFormatter.isSameDay(cal, calPrev)) {
            h.dateText.setVisibility(View.GONE);

            // show the time when more than ten minutes passed since the previous item
            long diff = cal.getTimeInMillis() - calPrev.getTimeInMillis();
            // Example: previous 10:00:00, current 10:10:01 gives a difference of 601000 ms, so the
            // time is shown. A current time of exactly 10:10:00 gives 600000 ms, which is not
            // greater, so it is hidden.
            if (diff > 600000L) {
                bindTime(h, getTimeAt(position));
            } else {
                h.timeText.setVisibility(View.GONE);
            }
            showDate = false;
        } else {
            bindFullDate(h, getTimeAt(position));
            h.timeText.setVisibility(View.GONE);
            showDate = true;
        }
        return showDate;
    }

    /**
     * Reads the timestamp used for header comparison: creation time for RoomHistory, and ctime for
     * everything else, which is cast to Message2. The index given must therefore hold one of those
     * two kinds.
     */
    private long getTimeAt(int position) {
        Object obj = items.get(position);
        return (obj instanceof RoomHistory) ? ((RoomHistory) obj).getCreatedTime()
                : ((Message2) obj).getCtime();
    }

    /**
     * Vibrates for 100 ms, works out from the message type which menu actions apply, and opens the
     * operations dialog. The chosen action is read from the result bundle and sent to the matching
     * handler. Any exception while handling it is printed and otherwise ignored.
     */
    private void onItemLongPress(final int position) {
        // canCopy starts true and is turned off for every type except text and audio. canForward
        // starts false and is turned on only for text, audio and image-only.
        boolean canCopy = true;
        boolean canForward = false;
        final Message2 message = (Message2) items.get(position);
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100L);

        boolean isFavorite;
        boolean canFavorite;
        boolean canShareSong;
        // Videos offer song sharing and, when the message has videos, favourites. Text and audio
        // offer copy and forward. Image-only offers forward. All other types offer only what the
        // dialog always shows.
        switch (message.getType2()) {
            case TYPE_YOUTUBE_VIDEO:
                ArrayList<YouTubeVideo> videos = message.getYoutubeVideos();
                canFavorite = videos != null && !videos.isEmpty();
                // The && stops before get(0) when the list is null or empty. Only the first video
                // is checked against the "default_video_list" favourites.
                isFavorite = canFavorite && DatabaseHelper.getInstance().isFavorite("default_video_list", videos.get(0).getId());
                canShareSong = true;
                canCopy = false;
                break;
            case TYPE_TEXT:
            case TYPE_AUDIO:
                isFavorite = false;
                canFavorite = false;
                canShareSong = false;
                canForward = true;
                break;
            case TYPE_IMAGE_ONLY:
                isFavorite = false;
                canFavorite = false;
                canShareSong = false;
                canCopy = false;
                canForward = true;
                break;
            default:
                isFavorite = false;
                canFavorite = false;
                canShareSong = false;
                canCopy = false;
                break;
        }

        // The same five flags decide which entries the dialog lists.
        CommonDialogs.showMessageOperationsDialog(context, canCopy, canForward, canShareSong, canFavorite, isFavorite, new CommonDialogs.DialogCallback() {
            @Override
            public void onResult(Bundle bundle) {
                try {
                    // The action arrives as a Serializable under "key_action_msg_operations". A
                    // null bundle throws and is caught below.
                    CommonDialogs.MessageAction operation = (CommonDialogs.MessageAction) bundle.getSerializable("key_action_msg_operations");
                    if (operation != null) {
                        switch (operation) {
                            case ACTION_MSG_COPY:
                                copyMessage(message);
                                break;
                            case ACTION_MSG_FORWARD:
                                forwardMessage(message);
                                break;
                            case ACTION_MSG_SHARE_SONG:
                                shareSong(message);
                                break;
                            case ACTION_MSG_FAVORITE:
                                toggleFavorite(message);
                                break;
                            case ACTION_MSG_DELETE:
                                // Delete is given the position captured at long-press time, which
                                // deleteMessage removes from the list.
                                deleteMessage(message, position);
                                break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    // actions
    private void copyMessage(final Message2 message) {

        // Copies getText() to the clipboard whatever the message type. The menu offers copy only
        // for text and audio.
        reportMenuOperation(AnalyticsEvents.EventAction.MSG_MENU_OPERATING_COPY, AnalyticsEvents.EventResult.DONE, getMessageLabel(message));

        String text = message.getText();
        ClipboardUtil.copyToClipboard(context, text);
        showToast(R.string.main_operate_copy_toast);
    }

    /**
     * Loads all chats on a background thread, then opens the share chooser on the UI thread.
     * Picking a chat sends the message's text and image to it as a new message, opens that chat
     * and shows a toast. Picking an app either falls back to the system share sheet or sends
     * directly to that app.
     */
    private void forwardMessage(final Message2 message) {

        reportMenuOperation(AnalyticsEvents.EventAction.MSG_MENU_OPERATING_FORWARD, AnalyticsEvents.EventResult.TRIGGER, getMessageLabel(message));

        // getAllChats runs off the UI thread. The dialog must be shown on it, hence the
        // runOnMainThread inside.
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List list = DatabaseHelper.getInstance().getAllChats();
                final MainActivity activity = (MainActivity) context;

                // The dialog reaches the UI thread through runOnMainThread, so if the context is
                // not a BaseActivity2 the dialog never opens.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonDialogs.showShareChooserDialog(context, context.getString(R.string.in_app_share_dialog_title), true, list, new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle bundle) {
                                if (bundle != null) {

                                    reportMenuOperation(AnalyticsEvents.EventAction.MSG_MENU_OPERATING_FORWARD, AnalyticsEvents.EventResult.SENT, getMessageLabel(message));

                                    // The result bundle holds either "focus_id" for a chat or
                                    // "share_to_app" for an app intent. An empty focus id does
                                    // nothing.
                                    if (bundle.containsKey("focus_id")) {
                                        String focusId = bundle.getString("focus_id");
                                        if (!TextUtils.isEmpty(focusId)) {
                                            activity.sendFiveRequest(focusId, message.getText(), null, null, message.getImage());
                                            activity.openChatPage(focusId);
                                            activity.showToast(context.getString(R.string.main_operate_forward_toast));
                                        }
                                    } else if (bundle.containsKey("share_to_app")) {
                                        // The app is recognised by the intent's package. An
                                        // unknown package gives a null platform, and nothing is
                                        // shared.
                                        Intent intent = bundle.getParcelable("share_to_app");
                                        ShareTargets.SharePlatform platform = ShareTargets.SharePlatform.fromPackage(intent.getPackage());
                                        if (platform != null) {

                                            switch (platform) {
                                                case SYSTEM_CHOOSER:
                                                    shareMessage(message);
                                                    break;
                                                default:
                                                    sendToApp(intent, message);
                                                    break;
                                            }
                                        }

                                    }
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Same chooser as forwardMessage, but for a song. Sending to a chat passes an encoded list
     * holding only the first video, not the text or image.
     */
    private void shareSong(final Message2 message) {

        reportMenuOperation(AnalyticsEvents.EventAction.MSG_MENU_OPERATING_ON_DEMAND, AnalyticsEvents.EventResult.TRIGGER, getMessageLabel(message));

        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List list = DatabaseHelper.getInstance().getAllChats();
                final MainActivity activity = (MainActivity) context;

                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonDialogs.showShareChooserDialog(context, context.getString(R.string.in_app_share_dialog_title), true, list, new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle bundle) {
                                if (bundle != null) {

                                    reportMenuOperation(AnalyticsEvents.EventAction.MSG_MENU_OPERATING_ON_DEMAND, AnalyticsEvents.EventResult.SENT, getMessageLabel(message));

                                    if (bundle.containsKey("focus_id")) {
                                        String focusId = bundle.getString("focus_id");
                                        if (!TextUtils.isEmpty(focusId)) {
                                            // A message with no videos sends nothing, even after
                                            // the chat was picked.
                                            ArrayList<YouTubeVideo> videos = message.getYoutubeVideos();
                                            if (videos != null && !videos.isEmpty()) {
                                                ArrayList<YouTubeVideo> partial = new ArrayList<>();
                                                partial.add(videos.get(0));

                                                // The null arguments are cast to String to choose
                                                // the sendFiveRequest overload.
                                                activity.sendFiveRequest(focusId, YouTubeHelper.encodeVideoList(partial), (String) null, (String) null, (String) null);
                                                activity.openChatPage(focusId);
                                                activity.showToast(context.getString(R.string.main_operate_reqeustsong_toast));
                                            }
                                        }
                                    } else if (bundle.containsKey("share_to_app")) {
                                        Intent intent = bundle.getParcelable("share_to_app");
                                        ShareTargets.SharePlatform platform = ShareTargets.SharePlatform.fromPackage(intent.getPackage());
                                        if (platform != null) {

                                            switch (platform) {
                                                case SYSTEM_CHOOSER:
                                                    shareMessage(message);
                                                    break;
                                                default:
                                                    sendToApp(intent, message);
                                                    break;
                                            }
                                        }

                                    }

                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Builds an ACTION_SEND intent and shows it through the system chooser. Videos share the first
     * video's web URL as text. Images share a local file, downloading it first if needed. Text and
     * audio share their text. Any other type does nothing. If the chooser cannot start, a toast is
     * shown.
     */
    private void shareMessage(final Message2 message) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // The intent is created before the switch, because the image download callback fills it in
        // later.
        switch (message.getType2()) {
            case TYPE_YOUTUBE_VIDEO:
                ArrayList<YouTubeVideo> list = message.getYoutubeVideos();
                if (list != null && !list.isEmpty()) {
                    String shareVideoId = list.get(0).getId();
                    String shareVideoUrl = YouTubeHelper.getWebVideoUrl(shareVideoId);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareVideoUrl);

                    boolean success = IntentHelper.startIntentSafely(Intent.createChooser(intent, context.getString(R.string.in_app_share_dialog_title)));
                    if (!success) {
                        showToast(R.string.main_playVoice_failToast);
                    }
                }
                break;
            case TYPE_IMAGE_ONLY:
                String shareImageUrl = message.getImage();
                if (!TextUtils.isEmpty(shareImageUrl)) {
                    // A local file is shared directly through a content URI. Otherwise the image
                    // is downloaded through a loading dialog to a new file path in the message's
                    // room.
                    if (FileUtils.isFilePresent(shareImageUrl)) {
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForPath(shareImageUrl));

                        boolean success = IntentHelper.startIntentSafely(Intent.createChooser(intent, context.getString(R.string.in_app_share_dialog_title)));
                        if (!success) {
                            showToast(R.string.main_playVoice_failToast);
                        }
                    } else {
                        // URLs containing ".gif?" are saved to a GIF path so the animation
                        // survives. All others are saved as JPEG.
                        String filename = (shareImageUrl.contains(".gif?")) ? FileUtils.createGifPath(message.getRoomId()) : FileUtils.createJpgPath(message.getRoomId());
                        CommonDialogs.showShareLoadingDialog(context, shareImageUrl, filename, new CommonDialogs.DialogCallback() {

                            // Belongs to this one callback object, so a download that ends after
                            // the user cancelled is ignored, not shared.
                            private boolean cancelled = false;

                            @Override
                            public void onResult(Bundle bundle) {
                                // A null result bundle means the download failed, and only the
                                // failure toast is shown.
                                if (!cancelled) {
                                    if (bundle != null) {
                                        Uri imageUri = bundle.getParcelable("image_uri");

                                        intent.setType("image/*");
                                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        boolean success = IntentHelper.startIntentSafely(Intent.createChooser(intent, context.getString(R.string.in_app_share_dialog_title)));
                                        if (!success) {
                                            showToast(R.string.main_playVoice_failToast);
                                        }
                                    } else {
                                        showToast(R.string.main_playVoice_failToast);
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                                showToast(R.string.longpress_forward_cancel_toast);
                                cancelled = true;
                            }
                        });
                    }
                }
                break;
            case TYPE_TEXT:
            case TYPE_AUDIO:
                String text = message.getText();
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                boolean success = IntentHelper.startIntentSafely(Intent.createChooser(intent, context.getString(R.string.in_app_share_dialog_title)));
                if (!success) {
                    showToast(R.string.main_playVoice_failToast);
                }
                break;
        }
    }

    /**
     * Same content rules as shareMessage, but starts the intent handed back by the chooser dialog
     * directly instead of wrapping it in a system chooser. Its target is already set by that
     * dialog.
     */
    private void sendToApp(final Intent intent, Message2 message) {
        switch (message.getType2()) {
            case TYPE_YOUTUBE_VIDEO:
                ArrayList<YouTubeVideo> list = message.getYoutubeVideos(); // only the first video is shared
                if (list != null && !list.isEmpty()) {
                    String shareVideoId = list.get(0).getId();
                    String shareVideoUrl = YouTubeHelper.getWebVideoUrl(shareVideoId);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareVideoUrl);

                    // A false result from startIntentSafely shows the failure toast, and nothing
                    // else is retried.
                    boolean success = IntentHelper.startIntentSafely(intent);
                    if (!success) {
                        showToast(R.string.main_playVoice_failToast);
                    }
                }
                break;
            case TYPE_IMAGE_ONLY:
                String shareImageUrl = message.getImage();
                if (!TextUtils.isEmpty(shareImageUrl)) {

                    if (FileUtils.isFilePresent(shareImageUrl)) {
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForPath(shareImageUrl));

                        boolean success = IntentHelper.startIntentSafely(intent);
                        if (!success) {
                            showToast(R.string.main_playVoice_failToast);
                        }
                    } else {
                        String filename = (shareImageUrl.contains(".gif?")) ? FileUtils.createGifPath(message.getRoomId()) : FileUtils.createJpgPath(message.getRoomId());
                        CommonDialogs.showShareLoadingDialog(context, shareImageUrl, filename, new CommonDialogs.DialogCallback() {

                            private boolean cancelled = false;

                            @Override
                            public void onResult(Bundle bundle) {
                                if (!cancelled) {
                                    if (bundle != null) {
                                        Uri imageUri = bundle.getParcelable("image_uri");

                                        intent.setType("image/*");
                                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        boolean success = IntentHelper.startIntentSafely(intent);
                                        if (!success) {
                                            showToast(R.string.main_playVoice_failToast);
                                        }
                                    } else {
                                        showToast(R.string.main_playVoice_failToast);
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                                showToast(R.string.longpress_forward_cancel_toast);
                                cancelled = true;
                            }
                        });
                    }
                }
                break;
            case TYPE_TEXT:
            case TYPE_AUDIO:
                String text = message.getText();
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                boolean success = IntentHelper.startIntentSafely(intent);
                if (!success) {
                    showToast(R.string.main_playVoice_failToast);
                }
                break;
        }
    }

    /**
     * Runs on a background thread and toggles the first video of the message in the
     * "default_video_list" playlist. If the playlist does not exist yet, it is created as a video
     * list, saved, and the video is added. Each branch logs its add or remove event before
     * changing the list. onDone posts a toast through runOnMainThread.
     */
    private void toggleFavorite(final Message2 message) {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<YouTubeVideo> videos = message.getYoutubeVideos();
                if (videos != null && !videos.isEmpty()) {

                    String label = getMessageLabel(message);

                    YouTubeVideo video = videos.get(0); // only the first video is used
                    // The playlist is read from the database on this background thread.
                    Playlist favoriteList = DatabaseHelper.getInstance().getFavoriteList("default_video_list");
                    if (favoriteList != null) {
                        if (!favoriteList.containsId(video.getId())) {

                            reportMenuOperation(AnalyticsEvents.EventAction.MSG_MENU_OPERATING_ADD_FAVORITE, AnalyticsEvents.EventResult.DONE, label);

                            favoriteList.favoriteItem(video, null, new Playlist.OnFinished() {
                                @Override
                                public void onDone() {
                                    showToast(R.string.main_playVoice_failToast);
                                }
                            });
                        } else {

                            reportMenuOperation(AnalyticsEvents.EventAction.MSG_MENU_OPERATING_REMOVE_FAVORITE, AnalyticsEvents.EventResult.DONE, label);

                            favoriteList.removeItem(video, null, new Playlist.OnFinished() {
                                @Override
                                public void onDone() {
                                    showToast(R.string.main_playVoice_failToast);
                                }
                            });
                        }
                    } else {
                        // The new list is saved before favoriteItem is called, so that the item
                        // has a stored list to join.
                        favoriteList = new Playlist();
                        favoriteList.setListId("default_video_list");
                        favoriteList.setType(Playlist.PlaylistType.TYPE_VIDEO);
                        DatabaseHelper.getInstance().saveFavoriteList(favoriteList);

                        reportMenuOperation(AnalyticsEvents.EventAction.MSG_MENU_OPERATING_ADD_FAVORITE, AnalyticsEvents.EventResult.DONE, label);

                        favoriteList.favoriteItem(video, null, new Playlist.OnFinished() {
                            @Override
                            public void onDone() {
                                showToast(R.string.main_playVoice_failToast);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Deletes the stored message by uuid on a background thread, but removes the row from the list
     * and repaints straight away. The UI therefore updates before the database delete finishes.
     */
    private void deleteMessage(final Message2 message, final int position) {

        reportMenuOperation(AnalyticsEvents.EventAction.MSG_MENU_OPERATING_DELETE, AnalyticsEvents.EventResult.DONE, getMessageLabel(message));

        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance().clearRoomMessagesQuietly(message.getUuid());
            }
        });

        // Removes by index, so the position must still point at this message in the list.
        items.remove(position);
        refresh();

        Toast.makeText(context, context.getString(R.string.common_deleted_toast), Toast.LENGTH_SHORT).show();
    }


    /**
     * A null list counts as empty instead of throwing.
     */
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Kinds are checked in order: BotType, then BotPrompt, then RoomHistory. Anything else is cast
     * to Message2 and split by comparing its sender with the stored user id with equals, so a
     * Message2 needs a non-null sender. Example: a Message2 sent by the logged-in user gives
     * TextMine.ordinal().
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof BotType ?
                ViewType.Header.ordinal() :
                items.get(position) instanceof BotPrompt ?
                        ViewType.Footer.ordinal() :
                        items.get(position) instanceof RoomHistory ?
                                ViewType.TextStatus.ordinal() :
                                ((Message2) items.get(position)).getSender().equals(UserProfileStore.getUserId()) ?
                                        ViewType.TextMine.ordinal() :
                                        ViewType.TextYours.ordinal();
    }

    /**
     * Posts notifyDataSetChanged to the UI thread, so background callbacks can call this safely.
     * Every visible row rebinds, and each bind recomputes its state from the list and the message
     * objects.
     */
    public void refresh() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Looks up the string at call time and shows it through BaseActivity2 on the UI thread.
     */
    private void showToast(final int id) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ((BaseActivity2) context).showToast(context.getString(id));
            }
        });
    }

    /**
     * Any exception, including a failed cast when the context is not a BaseActivity2, is caught.
     * The runnable then simply never runs.
     */
    private void runOnMainThread(Runnable r) {
        try {
            ((BaseActivity2) context).runOnUiThread(r);
        } catch (Exception ex) {
        }
    }

    // ViewHolders
    private abstract static class ChatTextHolder extends DateTimeHolder {
        /**
         * These ad views exist in both bubble layouts. bindAd hides messageArea and fills these
         * views from the message's extra fields.
         */
        View messageArea;
        View adTypeItsaArea;
        View adRatingArea;

        TextView adTitleText;
        TextView adSubtitleText;
        ImageView adImage;
        TextView adActionButton;

        ChatTextHolder(View view) {
            super(view);
            messageArea = view.findViewById(R.id.chat_text_msg_area);
            adTypeItsaArea = view.findViewById(R.id.chat_text_ad_type_itsa);
            adRatingArea = view.findViewById(R.id.chat_text_ad_rating_area);

            adTitleText = (TextView) view.findViewById(R.id.chat_text_ad_title);
            adSubtitleText = (TextView) view.findViewById(R.id.chat_text_ad_subtitle);
            adImage = (ImageView) view.findViewById(R.id.chat_text_ad_image);
            adActionButton = (TextView) view.findViewById(R.id.chat_text_ad_btn_action_1);
        }
    }

    /**
     * Holds the own-message bubble views, including the send-state progress bar and failed icon
     * that the other bubble lacks.
     */
    private static class MyMessageHolder extends ChatTextHolder {
        TextView messageText;
        ImageView emotionImage;
        View imageArea;
        ProgressBar imageProgress;
        ImageView image;
        TextView imageUploadingText;
        FontIcon linkIcon;
        FontIcon playIcon;
        ProgressBar playProgress;
        ProgressBar sendingProgress;
        FontIcon sendingFailedIcon;

        MyMessageHolder(View view) {
            super(view);
            messageText = (TextView) view.findViewById(R.id.chat_text_me);
            emotionImage = (ImageView) view.findViewById(R.id.chat_text_emotion);
            imageArea = view.findViewById(R.id.chat_text_image_area);
            imageProgress = (ProgressBar) view.findViewById(R.id.chat_text_image_progress);
            image = (ImageView) view.findViewById(R.id.chat_text_image);
            imageUploadingText = (TextView) view.findViewById(R.id.chat_text_image_uploading);
            linkIcon = (FontIcon) view.findViewById(R.id.chat_text_link);
            playIcon = (FontIcon) view.findViewById(R.id.chat_text_play);
            playProgress = (ProgressBar) view.findViewById(R.id.chat_text_play_progress_bar);
            sendingProgress = (ProgressBar) view.findViewById(R.id.sending_progress);
            sendingFailedIcon = (FontIcon) view.findViewById(R.id.sending_status_failed);
        }
    }

    /**
     * Holds the bubble for other people's messages, which adds the sender avatar and name used in
     * group rooms and the loading indicator shown in end-offset state 4.
     */
    private static class YourMessageHolder extends ChatTextHolder {
        RoundedImageView avatarImage;
        TextView nameText;
        TextView messageText;
        ImageView emotionImage;
        View imageArea;
        ProgressBar imageProgress;
        ImageView image;
        FontIcon linkIcon;
        FontIcon playIcon;
        ProgressBar playProgress;
        /**
         * Shown in place of the whole bubble while the message is in state 4.
         */
        LoadingIndicatorView loadingIndicator;

        YourMessageHolder(View view) {
            super(view);
            avatarImage = (RoundedImageView) view.findViewById(R.id.chat_text_you_avatar);
            nameText = (TextView) view.findViewById(R.id.chat_text_you_name);
            messageText = (TextView) view.findViewById(R.id.chat_text_you);
            emotionImage = (ImageView) view.findViewById(R.id.chat_text_emotion);
            imageArea = view.findViewById(R.id.chat_text_image_area);
            imageProgress = (ProgressBar) view.findViewById(R.id.chat_text_image_progress);
            image = (ImageView) view.findViewById(R.id.chat_text_image);
            linkIcon = (FontIcon) view.findViewById(R.id.chat_text_link);
            playIcon = (FontIcon) view.findViewById(R.id.chat_text_play);
            playProgress = (ProgressBar) view.findViewById(R.id.chat_text_play_progress_bar);
            loadingIndicator = (LoadingIndicatorView) view.findViewById(R.id.chat_text_loading);
        }
    }

    /**
     * Base for every row that carries date and time headers. bindTimeHeader accepts any holder of
     * this type, so status rows and both bubble kinds share the same header logic.
     */
    private static abstract class DateTimeHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView timeText;

        DateTimeHolder(View view) {
            super(view);
            dateText = (TextView) view.findViewById(R.id.message_date);
            timeText = (TextView) view.findViewById(R.id.message_time);
        }
    }

    /**
     * A status row has one text view plus the inherited headers.
     */
    private static class StatusHolder extends DateTimeHolder {
        TextView statusText;

        StatusHolder(View view) {
            super(view);
            statusText = (TextView) view.findViewById(R.id.chat_text_status);
        }
    }

    /**
     * Holds the bot intro card. It has no date views, so header rows never go through
     * bindTimeHeader.
     */
    private static class BotHeaderHolder extends RecyclerView.ViewHolder {

        View headerArea;
        TextView headerTitle;
        TextView headerDesc;
        TextView headerButton;

        BotHeaderHolder(View view) {
            super(view);
            headerArea = view.findViewById(R.id.chat_text_list_item_bot_header);
            headerTitle = (TextView) view.findViewById(R.id.chat_text_list_item_bot_header_title);
            headerDesc = (TextView) view.findViewById(R.id.chat_text_list_item_bot_header_des);
            headerButton = (TextView) view.findViewById(R.id.chat_text_list_item_bot_header_btn);
        }

    }

    /**
     * Holds the reply-button row. Its adapter and layout manager are kept here and replaced on
     * each bind.
     */
    private static class BotFooterHolder extends RecyclerView.ViewHolder {

        View footerArea;
        RecyclerView footerList;

        /**
         * Rebuilt on every bind, so each prompt gets a fresh adapter with its own click listener.
         */
        BotFooterAdapter footerAdapter;
        LinearLayoutManager footerLayoutManager;

        BotFooterHolder(View view) {
            super(view);
            footerArea = view.findViewById(R.id.chat_text_list_bot_footer);
            footerList = (RecyclerView) view.findViewById(R.id.chat_text_list_bot_footer_list);
        }
    }

    // others
    private static enum ViewType {
        /**
         * Exchanged as ordinals between getItemViewType, onCreateViewHolder and onBindViewHolder,
         * all through values(). A new constant needs a case in both switches: otherwise
         * onCreateViewHolder falls back to the own-message layout and onBindViewHolder binds
         * nothing.
         */
        Header,
        TextStatus,
        TextMine,
        TextYours,
        Footer;
    }

    /**
     * Logs a long-press menu event. Chat pages always use the PAGE_CHAT label. On bot pages the
     * messageLabel is read as a bot code, and only the DJ and Wombat bots get a label. Any other
     * code, or a null pageType, sends no event.
     */
    private void reportMenuOperation(AnalyticsEvents.EventAction action, AnalyticsEvents.EventResult result, String messageLabel) {
        if(pageType == null) return;
        AnalyticsEvents.EventLabel label = null;
        switch (pageType) {
            case PAGE_CHAT: label = AnalyticsEvents.EventLabel.PAGE_CHAT; break;
            case PAGE_BOT:
                // messageLabel comes from getMessageLabel, so a bot page event is sent only when
                // that value matches a BotType code.
                BotType type = BotType.fromCode(messageLabel);
                if(type != null) {
                    switch (type) {
                        case BOT_DJ: label = AnalyticsEvents.EventLabel.PAGE_DJ; break;
                        case BOT_WOMBAT: label = AnalyticsEvents.EventLabel.PAGE_WOMBAT; break;
                    }
                }
                break;
        }
        if(label != null) {
            ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.MSG_MENU_OPERATING, action, label, result);
        }
    }

    /**
     * Same label rules as reportMenuOperation, but logs under the click category. The result
     * argument is the self-or-other sender type from getSenderType.
     */
    private void reportClickOperation(AnalyticsEvents.EventAction action, AnalyticsEvents.EventResult result, String messageLabel) {
        if(pageType == null) return;
        AnalyticsEvents.EventLabel label = null;
        switch (pageType) {
            case PAGE_CHAT: label = AnalyticsEvents.EventLabel.PAGE_CHAT; break;
            case PAGE_BOT:
                BotType type = BotType.fromCode(messageLabel);
                if(type != null) {
                    switch (type) {
                        case BOT_DJ: label = AnalyticsEvents.EventLabel.PAGE_DJ; break;
                        case BOT_WOMBAT: label = AnalyticsEvents.EventLabel.PAGE_WOMBAT; break;
                    }
                }
                break;
        }
        if(label != null) {
            ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.MSG_CLICK_OPERATING, action, label, result);
        }
    }

    /**
     * For others' messages, returns the sender. For the user's own messages, returns the room id
     * without its room prefix. A null message gives null.
     */
    private String getMessageLabel(Message2 msg) {
        return msg != null ? (!msg.isSentByMe() ? msg.getSender() : RoomUtils.stripRoomPrefix(msg.getRoomId())) : null;
    }

    /**
     * Returns SELF only for a non-null message that isSentByMe reports as the user's own. A null
     * message counts as OTHER.
     */
    private AnalyticsEvents.EventResult getSenderType(Message2 msg) {
        return msg != null && msg.isSentByMe() ? AnalyticsEvents.EventResult.SELF : AnalyticsEvents.EventResult.OTHER;
    }
}
