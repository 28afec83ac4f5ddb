/*
 * Builds and shows the app's modal dialogs from static methods, each inflating a layout into a new
 * Dialog, wiring its buttons and reporting the outcome through a DialogCallback or
 * BundleDialogCallback. Most methods first close the dialog held in the static currentDialog field
 * and then store their own there, so one primary dialog shows at a time. Click handlers dismiss
 * whatever that field holds when they run. The mission-assignment flow stacks its chooser and
 * not-found notice in secondaryDialog, so its form stays open beneath them. Settings pickers
 * preselect the stored value and, on apply, log an analytics event and save the choice.
 */
package com.lanvino.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.common.GoogleApiAvailability;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.Controllers.Activities.BindAccountActivity;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.SubGolden1Activity;
import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.adapters.AppChooserAdapter;
import com.lanvino.Controllers.adapters.AppPickerAdapter;
import com.lanvino.Controllers.adapters.ImageSlidePickerAdapter;
import com.lanvino.Controllers.adapters.OriginalImagesPagerAdapter;
import com.lanvino.Controllers.adapters.RemoteCandidateChooserAdapter;
import com.lanvino.Controllers.adapters.ShareChooserAdapter;
import com.lanvino.Controllers.adapters.UserChooserAdapter;
import com.lanvino.R;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.prompts.wombat.DurationText;
import com.lanvino.Utils.Bots.Managers.WombatMissionManager;
import com.lanvino.Utils.Images.ImagePicker;
import com.lanvino.Utils.Report.AnalyticsEvents.EventAction;
import com.lanvino.Utils.Report.AnalyticsEvents.EventCategory;
import com.lanvino.Utils.Report.AnalyticsEvents.EventLabel;
import com.lanvino.Utils.Report.AnalyticsEvents.EventResult;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.speech.model.Language;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Views.EdgeEffectViewPager;
import com.lanvino.Views.FontIcon;
import com.lanvino.Views.NoPredictiveAnimationManager;
import com.lanvino.api.FriendRequests;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.Labeled;
import com.lanvino.model.UserInfo;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Layouts are inflated with a null root on purpose. Each inflated tree becomes a dialog's content
 * view and has no parent at inflation time, so the lint warning about a missing root is suppressed
 * for the whole class.
 */
@SuppressLint("InflateParams")
public class CommonDialogs {
    /**
     * Slot for the one primary dialog. Each show method dismisses the previous occupant and then
     * stores its own dialog here. Handlers read this field when they are clicked rather than
     * capturing their own dialog, so a dismiss acts on whichever dialog is current at that moment.
     * showShareLoadingDialog copies it into a local for exactly that reason. setDimAmount and
     * bindDismissClicks also work on this field, so they must only be called after the new dialog
     * has been assigned.
     */
    private static Dialog currentDialog;
    /**
     * Slot for dialogs stacked over the assignment form of showAssignMissionDialog: the user
     * chooser and the record-not-found notice. Keeping them out of currentDialog lets the form
     * stay on screen underneath. It also leaves the form's handlers, which read currentDialog,
     * still pointing at the form.
     */
    private static Dialog secondaryDialog;
    /**
     * Set by the apply button of showFbFloatingAlertDialog just before it dismisses. It is read by
     * that dialog's dismiss listener to tell an accept from every other way out. Reset to false on
     * each show, so an accept from an earlier showing does not carry over.
     */
    private static boolean floatingAlertAccepted = false;

    /**
     * Giving a view a click listener makes it clickable, so it consumes taps that would otherwise
     * pass up to its parent. This shared instance does nothing else. It is used on the floating
     * alert's background so taps there never reach the root view's dismiss handler.
     */
    private static View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // no op
        }
    };

    /**
     * Closes whatever dialog currentDialog holds if it is showing. The field keeps pointing at the
     * closed dialog until the calling show method overwrites it.
     */
    private static void dismissCurrent() {
        dismissDialog(currentDialog);
    }

    /**
     * Null dialogs and dialogs that are not showing are skipped. The catch swallows any exception
     * thrown by dismiss, which Android can raise, for example, when the window's activity has
     * already gone. As a result, a stale dialog cannot break the show call that follows.
     */
    private static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // ignore failures while dismissing
        }
    }

    /**
     * Single-button notice that is not cancelable, so back cannot close it. The only way out is
     * the apply button, which calls onResult with null; onCancel is never called.
     */
    public static void showLogoutDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        // The title feature must be requested before setContentView, or the framework throws. That
        // is why every method here requests it right after constructing the dialog.
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(false);
        // A transparent window background means only the inflated layout is drawn, without the
        // theme's default dialog frame behind it.
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_logout, null);

        TextView btnApply = (TextView) content.findViewById(R.id.dialog_logout_btn_apply);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        // Stretches the window to full screen width with height following the content, instead of
        // the theme's default dialog width.
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Text entry over a dim full-screen background with the keyboard raised. Apply returns the
     * typed text under "text" and closes; input that is empty after trimming shows a toast and
     * keeps the dialog open. Neither the cancel button nor a tap on the background calls the
     * callback, so callers only ever see onResult. pageType PAGE_BOT also lets the keyboard's
     * search key submit the same way apply does.
     */
    public static void showSendTextDialog(Context context, MainActivity.Page pageType, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_black_message_send_text, null);

        View background = content.findViewById(R.id.dialog_black_message_send_text_background);
        View dialogContent = content.findViewById(R.id.dialog_black_message_send_text);

        final EditText input = (EditText) content.findViewById(R.id.dialog_black_message_send_text_input);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_black_message_send_text_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_black_message_send_text_btn_cancel);

        // Only PAGE_BOT changes the input field. Every other page keeps the field exactly as the
        // layout defines it.
        switch (pageType) {
            case PAGE_BOT:
                // A single-line field lets the keyboard show an action key instead of a newline
                // key, which is what makes IME_ACTION_SEARCH reachable.
                input.setSingleLine();
                input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                            String message = input.getText().toString();
                            // trim() is used only for the emptiness test. "   " is rejected, while
                            // " hi " is sent with its spaces intact.
                            if (!TextUtils.isEmpty(message.trim())) {
                                if (callback != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("text", message);
                                    callback.onResult(bundle);
                                }
                                currentDialog.dismiss();
                            } else {
                                // The toast uses the captured context, and the dialog stays open
                                // so the user can type something.
                                Toast.makeText(context, context.getString(R.string.main_edit_toast_nullMsg), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Returning false leaves the action unconsumed, so the framework's default
                        // handling for it still runs after this handler.
                        return false;
                    }
                });
                break;
            default:
                break;
        }

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check as the search key above, so both paths accept and reject exactly the
                // same input.
                String message = input.getText().toString();

                if (!TextUtils.isEmpty(message.trim())) {
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("text", message);
                        callback.onResult(bundle);
                    }

                    currentDialog.dismiss();
                } else {
                    Toast.makeText(context, context.getString(R.string.main_edit_toast_nullMsg), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Closes without calling onCancel, unlike most cancel buttons in this class.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
            }
        });

        // Background taps cancel and panel taps are swallowed; see bindDismissClicks. It works on
        // currentDialog, which already holds this dialog.
        bindDismissClicks(background, dialogContent);

        currentDialog.setContentView(content);
        // The window fills the screen in both directions so the background view can catch taps
        // anywhere outside the panel.
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // setDimAmount works on currentDialog rather than a parameter, so it has to come after the
        // assignment above. 0.35 darkens the screen behind by about a third.
        setDimAmount(0.35f);
        // Clearing these two flags lets the dialog window take focus and use the soft keyboard.
        // STATE_ALWAYS_VISIBLE then opens the keyboard with the dialog, and ADJUST_NOTHING keeps
        // the window from resizing or panning when the keyboard appears.
        currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        currentDialog.show();
    }

    /**
     * Editor for an existing message, laid out like showSendTextDialog. Apply returns the edited
     * text under "text"; blank input shows a toast and stays open. Cancel and background taps
     * close without any callback. message must be non-null, since its text is read here.
     */
    public static void showEditTextDialog(Context context, final Message2 message, final int cursorPos, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_black_message_edit, null);

        View background = content.findViewById(R.id.dialog_black_message_edit_background);
        View dialogContent = content.findViewById(R.id.dialog_black_message_edit);

        final EditText input = (EditText) content.findViewById(R.id.dialog_black_message_edit_input);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_black_message_edit_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_black_message_edit_btn_cancel);

        // Audio text takes priority: a message with recognized speech is edited as that text, and
        // only otherwise as its plain text.
        if (!TextUtils.isEmpty(message.getAudioText())) {
            input.setText(message.getAudioText());
        } else {
            input.setText(message.getText());
        }
        // setSelection throws when cursorPos lies outside the text. For a 5-character text, 9 or
        // -1 would throw, and the caret then keeps its default position instead of failing the
        // whole show.
        try {
            input.setSelection(cursorPos);
        } catch (Exception e) {
            // ignore an out-of-range cursor position
        }

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the message parameter; from here on, message is the edited
                // string.
                String message = input.getText().toString();

                if (!TextUtils.isEmpty(message.trim())) {
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("text", message);
                        callback.onResult(bundle);
                    }

                    currentDialog.dismiss();
                } else {
                    Toast.makeText(context, context.getString(R.string.main_edit_toast_nullMsg), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
            }
        });

        bindDismissClicks(background, dialogContent);

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setDimAmount(0.35f);
        currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        currentDialog.show();
    }

    /**
     * Two-way choice about an unsent message. Apply maps to onResult(null) and the delete button
     * maps to onCancel, so onCancel here means delete, not dismiss. Closing the dialog with back
     * calls neither.
     */
    public static void showUnsentMessageDialog(Context context, final DialogCallback callback) {
        dismissCurrent();
        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_black_message_unsent, null);

        TextView btnApply = (TextView) content.findViewById(R.id.dialog_black_message_unsent_btn_apply);
        TextView btnDelete = (TextView) content.findViewById(R.id.dialog_black_message_unsent_btn_delete);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Dims the screen behind even though the window only wraps its content.
        setDimAmount(0.35f);
        currentDialog.show();
    }

    /**
     * Same contract as showUnsentMessageDialog with its own layout. Apply gives onResult(null),
     * delete gives onCancel, and back gives nothing.
     */
    public static void showEditUnsentMessageDialog(Context context, final DialogCallback callback) {
        dismissCurrent();
        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_black_message_edit_unsent, null);

        TextView btnApply = (TextView) content.findViewById(R.id.dialog_black_message_edit_unsent_btn_apply);
        TextView btnDelete = (TextView) content.findViewById(R.id.dialog_black_message_edit_unsent_btn_delete);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setDimAmount(0.35f);
        currentDialog.show();
    }

    /**
     * Action menu for one message. Each show flag reveals a button with its separator and wires a
     * listener; hidden buttons get none. A tap delivers a Bundle whose "key_action_msg_operations"
     * entry is a MessageAction. onCancel is never called, and closing with back delivers nothing.
     */
    public static void showMessageOperationsDialog(Context context, boolean showCopy, boolean showForward, boolean showShareSong, boolean showFavorite, boolean isFavorite, final DialogCallback callback) {
        dismissCurrent();
        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_message_operations, null);

        TextView btnCopy = (TextView) content.findViewById(R.id.dialog_message_operations_btn_copy);
        View separator1 = content.findViewById(R.id.dialog_message_operations_underline_copy);
        TextView btnForward = (TextView) content.findViewById(R.id.dialog_message_operations_btn_forward);
        View separator2 = content.findViewById(R.id.dialog_message_operations_underline_forward);
        TextView btnShareSong = (TextView) content.findViewById(R.id.dialog_message_operations_btn_share_song);
        View separator3 = content.findViewById(R.id.dialog_message_operations_underline_share_song);
        TextView btnFavorite = (TextView) content.findViewById(R.id.dialog_message_operations_btn_favorite);
        View separator4 = content.findViewById(R.id.dialog_message_operations_underline_favorite);
        TextView btnDelete = (TextView) content.findViewById(R.id.dialog_message_operations_btn_delete);

        // Each button is paired with the separator beneath it, so hiding a button also hides its
        // line and leaves no stray divider.
        if (showCopy) {
            btnCopy.setVisibility(View.VISIBLE);
            separator1.setVisibility(View.VISIBLE);
            btnCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        // The enum value is stored as a Serializable, so the caller reads it back
                        // with getSerializable and casts it to MessageAction.
                        bundle.putSerializable("key_action_msg_operations", MessageAction.ACTION_MSG_COPY);
                        callback.onResult(bundle);
                    }
                    currentDialog.dismiss();
                }
            });
        } else {
            btnCopy.setVisibility(View.GONE);
            separator1.setVisibility(View.GONE);
        }

        if (showForward) {
            btnForward.setVisibility(View.VISIBLE);
            separator2.setVisibility(View.VISIBLE);
            btnForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forward closes the menu before reporting, while the other actions report
                    // first. If the callback opens another dialog through this class, that dialog
                    // is therefore left showing, because the dismiss has already run.
                    currentDialog.dismiss();

                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("key_action_msg_operations", MessageAction.ACTION_MSG_FORWARD);
                        callback.onResult(bundle);
                    }
                }
            });
        } else {
            btnForward.setVisibility(View.GONE);
            separator2.setVisibility(View.GONE);
        }

        if (showShareSong) {
            btnShareSong.setVisibility(View.VISIBLE);
            separator3.setVisibility(View.VISIBLE);
            btnShareSong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("key_action_msg_operations", MessageAction.ACTION_MSG_SHARE_SONG);
                        callback.onResult(bundle);
                    }
                    currentDialog.dismiss();
                }
            });
        } else {
            btnShareSong.setVisibility(View.GONE);
            separator3.setVisibility(View.GONE);
        }

        if (showFavorite) {
            // The label depends on isFavorite, so the same button offers add or remove. Either way
            // the result is ACTION_MSG_FAVORITE, and the caller decides which by its own state.
            // The text comes from the application instance rather than the context parameter.
            btnFavorite.setText(OneTalkApplication.getInstance().getString(isFavorite ? R.string.main_operate_favorite_remove : R.string.main_operate_favorite));
            btnFavorite.setVisibility(View.VISIBLE);
            separator4.setVisibility(View.VISIBLE);
            btnFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("key_action_msg_operations", MessageAction.ACTION_MSG_FAVORITE);
                        callback.onResult(bundle);
                    }
                    currentDialog.dismiss();
                }
            });
        } else {
            btnFavorite.setVisibility(View.GONE);
            separator4.setVisibility(View.GONE);
        }

        // Delete has no flag and is always shown, so the menu is never empty even when all four
        // flags are false.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("key_action_msg_operations", MessageAction.ACTION_MSG_DELETE);
                    callback.onResult(bundle);
                }
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Confirmation with userName formatted into the description text. Apply gives onResult(null),
     * the cancel button gives onCancel, and back calls nothing.
     */
    public static void showClearMessageDialog(Context context, final String userName, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_message_clear, null);

        TextView textDes = (TextView) content.findViewById(R.id.dialog_message_clear_content);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_message_clear_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_message_clear_btn_cancel);

        // String.format fills the resource's placeholder; a null userName is printed as the text
        // "null".
        textDes.setText(String.format(context.getString(R.string.fri_clearHistory_des), userName));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Confirmation for removing a friend. It has the same shape as showClearMessageDialog, with
     * the name formatted into the warning. Apply gives onResult(null), cancel gives onCancel, and
     * back calls nothing.
     */
    public static void showDeleteFriendDialog(Context context, final String userName, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_delete_friend, null);

        TextView textDes = (TextView) content.findViewById(R.id.dialog_delete_friend_content);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_delete_friend_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_delete_friend_btn_cancel);

        textDes.setText(String.format(context.getString(R.string.fri_delete_des), userName));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Confirmation for leaving a group. Apply gives onResult(null), the cancel button gives
     * onCancel, and back calls nothing.
     */
    public static void showLeaveRoomDialog(Context context, final String roomName, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_leave_room, null);

        TextView textDes = (TextView) content.findViewById(R.id.dialog_leave_room_content);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_leave_room_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_leave_room_btn_cancel);

        // A null or empty roomName switches to a text without a name placeholder, instead of
        // formatting an empty name into the sentence.
        if (!TextUtils.isEmpty(roomName)) {
            textDes.setText(String.format(context.getString(R.string.group_leave_des), roomName));
        } else {
            textDes.setText(context.getString(R.string.group_leaveNull_des));
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Nickname editor prefilled with the current name. Apply checks the text with
     * AccountNameUtils.isClean, and only an accepted name is returned, under "nickname"; cancel
     * gives onCancel.
     */
    public static void showEditNicknameDialog(Context context, String nickname, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_edit_nickname, null);

        final EditText input = (EditText) content.findViewById(R.id.dialog_edit_nickname_input);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_edit_nickname_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_edit_nickname_btn_cancel);

        // A null nickname leaves the field empty.
        input.setText(nickname);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = input.getText().toString();

                // A rejected name shows a toast through the context, which is cast to
                // ServiceBoundActivity, so this dialog must be opened from one. The dialog then
                // stays open for correction.
                if (!AccountNameUtils.isClean(name)) {
                    ((ServiceBoundActivity) context).showToast(context.getString(R.string.naming_error));
                    return;
                }

                if (callback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("nickname", name);
                    callback.onResult(bundle);
                }
                currentDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();

        // The keyboard setup matches the message editors, but here it is applied after show()
        // instead of before.
        currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Room-name editor prefilled with roomName. Apply returns the text under "name" without
     * validation, so an empty name is a possible result; cancel gives onCancel.
     * showRoomUserInfoDialog opens it, replacing the card in currentDialog.
     */
    public static void showEditRoomNameDialog(Context context, String roomName, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_edit_room_name, null);

        final EditText input = (EditText) content.findViewById(R.id.dialog_edit_room_name_input);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_edit_room_name_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_edit_room_name_btn_cancel);

        input.setText(roomName);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = input.getText().toString();

                if (TextUtils.isEmpty(name)) {
                    name = "";
                }

                if (callback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("name", name);
                    callback.onResult(bundle);
                }
                currentDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();

        currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Profile card for a user: an avatar from photoUrl, the name, and a description with
     * displayName formatted in. Apply gives onResult(null), the cancel button gives onCancel, and
     * back calls nothing.
     */
    public static void showUserInfoDialog(Context context, String displayName, String photoUrl, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_user_info, null);

        RoundedImageView imgAvatar = (RoundedImageView) content.findViewById(R.id.dialog_user_info_avatar);
        TextView txtName = (TextView) content.findViewById(R.id.dialog_user_info_name);
        TextView txtDes = (TextView) content.findViewById(R.id.dialog_user_info_des);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_user_info_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_user_info_btn_cancel);

        // DiskCacheStrategy.SOURCE keeps the original download on disk, so showing the same photo
        // URL again can be served from disk.
        Glide.with(context)
                .load(photoUrl)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imgAvatar);

        txtName.setText(displayName);
        // displayName appears twice: as the name and inside the formatted description.
        txtDes.setText(String.format(context.getString(R.string.deepLink_des), displayName));

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Result card for an ID search. The relation type chooses the apply label and whether the
     * description shows. Apply always returns onResult(null), so the caller must act on the type
     * it passed in. Back reports onCancel through the cancel listener, the same as the cancel
     * button.
     */
    public static void showSearchIdUserInfoDialog(Context context, String displayName, String photoUrl, UserRelationType type, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_search_id_user_info, null);

        RoundedImageView imgAvatar = (RoundedImageView) content.findViewById(R.id.dialog_search_id_user_info_avatar);
        TextView txtName = (TextView) content.findViewById(R.id.dialog_search_id_user_info_name);
        TextView txtDes = (TextView) content.findViewById(R.id.dialog_search_id_user_info_des);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_search_id_user_info_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_search_id_user_info_btn_cancel);

        Glide.with(context)
                .load(photoUrl)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imgAvatar);

        txtName.setText(displayName);

        // Both blocked states, whether friend or not, get the same add label as a stranger. Only
        // TYPE_SELF shows the description, with its own text, and turns apply into a plain
        // acknowledgement. A null type would throw here, since switching on an enum reads its
        // ordinal.
        switch (type) {
            case TYPE_NOT_FRIEND:
            case TYPE_NOT_FRIEND_BLOCKED:
            case TYPE_FRIEND_BLOCKED:
                btnApply.setText(context.getString(R.string.searchID_add_btn));
                txtDes.setVisibility(View.GONE);
                break;
            case TYPE_FRIEND:
                btnApply.setText(context.getString(R.string.searchID_chat_btn));
                txtDes.setVisibility(View.GONE);
                break;
            case TYPE_SELF:
                txtDes.setText(context.getString(R.string.searchID_self_des));
                txtDes.setVisibility(View.VISIBLE);
                btnApply.setText(context.getString(R.string.common_dialog_okGotIt));
                break;
        }

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });
        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Single-button update notice. Apply gives onResult(null), and back calls nothing.
     */
    public static void showUpdateAppDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_update_app, null);

        TextView textDetail = (TextView) content.findViewById(R.id.dialog_update_app_version_detail);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_update_app_btn_apply);

        // The server text carries line breaks as the two characters backslash and n. Replacing
        // them turns "Fixes\nFaster" into two lines. An empty text hides the detail view entirely.
        String serverVersionDetail = AppUpdateHelper.getServerVersion().replace("\\n", "\n");
        if (!TextUtils.isEmpty(serverVersionDetail)) {
            textDetail.setVisibility(View.VISIBLE);
            textDetail.setText(serverVersionDetail);
        } else {
            textDetail.setVisibility(View.GONE);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Picker for the speech recognition language. It preselects the current SpeechManager language
     * and scrolls so a choice low in the list starts visible. On apply it logs the pick and stores
     * it, then calls onResult(null); cancel gives onCancel.
     */
    public static void showRecognizeLanguageDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_recognize_language, null);

        final RadioGroup group = (RadioGroup) content.findViewById(R.id.dialog_recognize_language_group);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_recognize_language_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_recognize_language_btn_cancel);

        final ScrollView scrollView = (ScrollView) content.findViewById(R.id.dialog_recognize_language_scroll_view);

        Language language = SpeechManager.getInstance().getLanguage();
        int checkedId;

        // Each Language maps to one radio id. SPANISH_MEXICO and SPANISH_LATIN_AMERICA share the
        // es_mx button, and apply stores SPANISH_MEXICO for that button. Confirming without a
        // change therefore turns SPANISH_LATIN_AMERICA into SPANISH_MEXICO. TRADITIONAL_CHINESE
        // and any unlisted value select the zh button.
        switch (language) {
            case SIMPLIFIED_CHINESE:
                checkedId = R.id.dialog_recognize_language_group_item_cn;
                break;
            case CANTONESE:
                checkedId = R.id.dialog_recognize_language_group_item_hk;
                break;
            case ENGLISH:
                checkedId = R.id.dialog_recognize_language_group_item_en;
                break;
            case JAPANESE:
                checkedId = R.id.dialog_recognize_language_group_item_jp;
                break;
            case KOREAN:
                checkedId = R.id.dialog_recognize_language_group_item_kr;
                break;
            case SPANISH:
                checkedId = R.id.dialog_recognize_language_group_item_es;
                break;
            case SPANISH_MEXICO:
            case SPANISH_LATIN_AMERICA:
                checkedId = R.id.dialog_recognize_language_group_item_es_mx;
                break;
            case PORTUGUESE:
                checkedId = R.id.dialog_recognize_language_group_item_pt;
                break;
            case PORTUGUESE_BRAZIL:
                checkedId = R.id.dialog_recognize_language_group_item_pt_br;
                break;
            case ARABIC:
                checkedId = R.id.dialog_recognize_language_group_item_ar;
                break;
            case RUSSIAN:
                checkedId = R.id.dialog_recognize_language_group_item_ru;
                break;
            case GERMAN:
                checkedId = R.id.dialog_recognize_language_group_item_de;
                break;
            case FRENCH:
                checkedId = R.id.dialog_recognize_language_group_item_fr;
                break;
            case FRENCH_CANADA:
                checkedId = R.id.dialog_recognize_language_group_item_fr_ca;
                break;
            case ITALIAN:
                checkedId = R.id.dialog_recognize_language_group_item_it;
                break;
            case VIETNAMESE:
                checkedId = R.id.dialog_recognize_language_group_item_vi;
                break;
            case TRADITIONAL_CHINESE:
            default:
                checkedId = R.id.dialog_recognize_language_group_item_zh;
        }

        // Must run before the index test below, which locates this id among the group's children.
        group.check(checkedId);

        // An index past the middle means the checked button starts out below the visible area. The
        // threshold uses integer division: with 10 children it is 5, so index 6 scrolls and index
        // 5 does not.
        if (group.indexOfChild(group.findViewById(checkedId)) > group.getChildCount() / 2) {
            // INVISIBLE, not GONE, keeps the group's size in the layout. The scroll view therefore
            // has its full height to scroll over, while the list stays hidden until it has moved.
            group.setVisibility(View.INVISIBLE);

            // post defers the scroll until after layout, when the scroll view has a measured size.
            // Scrolling to getBottom() overshoots, but ScrollView clamps scrollTo to its last
            // valid position. The group becomes visible only after the jump, so the top of the
            // list never flashes first.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollView.getBottom());
                    group.setVisibility(View.VISIBLE);
                }
            });
        }

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply reads the button checked at click time. Each case logs an event with the
                // language code and sets the language in SpeechManager. When no listed id is
                // checked, both steps are skipped but onResult is still called.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.dialog_recognize_language_group_item_zh:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.ZH);
                        SpeechManager.getInstance().setLanguage(Language.TRADITIONAL_CHINESE);
                        break;
                    case R.id.dialog_recognize_language_group_item_cn:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.CN);
                        SpeechManager.getInstance().setLanguage(Language.SIMPLIFIED_CHINESE);
                        break;
                    case R.id.dialog_recognize_language_group_item_en:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.EN);
                        SpeechManager.getInstance().setLanguage(Language.ENGLISH);
                        break;
                    case R.id.dialog_recognize_language_group_item_jp:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.JP);
                        SpeechManager.getInstance().setLanguage(Language.JAPANESE);
                        break;
                    case R.id.dialog_recognize_language_group_item_hk:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.HK);
                        SpeechManager.getInstance().setLanguage(Language.CANTONESE);
                        break;
                    case R.id.dialog_recognize_language_group_item_kr:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.KR);
                        SpeechManager.getInstance().setLanguage(Language.KOREAN);
                        break;
                    case R.id.dialog_recognize_language_group_item_es:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.ES);
                        SpeechManager.getInstance().setLanguage(Language.SPANISH);
                        break;
                    case R.id.dialog_recognize_language_group_item_es_mx:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.ES_MX);
                        SpeechManager.getInstance().setLanguage(Language.SPANISH_MEXICO);
                        break;
                    case R.id.dialog_recognize_language_group_item_pt:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.PT);
                        SpeechManager.getInstance().setLanguage(Language.PORTUGUESE);
                        break;
                    case R.id.dialog_recognize_language_group_item_pt_br:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.PT_BR);
                        SpeechManager.getInstance().setLanguage(Language.PORTUGUESE_BRAZIL);
                        break;
                    case R.id.dialog_recognize_language_group_item_ru:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.RU);
                        SpeechManager.getInstance().setLanguage(Language.RUSSIAN);
                        break;
                    case R.id.dialog_recognize_language_group_item_de:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.DE);
                        SpeechManager.getInstance().setLanguage(Language.GERMAN);
                        break;
                    case R.id.dialog_recognize_language_group_item_fr:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.FR);
                        SpeechManager.getInstance().setLanguage(Language.FRENCH);
                        break;
                    case R.id.dialog_recognize_language_group_item_fr_ca:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.FR_CA);
                        SpeechManager.getInstance().setLanguage(Language.FRENCH_CANADA);
                        break;
                    case R.id.dialog_recognize_language_group_item_it:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.IT);
                        SpeechManager.getInstance().setLanguage(Language.ITALIAN);
                        break;
                    case R.id.dialog_recognize_language_group_item_ar:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.AR);
                        SpeechManager.getInstance().setLanguage(Language.ARABIC);
                        break;
                    case R.id.dialog_recognize_language_group_item_vi:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_LANGUAGE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.VI);
                        SpeechManager.getInstance().setLanguage(Language.VIETNAMESE);
                        break;
                }

                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Details card for either a group or a single user, decided by RoomUtils.isRoomId on the id. A
     * group offers renaming and photo change, and apply returns its id under "focus_id". A user
     * card shows the id. For a stranger, apply sends a friend request and returns onResult(null);
     * for a friend, apply returns "focus_id". The context must be a ServiceBoundActivity for
     * renaming and a BaseActivity for the photo and request toasts.
     */
    public static void showRoomUserInfoDialog(final Context context, final ChatRoom room, DatabaseHelper.ResultCallback resultCallback, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_details_room_user_info, null);

        RoundedImageView imgAvatar = (RoundedImageView) content.findViewById(R.id.dialog_details_room_user_info_avatar);
        FontIcon iconAvatarEdit = (FontIcon) content.findViewById(R.id.dialog_details_room_user_info_avatar_icon_edit);
        RelativeLayout areaName = (RelativeLayout) content.findViewById(R.id.dialog_details_room_user_info_name_area);
        TextView txtName = (TextView) content.findViewById(R.id.dialog_details_room_user_info_name);
        FontIcon iconNameEdit = (FontIcon) content.findViewById(R.id.dialog_details_room_user_info_name_icon_edit);
        TextView txtId = (TextView) content.findViewById(R.id.dialog_details_room_user_info_id);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_details_room_user_info_btn_apply);

        final boolean isRoom = RoomUtils.isRoomId(room.getRoomId());

        Glide.with(context)
                .load(room.getPhoto())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imgAvatar);

        // Groups never count as friends; the flag is only set in the user branch below.
        boolean isFriend = false;

        if (isRoom) {
            txtName.setText(AccountNameUtils.getGroupName(room));
            iconNameEdit.setVisibility(View.VISIBLE);
            iconAvatarEdit.setVisibility(View.VISIBLE);
            txtId.setVisibility(View.GONE);

            // Renaming opens showEditRoomNameDialog, which takes over currentDialog and closes
            // this card. The new name goes straight to the server request, and cancelling the
            // editor does nothing.
            areaName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditRoomNameDialog(context, room.getDisplayName(), new DialogCallback() {
                        @Override
                        public void onResult(Bundle data) {
                            ReportTracker.getInstance().sendEvent(EventCategory.CHECK_INFO_DETAILS, EventAction.CHECK_INFO_DETAILS_CHANGE_GROUP_NAME, EventResult.DONE);
                            // showEditRoomNameDialog always passes a bundle with "name" on apply,
                            // possibly an empty string.
                            String name = data.getString("name");
                            ((ServiceBoundActivity) context).sendTripleRequestB(room.getRoomId(), name, null);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });

            iconAvatarEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity baseActivity = ((BaseActivity) context);

                    // Without camera permission, the tap only starts the permission request and
                    // leaves the card open, so the user taps again after granting. With
                    // permission, the card closes and the picker activity starts with request code
                    // 2. The activity's result handling must match that code.
                    if (!PermissionUtils.hasPermission(baseActivity, PermissionUtils.AppPermission.CAMERA)) {
                        PermissionUtils.requestMissingPermissions(baseActivity,
                                new PermissionUtils.AppPermission[] {
                                        PermissionUtils.AppPermission.CAMERA
                                });
                    } else {
                        ReportTracker.getInstance().sendEvent(EventCategory.CHECK_INFO_DETAILS, EventAction.CHECK_INFO_DETAILS_CHANGE_GROUP_AVATAR, EventResult.DONE);
                        currentDialog.dismiss();
                        String pickerTitle = context.getString(R.string.changePhoto_pickerTitle_group);
                        baseActivity.startActivityForResult(ImagePicker.createPickerIntent(context, pickerTitle, ImagePicker.PickerTarget.GROUP, room.getRoomId()),
                                2);
                    }
                }
            });
        } else {
            txtName.setText(room.getDisplayName());
            txtId.setText(String.format(context.getString(R.string.smallProfilePic_dialog_ID), room.getRoomId()));
            iconNameEdit.setVisibility(View.GONE);
            iconAvatarEdit.setVisibility(View.GONE);
            txtId.setVisibility(View.VISIBLE);

            // The room is cast to UserInfo, so any non-group room passed here must be one. A
            // notify level equal to 1 counts as a friend and gets the chat label; any other level
            // gets the add label.
            isFriend = ((UserInfo) room).getNotifyLevel().equals(1);

            if (!isFriend) {
                btnApply.setText(context.getString(R.string.smallProfilePic_dialog_add_btn));
            } else {
                btnApply.setText(context.getString(R.string.smallProfilePic_dialog_chat_btn));
            }
        }

        // Copied into a final local because the click listener below can only capture effectively
        // final variables, and isFriend is reassigned above.
        final boolean flagFriend = isFriend;

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = null;

                // A stranger gets a friend request and a null bundle; the server's answer only
                // produces a toast. A group or a friend gets its id under "focus_id" so the caller
                // can open that chat.
                if (!isRoom && !flagFriend) {
                    FriendRequests.addFriendPaged(room.getRoomId(), 1500, 1500, resultCallback, new OneTalkServer.ReplyCallback() {
                        @Override
                        public void onResult(int version, Object reason) {
                            // reason is cast to String, so every reply must carry one. The three
                            // error codes share a failure toast, err_api_invalid gets its own
                            // toast, and every other value, success included, gets the success
                            // toast.
                            switch ((String) reason) {
                                case "err_failed_bad_request":
                                case "err_timeout":
                                case "err_failed":
                                    ((BaseActivity) context).showToast(context.getString(R.string.main_playVoice_failToast));
                                    break;
                                case "err_api_invalid":
                                    ((BaseActivity) context).showToast(context.getString(R.string.update_423_toast));
                                    break;
                                default:
                                    ((BaseActivity) context).showToast(context.getString(R.string.deepLink_success_toast));
                                    break;
                            }
                        }
                    });
                } else {
                    bundle = new Bundle();
                    bundle.putString("focus_id", room.getRoomId());
                }
                // The callback runs before the dismiss. A null bundle here means a request was
                // sent, not that the card was confirmed.
                if (callback != null) callback.onResult(bundle);

                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        // No setLayout call here, so the window keeps the theme's default dialog size instead of
        // full width.
        currentDialog.show();
    }

    /**
     * Horizontal strip of thumbnails docked at the bottom, with no dimming. Each pick reports its
     * uri under "image_uri" without closing, so onResult can fire several times. onCancel fires
     * once whenever the dialog is dismissed by any route, including a later show call replacing
     * it.
     */
    public static void showImageSlidePickerDialog(final Context context, List<String> imgUriList, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_image_slide_picker, null);

        RecyclerView recyclerContainer = (RecyclerView) content.findViewById(R.id.dialog_image_slide_picker_container);

        ImageSlidePickerAdapter adapter = new ImageSlidePickerAdapter(context, imgUriList);
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        // The strip stays open after a pick, so the user can keep choosing.
        adapter.setOnSlideSelectedListener(new ImageSlidePickerAdapter.OnSlideSelectedListener() {
            @Override
            public void onSlideSelected(String uri) {
                if (callback != null) {
                    Bundle data = new Bundle();
                    data.putString("image_uri", uri);
                    callback.onResult(data);
                }
            }
        });

        recyclerContainer.setAdapter(adapter);
        recyclerContainer.setLayoutManager(llm);

        // A dismiss listener, not a cancel listener, so onCancel also fires when dismissCurrent
        // closes this strip for another dialog.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With the window only as tall as its content, BOTTOM gravity pins the strip to the lower
        // edge.
        currentDialog.getWindow().setGravity(Gravity.BOTTOM);
        // A dim amount of 0 with FLAG_DIM_BEHIND leaves the screen behind fully visible while the
        // strip is open.
        setDimAmount(0f);
        currentDialog.show();
    }

    /**
     * Full-screen pager over imageItems that opens on exclusivePath. Tapping an image closes it,
     * and the dismiss listener then reports onCancel. That is the only callback this dialog ever
     * makes.
     */
    public static void showOriginalImagesDialog(final Context context, List<String> imageItems, String exclusivePath, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_original_images_list, null);

        EdgeEffectViewPager viewPager = (EdgeEffectViewPager) content.findViewById(R.id.dialog_original_images_list);

        OriginalImagesPagerAdapter adapter = new OriginalImagesPagerAdapter(context, imageItems);
        viewPager.setAdapter(adapter);
        // indexOf gives -1 when exclusivePath is not in the list. The starting page then depends
        // on how the pager treats a negative index.
        viewPager.setCurrentItem(imageItems.indexOf(exclusivePath));
        adapter.setOnImageClickListener(new OriginalImagesPagerAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(int position) {
                currentDialog.dismiss();
            }
        });

        // This fires on every close, whether from an image tap, back, or replacement by another
        // show call.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentDialog.show();
    }

    /**
     * Share sheet with an optional row of other apps and a list of chat rooms. Picking an app
     * closes the sheet and returns its Intent under "share_to_app". Choosing a room and pressing
     * apply returns its id under "focus_id". Nothing here calls onCancel.
     */
    public static void showShareChooserDialog(final Context context, String message, boolean canShareToApps, List<ChatRoom> chatRooms, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_share_chooser, null);

        View background = content.findViewById(R.id.dialog_share_chooser_background);
        View dialogContent = content.findViewById(R.id.dialog_share_chooser);

        TextView textMessage = (TextView) content.findViewById(R.id.dialog_share_chooser_title);

        View appListArea = content.findViewById(R.id.dialog_share_chooser_app_list_area);
        RecyclerView appList = (RecyclerView) content.findViewById(R.id.dialog_share_chooser_app_list);
        RecyclerView contentList = (RecyclerView) content.findViewById(R.id.dialog_share_chooser_content);

        TextView btnApply = (TextView) content.findViewById(R.id.dialog_share_chooser_btn_apply);

        textMessage.setText(message);

        if (canShareToApps) {
            // The loop removes the first intent whose package is the MMS app, then breaks. The
            // break matters: on a fail-fast list, the for-each iterator would throw
            // ConcurrentModificationException on its next step after the removal.
            List<Intent> intents = ShareTargets.getShareIntents();

            for (Intent intent : intents) {
                // leave out the MMS app
                if (intent.getPackage().equals(ShareTargets.SharePlatform.MMS.packageName)) {
                    intents.remove(intent);
                    break;
                }
            }

            // If MMS was the only target, the list is now empty and the whole app row is hidden.
            if (intents.isEmpty()) {
                appListArea.setVisibility(View.GONE);
            } else {
                AppChooserAdapter adapter = new AppChooserAdapter(context, intents, new AppChooserAdapter.AppSelectListener() {
                    @Override
                    public void onAppSelected(Intent intent) {
                        // The sheet closes before the Intent is reported, so a dialog the callback
                        // opens through this class is not closed by this tap.
                        currentDialog.dismiss();

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("share_to_app", intent);
                        if (callback != null) {
                            callback.onResult(bundle);
                        }
                    }
                });

                LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

                appList.setAdapter(adapter);
                appList.setLayoutManager(llm);

                appListArea.setVisibility(View.VISIBLE);
            }
        } else {
            appListArea.setVisibility(View.GONE);
        }

        // This adapter name shadows the app adapter, which only lives inside the branch above.
        final ShareChooserAdapter adapter = new ShareChooserAdapter(context, chatRooms);
        LinearLayoutManager llm = new LinearLayoutManager(context);

        contentList.setAdapter(adapter);
        contentList.setLayoutManager(llm);
        // Apply's enabled state follows the adapter's selection events. Its starting state comes
        // from the layout, which is why the click handler still checks for a missing selection.
        adapter.setListener(new ShareChooserAdapter.ShareChooserListener() {
            @Override
            public void onSelected() {
                btnApply.setEnabled(true);
            }

            @Override
            public void onDeselected() {
                btnApply.setEnabled(false);
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is null when nothing is chosen; the tap then does nothing and the
                // sheet stays open.
                ChatRoom chatRoom = adapter.getSelectedItem();

                if (chatRoom != null) {
                    Bundle data = new Bundle();
                    data.putString("focus_id", chatRoom.getRoomId());

                    if (callback != null) callback.onResult(data);

                    currentDialog.dismiss();
                }
            }
        });

        // A tap on the root view itself dismisses the sheet directly. A tap on the background view
        // goes through cancel() via bindDismissClicks.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
            }
        });

        bindDismissClicks(background, dialogContent);

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Waiting dialog shown while url downloads. The bytes are saved to outputPath, and the Uri
     * FileUtils gives for the saved file is returned under "image_uri". A failed save and a failed
     * request both report onResult(null), so callers must treat a null bundle as failure. Back or
     * a background tap calls onCancel.
     */
    public static void showShareLoadingDialog(final Context context, String url, final String outputPath, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_share_chooser_loading_black, null);

        View background = content.findViewById(R.id.dialog_share_chooser_loading_black_background);
        View dialogContent = content.findViewById(R.id.dialog_share_chooser_loading_black);

        // The HTTP callbacks dismiss this local copy instead of currentDialog. A late reply
        // therefore closes only this loading dialog and never one shown after it.
        final Dialog loadingDialog = currentDialog;

        HttpClient.getInstance().get(url, true, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle data) {
                byte[] binaryResult = data.getByteArray("http_result_binary");
                // The whole body is held in memory as one byte array before being written out.
                String path = FileUtils.saveBytes(binaryResult, outputPath);

                Bundle result = null;

                // saveBytes reports failure with an empty or null path; the result then stays
                // null.
                if (!TextUtils.isEmpty(path)) {
                    Uri outputUri = FileUtils.getUriForPath(path);
                    result = new Bundle();
                    result.putParcelable("image_uri", outputUri);
                }

                // The callback receives the result before the dialog closes.
                if (callback != null) callback.onResult(result);
                dismissDialog(loadingDialog);
            }

            @Override
            public void onError(String errMsg) {
                if (callback != null) callback.onResult(null);
                dismissDialog(loadingDialog);
            }
        });

        // Reached by back and by background taps, since bindDismissClicks calls cancel().
        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
                dialog.dismiss();
            }
        });

        bindDismissClicks(background, dialogContent);

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setDimAmount(0.35f);
        currentDialog.show();
    }

    /**
     * Three-way text size picker backed by FontSizeManager. Any stored level other than large or
     * extra large preselects medium. Apply logs and stores the checked size, then returns
     * onResult(null); cancel gives onCancel.
     */
    public static void showMessageFontSizeDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_message_font_size, null);

        final RadioGroup group = (RadioGroup) content.findViewById(R.id.dialog_message_font_size_group);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_message_font_size_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_message_font_size_btn_cancel);

        FontSizeManager.ScaleLevel scaleLevel = FontSizeManager.getInstance().getScale();

        int checkedId;

        switch (scaleLevel) {
            case SIZE_EXTRA_LARGE:
                checkedId = R.id.dialog_message_font_size_group_item_extra_large;
                break;
            case SIZE_LARGE:
                checkedId = R.id.dialog_message_font_size_group_item_large;
                break;
            default:
                checkedId = R.id.dialog_message_font_size_group_item_medium;
                break;
        }

        group.check(checkedId);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no button checked, the default case stores nothing, yet onResult is still
                // called below.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.dialog_message_font_size_group_item_large:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_TEXT_SIZE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.LARGE);
                        FontSizeManager.getInstance().setScale(FontSizeManager.ScaleLevel.SIZE_LARGE);
                        break;
                    case R.id.dialog_message_font_size_group_item_extra_large:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_TEXT_SIZE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.XLARGE);
                        FontSizeManager.getInstance().setScale(FontSizeManager.ScaleLevel.SIZE_EXTRA_LARGE);
                        break;
                    case R.id.dialog_message_font_size_group_item_medium:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_TEXT_SIZE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.MIDDLE);
                        FontSizeManager.getInstance().setScale(FontSizeManager.ScaleLevel.SIZE_MEDIUM);
                        break;
                    default:
                        break;
                }

                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * One-button alert. Acceptance is reported as onResult(null). Every other way out (a tap on
     * the root, back, or replacement by another show call) is reported as onCancel from the
     * dismiss listener. The window keeps its default size, since setLayout is never called.
     */
    public static void showFbFloatingAlertDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_setting_floating_messenger_alert_fb, null);

        View background = content.findViewById(R.id.dialog_setting_floating_messenger_alert_fb_background);
        View btnApply = content.findViewById(R.id.dialog_setting_floating_messenger_alert_fb_btn_apply);

        // Reset on every show so the dismiss listener of this showing starts from "not accepted".
        floatingAlertAccepted = false;

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before dismiss, since dismissing leads to the listener that
                // reads it.
                floatingAlertAccepted = true;
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        // background is found under content, so without this no-op listener, taps on it would pass
        // up to the root's dismiss handler below.
        background.setOnClickListener(noOpClickListener);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
            }
        });

        // Runs on every dismissal; only an accepted alert skips onCancel.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!floatingAlertAccepted) {
                    if (callback != null) callback.onCancel();
                }
            }
        });

        currentDialog.setContentView(content);
        currentDialog.show();
    }

    /**
     * Picks how many bubbles may show on screen. The radio labels are filled from
     * PermissionHelper.ReplyLimit and the stored limit is preselected. Apply logs and stores the
     * choice, broadcasts a change action and returns onResult(null); cancel gives onCancel.
     */
    public static void showBubbleCountLimitDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_setting_bubble_count_limit, null);

        final RadioGroup group = (RadioGroup) content.findViewById(R.id.dialog_setting_bubble_count_limit_group);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_setting_bubble_count_limit_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_setting_bubble_count_limit_btn_cancel);

        // Labels every child except the last from ReplyLimit.values() by position. The first
        // childCount-1 radio buttons must follow the enum order, and the enum must have at least
        // that many constants. With 4 children, children 0 to 2 take values()[0] to values()[2],
        // and the last keeps its layout text. Each child is cast to TextView.
        for (int i = 0; i < group.getChildCount() - 1; i++) {
            TextView item = (TextView) group.getChildAt(i);
            PermissionHelper.ReplyLimit replyLimit = PermissionHelper.ReplyLimit.values()[i];
            item.setText(String.format(context.getString(R.string.bubbleSettings_limitOnScreen_item), replyLimit.getLimit()));
        }

        PermissionHelper.ReplyLimit replyLimit = PermissionHelper.getReplyLimit();
        int checkedId;

        // LIMIT_5 and any other value fall through to the default and check the 5 button.
        switch (replyLimit) {
            case LIMIT_2:
                checkedId = R.id.dialog_setting_bubble_count_limit_2;
                break;
            case LIMIT_3:
                checkedId = R.id.dialog_setting_bubble_count_limit_3;
                break;
            case NO_LIMIT:
                checkedId = R.id.dialog_setting_bubble_count_limit_unlimited;
                break;
            default:
                checkedId = R.id.dialog_setting_bubble_count_limit_5;
                break;
        }

        group.check(checkedId);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.ReplyLimit chk = null;

                switch (group.getCheckedRadioButtonId()) {
                    case R.id.dialog_setting_bubble_count_limit_2:
                        chk = PermissionHelper.ReplyLimit.LIMIT_2;
                        break;
                    case R.id.dialog_setting_bubble_count_limit_3:
                        chk = PermissionHelper.ReplyLimit.LIMIT_3;
                        break;
                    case R.id.dialog_setting_bubble_count_limit_5:
                        chk = PermissionHelper.ReplyLimit.LIMIT_5;
                        break;
                    case R.id.dialog_setting_bubble_count_limit_unlimited:
                        chk = PermissionHelper.ReplyLimit.NO_LIMIT;
                        break;
                }

                // chk stays null if no listed button is checked; nothing is then logged or saved,
                // but the broadcast and onResult still go out. For a numeric limit, the event
                // result is built from chk.getLimit() itself. NO_LIMIT has its own result because
                // it carries no usable count.
                if (chk != null) {
                    EventResult eventResult = chk.equals(PermissionHelper.ReplyLimit.NO_LIMIT)
                            ? EventResult.BUBBLE_COUNT_LIMIT_UNLIMITED
                            : EventResult.ofInt(chk.getLimit());

                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_COUNT_LIMIT,
                            EventLabel.PAGE_BUBBLE_SETTINGS, eventResult);

                    PermissionHelper.setReplyLimit(chk);
                }

                // Broadcast on every apply, whether or not the value changed.
                BroadcastSender.sendAction(context, "action_notify_floating_messenger_bubble_count_limit_changed");

                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Picks the bubble size. The stored size is preselected, and apply logs it, stores it,
     * broadcasts the change and returns onResult(null). Cancel gives onCancel.
     */
    public static void showBubbleSizeDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_floating_messenger_bubble_size, null);

        final RadioGroup group = (RadioGroup) content.findViewById(R.id.dialog_bubble_size_group);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_bubble_size_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_bubble_size_btn_cancel);

        PermissionHelper.BubbleSize size = PermissionHelper.getBubbleSize();
        int checkedId;

        // The default label sits between NORMAL and LARGE, but a switch jumps straight to the
        // matching case. LARGE still selects the large button; only values without a case of their
        // own reach default and select medium.
        switch (size) {
            case SMALL:
                checkedId = R.id.dialog_bubble_size_group_item_small;
                break;
            case NORMAL:
            default:
                checkedId = R.id.dialog_bubble_size_group_item_medium;
                break;
            case LARGE:
                checkedId = R.id.dialog_bubble_size_group_item_large;
                break;
        }

        group.check(checkedId);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.dialog_bubble_size_group_item_small:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_SIZE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.BUBBLE_SIZE_SMALL);
                        PermissionHelper.setBubbleSize(PermissionHelper.BubbleSize.SMALL);
                        break;
                    case R.id.dialog_bubble_size_group_item_large:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_SIZE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.BUBBLE_SIZE_LARGE);
                        PermissionHelper.setBubbleSize(PermissionHelper.BubbleSize.LARGE);
                        break;
                    case R.id.dialog_bubble_size_group_item_medium:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_SIZE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.BUBBLE_SIZE_NORMAL);
                        PermissionHelper.setBubbleSize(PermissionHelper.BubbleSize.NORMAL);
                        break;
                }

                // Sent even when no listed button was checked and nothing was stored.
                BroadcastSender.sendAction(context, "action_notify_floating_messenger_bubble_size_changed");

                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Chooses text or voice as the bubble's main reply input. Voice is preselected for anything
     * but TEXT. Apply stores and logs the choice without any broadcast and returns onResult(null);
     * cancel gives onCancel.
     */
    public static void showBubbleMainInputTypeDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_setting_bubble_main_input_type, null);

        final RadioGroup group = (RadioGroup) content.findViewById(R.id.dialog_setting_bubble_main_input_type_group);

        TextView btnApply = (TextView) content.findViewById(R.id.dialog_setting_bubble_main_input_type_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_setting_bubble_main_input_type_btn_cancel);

        PermissionHelper.ReplyType replyType = PermissionHelper.getReplyType();

        int selectedRbId;

        switch (replyType) {
            case TEXT:
                selectedRbId = R.id.dialog_setting_bubble_main_input_type_group_item_text;
                break;
            case VOICE:
            default:
                selectedRbId = R.id.dialog_setting_bubble_main_input_type_group_item_voice;
                break;
        }

        group.check(selectedRbId);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.dialog_setting_bubble_main_input_type_group_item_text:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_MAIN_INPUT_TYPE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.MAIN_INPUT_TYPE_TEXT);
                        PermissionHelper.setReplyType(PermissionHelper.ReplyType.TEXT);
                        break;
                    case R.id.dialog_setting_bubble_main_input_type_group_item_voice:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_MAIN_INPUT_TYPE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.MAIN_INPUT_TYPE_VOICE);
                        PermissionHelper.setReplyType(PermissionHelper.ReplyType.VOICE);
                        break;
                }

                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Chooses between manual sending and the two auto-send modes. A stored MANUAL, or any other
     * mode, preselects manual. Apply logs, stores and returns onResult(null); cancel gives
     * onCancel.
     */
    public static void showBubbleSendTypeDialog(Context context, final DialogCallback callback) {
        // The SHOW event is logged on every open, before the previous dialog is closed.
        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_WAY_TO_SEND, EventLabel.PAGE_BUBBLE_SETTINGS, EventResult.SHOW);

        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_setting_bubble_send_type, null);

        final RadioGroup group = (RadioGroup) content.findViewById(R.id.dialog_setting_bubble_send_type_group);

        TextView btnApply = (TextView) content.findViewById(R.id.dialog_setting_bubble_send_type_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_setting_bubble_send_type_btn_cancel);

        PermissionHelper.AutoSendMode autoSendMode = PermissionHelper.getAutoSendMode();

        int groupCheckedId;

        switch (autoSendMode) {
            case AUTO_SEND_5:
                groupCheckedId = R.id.dialog_setting_bubble_send_type_auto_5_text;
                break;
            case AUTO_SEND_3:
                groupCheckedId = R.id.dialog_setting_bubble_send_type_auto_3_text;
                break;
            case MANUAL:
            default:
                groupCheckedId = R.id.dialog_setting_bubble_send_type_manual_text;
        }

        group.check(groupCheckedId);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.dialog_setting_bubble_send_type_auto_5_text:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_WAY_TO_SEND, EventLabel.PAGE_BUBBLE_SETTINGS, EventResult.SEND_COUNTING_5);
                        PermissionHelper.setAutoSendMode(PermissionHelper.AutoSendMode.AUTO_SEND_5);
                        break;
                    case R.id.dialog_setting_bubble_send_type_auto_3_text:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_WAY_TO_SEND, EventLabel.PAGE_BUBBLE_SETTINGS, EventResult.SEND_COUNTING_3);
                        PermissionHelper.setAutoSendMode(PermissionHelper.AutoSendMode.AUTO_SEND_3);
                        break;
                    case R.id.dialog_setting_bubble_send_type_manual_text:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_WAY_TO_SEND, EventLabel.PAGE_BUBBLE_SETTINGS, EventResult.SEND_ACTIVE);
                        PermissionHelper.setAutoSendMode(PermissionHelper.AutoSendMode.MANUAL);
                        break;
                }

                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Picks 3, 5 or 7 for the message list size. The same three numbers appear in the labels here,
     * in the preselect switch and in the apply handler. A change to one needs the matching change
     * in the other two places.
     */
    public static void showMsgListSizeDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_floating_messenger_msg_list_size, null);

        final RadioGroup group = (RadioGroup) content.findViewById(R.id.msg_list_size_group);
        final RadioButton less = (RadioButton) content.findViewById(R.id.msg_list_size_less);
        final RadioButton normal = (RadioButton) content.findViewById(R.id.msg_list_size_normal);
        final RadioButton more = (RadioButton) content.findViewById(R.id.msg_list_size_more);

        TextView btnApply = (TextView) content.findViewById(R.id.msg_list_size_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.msg_list_size_btn_cancel);

        less.setText(String.valueOf(3));
        normal.setText(String.valueOf(5));
        more.setText(String.valueOf(7));

        int checkedId;

        // A stored size other than 3 or 7 preselects the middle button, 5.
        switch (PermissionHelper.getMsgListSize()) {
            case 3:
                checkedId = R.id.msg_list_size_less;
                break;
            case 7:
                checkedId = R.id.msg_list_size_more;
                break;
            default:
                checkedId = R.id.msg_list_size_normal;
                break;
        }

        group.check(checkedId);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the checkedId computed for preselection; it holds the button
                // checked at click time.
                int checkedId = group.getCheckedRadioButtonId();
                switch (checkedId) {
                    case R.id.msg_list_size_more:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTING_MSG_LIST_SIZE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.MSG_LIST_SIZE_MORE);
                        PermissionHelper.setMsgListSize(7);
                        break;
                    case R.id.msg_list_size_less:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTING_MSG_LIST_SIZE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.MSG_LIST_SIZE_LESS);
                        PermissionHelper.setMsgListSize(3);
                        break;
                    case R.id.msg_list_size_normal:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTING_MSG_LIST_SIZE, EventLabel.PAGE_OTHER_SETTINGS, EventResult.MSG_LIST_SIZE_NORMAL);
                        PermissionHelper.setMsgListSize(5);
                        break;
                    default:
                        break;
                }

                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * One-button prompt about the overlay permission. Apply gives onResult(null). There is no
     * cancel listener, so a back press is silent to the caller.
     */
    public static void showOverlayPermissionDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_permission_overlay, null);

        TextView btnOk = (TextView) content.findViewById(R.id.dialog_permission_overlay_btn_apply);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * The same one-button form, with help text chosen by device manufacturer. Three brands get
     * their own string and every other maker gets the generic one. Apply gives onResult(null);
     * back calls nothing.
     */
    public static void showOverlayPermissionAlertDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_permission_overlay_alert, null);

        TextView note = (TextView) content.findViewById(R.id.dialog_permission_overlay_alert_content);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_permission_overlay_alert_btn_apply);

        String text;

        switch (ManufacturerHelper.getManufacturer()) {
            case HUAWEI:
                text = context.getString(R.string.bubble_FQA_tip2_huawei);
                break;
            case OPPO:
                text = context.getString(R.string.bubble_FQA_tip2_oppo);
                break;
            case XIAOMI:
                text = context.getString(R.string.bubble_FQA_tip2_xiaomi);
                break;
            default:
                text = context.getString(R.string.bubble_FQA_tip2);
                break;
        }

        note.setText(text);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Tries the Play Services error dialog for errorCode first. Any exception there falls back to
     * an in-app dialog whose button opens the store link from resources. That includes the
     * NullPointerException when getErrorDialog returns null for a code it cannot resolve. Both
     * paths use request code 102, so the activity sees the same code either way. It takes an
     * Activity because startActivityForResult needs one; no callback is involved.
     */
    public static void showGooglePlayServiceDialog(final Activity context, GoogleApiAvailability apiAvailability, int errorCode) {
        dismissCurrent();

        try {
            // getErrorDialog builds the system's own resolution dialog, which is stored in
            // currentDialog so dismiss() can close it later.
            currentDialog = apiAvailability.getErrorDialog(context, errorCode, 102);
            currentDialog.show();
        } catch (Exception e) {
            // fall back to an own dialog when the Play Services one can't be shown
            currentDialog = new Dialog(context);
            currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            currentDialog.setCancelable(true);
            currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            View content = LayoutInflater.from(context).inflate(R.layout.dialog_update_google_play_service, null);

            TextView textDes = (TextView) content.findViewById(R.id.dialog_update_google_play_service_content);
            TextView btnOk = (TextView) content.findViewById(R.id.dialog_update_google_play_service_btn_apply);

            // The app's name is formatted into the text from resources rather than written into
            // the string.
            textDes.setText(String.format(context.getString(R.string.dialog_update_google_play_service_content), context.getString(R.string.app_name)));

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL comes from a string resource; the dialog closes after the store
                    // activity is started.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.market_google_play_service)));
                    context.startActivityForResult(intent, 102);

                    currentDialog.dismiss();
                }
            });

            currentDialog.setContentView(content);
            currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            currentDialog.show();
        }
    }

    /**
     * Public way for callers to close the current primary dialog; secondaryDialog is left
     * untouched.
     */
    public static void dismiss() {
        dismissCurrent();
    }

    /**
     * Explains why a permission is about to be requested. Apply gives onResult(null), and back
     * gives onCancel through the cancel listener.
     */
    public static void showPermissionRationaleDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_permission_request_rationale, null);

        TextView btnOk = (TextView) content.findViewById(R.id.dialog_permission_request_rationale_btn_apply);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
                // The dismiss repeats what cancel() already does; dismissing a dialog that is
                // already closing has no further effect.
                dialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Editor for a canned reply, prefilled with text. Unlike the message editors, the empty check
     * does not trim, so a reply of only spaces is accepted. A truly empty field shows a toast
     * through the context, which is cast to ServiceBoundActivity, and keeps the dialog open. The
     * result key is "canned_msg_text".
     */
    public static void showEditCannedMsgDialog(Context context, final String text, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_edit_bubble_canned_msg, null);

        final EditText inputMsg = (EditText) content.findViewById(R.id.dialog_edit_bubble_canned_msg_input);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_edit_bubble_canned_msg_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_edit_bubble_canned_msg_btn_cancel);

        inputMsg.setText(text);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No trim here: "  " passes, and only "" is rejected.
                String inputText = inputMsg.getText().toString();
                if (!TextUtils.isEmpty(inputText)) {
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("canned_msg_text", inputText);
                        callback.onResult(bundle);
                    }
                    currentDialog.dismiss();
                } else {
                    ((ServiceBoundActivity) context).showToast(context.getString(R.string.bubbles_canned_response_toast_nullMsg));
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();

        currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Same as showEditCannedMsgDialog but starting from an empty field. The text is returned under
     * "canned_msg_text", and cancel gives onCancel.
     */
    public static void showAddCannedMsgDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_add_bubble_canned_msg, null);

        final EditText inputMsg = (EditText) content.findViewById(R.id.dialog_add_bubble_canned_msg_input);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_add_bubble_canned_msg_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_add_bubble_canned_msg_btn_cancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputText = inputMsg.getText().toString();
                if (!TextUtils.isEmpty(inputText)) {
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("canned_msg_text", inputText);
                        callback.onResult(bundle);
                    }
                    currentDialog.dismiss();
                } else {
                    ((ServiceBoundActivity) context).showToast(context.getString(R.string.bubbles_canned_response_toast_nullMsg));
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();

        currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Asks the user to install the wearable companion named wearableName. Apply gives
     * onResult(null), and back gives onCancel.
     */
    public static void showInstallWearableDialog(Context context, String wearableName, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_install_android_wearable, null);

        TextView textContent = (TextView) content.findViewById(R.id.dialog_install_android_wearable_content);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_install_android_wearable_btn_apply);

        textContent.setText(String.format(context.getString(R.string.dialog_install_android_wearable_content), wearableName));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Chooses the corner where bubbles appear by default. Upper right is preselected for
     * UPPER_RIGHT and for any unlisted value. Apply logs, stores and broadcasts the change before
     * onResult(null); cancel gives onCancel.
     */
    public static void showBubbleDefaultPositionDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_bubble_default_position, null);

        final RadioGroup group = (RadioGroup) content.findViewById(R.id.dialog_bubble_default_position_group);

        TextView btnApply = (TextView) content.findViewById(R.id.dialog_bubble_default_position_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_bubble_default_position_btn_cancel);

        PermissionHelper.BubblePosition bubblePosition = PermissionHelper.getBubblePosition();

        int selectedRbId;

        switch (bubblePosition) {
            case LOWER_RIGHT:
                selectedRbId = R.id.dialog_bubble_default_position_group_item_lower_right;
                break;
            case LOWER_LEFT:
                selectedRbId = R.id.dialog_bubble_default_position_group_item_lower_left;
                break;
            case UPPER_LEFT:
                selectedRbId = R.id.dialog_bubble_default_position_group_item_upper_left;
                break;
            case UPPER_RIGHT:
            default:
                selectedRbId = R.id.dialog_bubble_default_position_group_item_upper_right;
                break;
        }

        group.check(selectedRbId);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.dialog_bubble_default_position_group_item_lower_right:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_DEFAULT_POSITION, EventLabel.PAGE_OTHER_SETTINGS, EventResult.LOWER_RIGHT);
                        PermissionHelper.setBubblePosition(PermissionHelper.BubblePosition.LOWER_RIGHT);
                        break;
                    case R.id.dialog_bubble_default_position_group_item_lower_left:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_DEFAULT_POSITION, EventLabel.PAGE_OTHER_SETTINGS, EventResult.LOWER_LEFT);
                        PermissionHelper.setBubblePosition(PermissionHelper.BubblePosition.LOWER_LEFT);
                        break;
                    case R.id.dialog_bubble_default_position_group_item_upper_left:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_DEFAULT_POSITION, EventLabel.PAGE_OTHER_SETTINGS, EventResult.UPPER_LEFT);
                        PermissionHelper.setBubblePosition(PermissionHelper.BubblePosition.UPPER_LEFT);
                        break;
                    case R.id.dialog_bubble_default_position_group_item_upper_right:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_DEFAULT_POSITION, EventLabel.PAGE_OTHER_SETTINGS, EventResult.UPPER_RIGHT);
                        PermissionHelper.setBubblePosition(PermissionHelper.BubblePosition.UPPER_RIGHT);
                        break;
                }

                // Broadcast whether or not a listed button was checked.
                BroadcastSender.sendAction(context, "action_notify_bubble_default_position_changed");

                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Generic one-button alert whose title, body and button label all come from the caller. Apply
     * gives onResult(null), and back gives onCancel.
     */
    public static void showEnableBotDialog(Context context, String title, String content, String button, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View dialogContent = LayoutInflater.from(context).inflate(R.layout.dialog_alert_enable_bot, null);

        TextView txtTitle = (TextView) dialogContent.findViewById(R.id.dialog_alert_enable_bot_title);
        TextView txtContent = (TextView) dialogContent.findViewById(R.id.dialog_alert_enable_bot_des);
        TextView txtButton = (TextView) dialogContent.findViewById(R.id.dialog_alert_enable_bot_btn_apply);

        txtTitle.setText(title);
        txtContent.setText(content);
        txtButton.setText(button);

        txtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
            }
        });

        currentDialog.setContentView(dialogContent);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Form for setting up a mission. The user picks a target from sugarApps in a stacked chooser
     * and sets three spinner options, then confirms. Confirm may first ask for agreement,
     * depending on BotManager.isDjIntroShown(). It then delivers the target and options as
     * Parcelables under "user", "times", "frequence" and "from_time". Every exit that is not a
     * confirmation goes through notifyDialogCancel with a DialogCancelType.
     */
    public static void showAssignMissionDialog(Context context, List<Object> sugarApps, final BundleDialogCallback callback) {
        // Logged on each open, before any earlier dialog is closed.
        ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING, EventAction.WOMBAT_OPERATING_MISSION_SETTING_COMPLETE, EventResult.SHOW);

        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_wombat_assign_mission, null);

        View userArea = content.findViewById(R.id.dialog_wombat_assign_mission_user_area);
        final TextView txtUserName = (TextView) content.findViewById(R.id.dialog_wombat_assign_mission_user_name);
        Spinner spnTimes = (Spinner) content.findViewById(R.id.dialog_wombat_assign_mission_times);
        Spinner spnFrequence = (Spinner) content.findViewById(R.id.dialog_wombat_assign_mission_frequence);
        Spinner spnFromTime = (Spinner) content.findViewById(R.id.dialog_wombat_assign_mission_from_time);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_wombat_assign_mission_btn_cancel);
        final TextView btnApply = (TextView) content.findViewById(R.id.dialog_wombat_assign_mission_btn_apply);

        // A one-element array so the anonymous listeners can replace the chosen target; a captured
        // local would have to stay effectively final.
        final Object[] user = new Object[1];

        // Each spinner lists the labels of its MissionOption. The position chosen later indexes
        // the same option list, so labels and options must stay in the same order.
        ArrayAdapter<String> adpTimes = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, WombatMissionManager.MissionOption.TIMES.getLabels());
        ArrayAdapter<String> adpFrequence = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, WombatMissionManager.MissionOption.FREQUENCE.getLabels());
        ArrayAdapter<String> adpFromTime = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, WombatMissionManager.MissionOption.FROM_TIME.getLabels());

        spnTimes.setAdapter(adpTimes);
        spnFrequence.setAdapter(adpFrequence);
        spnFromTime.setAdapter(adpFromTime);

        // Each spinner starts on its second entry, index 1, so every option list needs at least
        // two labels.
        spnTimes.setSelection(1);
        spnFrequence.setSelection(1);
        spnFromTime.setSelection(1);

        // Confirm stays disabled until a target has been chosen, so user[0] is set whenever it can
        // be pressed.
        btnApply.setEnabled(false);

        userArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty list skips the chooser and shows the not-found notice. Its OK
                // closes the form too and reports RECORD_NOT_FOUND. Closing the notice with back
                // does nothing, which leaves the form open.
                if (sugarApps == null || sugarApps.isEmpty()) {
                    showRecordNotFoundDialog(context, new DialogCallback() {
                        @Override
                        public void onResult(Bundle data) {
                            currentDialog.dismiss();
                            notifyDialogCancel(callback, WombatMissionManager.DialogCancelType.RECORD_NOT_FOUND);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else {
                    showUserChooserDialog(context, sugarApps, new DialogCallback() {
                        @Override
                        public void onResult(Bundle data) {
                            // A null bundle is ignored. A bundle without a "user" entry clears the
                            // choice and disables confirm again.
                            if (data != null) {
                                Parcelable object = null;
                                if (data.containsKey("user")) {
                                    object = data.getParcelable("user");
                                }

                                if (object == null) {
                                    user[0] = null;
                                    btnApply.setEnabled(false);
                                } else {
                                    btnApply.setEnabled(true);
                                    user[0] = object;

                                    // An object is shown by sender name as a CrossAppContact only
                                    // while FeatureFlags allows cross-app contacts. Otherwise it
                                    // is cast to ChatRoom, so with the flag off every entry must
                                    // be a ChatRoom.
                                    if (FeatureFlags.isCrossAppEnabled() && object instanceof CrossAppContact) {
                                        CrossAppContact sugar = (CrossAppContact) object;
                                        txtUserName.setText(sugar.getSenderName());
                                    } else {
                                        ChatRoom room = (ChatRoom) object;
                                        txtUserName.setText(room.getDisplayName());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling the chooser is handled like having no records: the same
                            // not-found notice follows, and its OK ends the whole form.
                            showRecordNotFoundDialog(context, new DialogCallback() {
                                @Override
                                public void onResult(Bundle data) {
                                    currentDialog.dismiss();
                                    notifyDialogCancel(callback, WombatMissionManager.DialogCancelType.RECORD_NOT_FOUND);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }
                    });
                }
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spinner positions index straight into each option list; the resulting values are
                // logged as integers before the form closes.
                final DurationText times = WombatMissionManager.MissionOption.TIMES.getOption(spnTimes.getSelectedItemPosition());
                final DurationText frequence = WombatMissionManager.MissionOption.FREQUENCE.getOption(spnFrequence.getSelectedItemPosition());
                final DurationText fromTime = WombatMissionManager.MissionOption.FROM_TIME.getOption(spnFromTime.getSelectedItemPosition());

                ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING, EventAction.WOMBAT_OPERATING_MISSION_SETTING_TIMES, EventResult.ofInt(times.getValue()));
                ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING, EventAction.WOMBAT_OPERATING_MISSION_SETTING_FREQUENCE, EventResult.ofInt(frequence.getValue()));
                ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING, EventAction.WOMBAT_OPERATING_MISSION_SETTING_FROM_TIME, EventResult.ofInt(fromTime.getValue()));

                // The form closes before the agreement step, which then takes currentDialog for
                // itself.
                currentDialog.dismiss();

                if (callback != null) {
                    // When isDjIntroShown() is true, the user must agree first, and the bundle is
                    // built only after agreement. Otherwise it goes out at once. With a null
                    // callback, nothing follows the dismiss at all.
                    if (BotManager.isDjIntroShown()) {
                        showAuthorizationDialog(context, new DialogCallback() {
                            @Override
                            public void onResult(Bundle data) {
                                currentDialog.dismiss();

                                Bundle bundle = new Bundle();
                                // user[0] holds either a CrossAppContact or a ChatRoom and is cast
                                // to Parcelable for the bundle.
                                bundle.putParcelable("user", (Parcelable) user[0]);
                                bundle.putParcelable("times", times);
                                bundle.putParcelable("frequence", frequence);
                                bundle.putParcelable("from_time", fromTime);

                                callback.onResult(bundle);
                            }

                            @Override
                            public void onCancel() {
                                currentDialog.dismiss();

                                // Refusing agreement ends the flow with its own cancel type, so
                                // the caller can tell it from a plain cancel.
                                notifyDialogCancel(callback, WombatMissionManager.DialogCancelType.DISAGREE_AUTHORIZATION);
                            }
                        });
                    } else {
                        currentDialog.dismiss();

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("user", (Parcelable) user[0]);
                        bundle.putParcelable("times", times);
                        bundle.putParcelable("frequence", frequence);
                        bundle.putParcelable("from_time", fromTime);

                        callback.onResult(bundle);
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();

                notifyDialogCancel(callback, WombatMissionManager.DialogCancelType.USER_CLICK);
            }
        });

        // Back counts as a user cancel, the same as the cancel button.
        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

                notifyDialogCancel(callback, WombatMissionManager.DialogCancelType.USER_CLICK);
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Wraps the reason as a Serializable under "dialog_cancel_type", so one onCancel method can
     * tell the three exits apart. A null callback is skipped.
     */
    private static void notifyDialogCancel(BundleDialogCallback callback, WombatMissionManager.DialogCancelType dialogCancelType) {
        if (callback != null) {
            Bundle data = new Bundle();
            data.putSerializable("dialog_cancel_type", dialogCancelType);
            callback.onCancel(data);
        }
    }

    /**
     * Stacked list of candidate targets, shown in secondaryDialog so the assignment form
     * underneath keeps currentDialog. Apply is enabled only while the adapter reports a selection,
     * and returns it under "user"; each item must therefore be Parcelable. Cancel gives onCancel.
     */
    private static void showUserChooserDialog(Context context, List<Object> sugarApps, final DialogCallback callback) {
        ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING, EventAction.WOMBAT_OPERATING_SELECT_TARGET, EventResult.SHOW);

        // Closing the previous stacked dialog first keeps at most one open in secondaryDialog.
        dismissDialog(secondaryDialog);

        secondaryDialog = new Dialog(context);
        secondaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        secondaryDialog.setCancelable(true);
        secondaryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_wombat_assign_mission_user_chooser, null);

        RecyclerView contentArea = (RecyclerView) content.findViewById(R.id.user_chooser_content);
        TextView btnCancel = (TextView) content.findViewById(R.id.user_chooser_btn_cancel);
        final TextView btnApply = (TextView) content.findViewById(R.id.user_chooser_btn_apply);

        final UserChooserAdapter adapter = new UserChooserAdapter(context, sugarApps);
        LinearLayoutManager manager = new LinearLayoutManager(context);

        contentArea.setAdapter(adapter);
        contentArea.setLayoutManager(manager);

        btnApply.setEnabled(false);
        adapter.setCallback(new UserChooserAdapter.SelectionListener() {
            @Override
            public void onSelected() {
                btnApply.setEnabled(true);
            }

            @Override
            public void onDeselected() {
                btnApply.setEnabled(false);
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING, EventAction.WOMBAT_OPERATING_SELECT_TARGET, EventResult.CONFIRM);

                // Closes before reporting. If nothing is selected at that moment, neither a result
                // nor a cancel is reported.
                secondaryDialog.dismiss();

                if (callback != null) {
                    Object user = adapter.getSelectedItem();

                    if (user != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("user", (Parcelable) user);

                        callback.onResult(bundle);
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged as NOT_FOUND: cancelling the chooser counts as not finding the target,
                // which matches how showAssignMissionDialog reacts to it.
                ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING, EventAction.WOMBAT_OPERATING_SELECT_TARGET, EventResult.NOT_FOUND);

                secondaryDialog.dismiss();
                if (callback != null) callback.onCancel();
            }
        });

        secondaryDialog.setContentView(content);
        secondaryDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secondaryDialog.show();
    }

    /**
     * Stacked notice that no candidate exists. OK gives onResult(null), which the form's callers
     * use to close the form as well. Back gives onCancel, which those callers leave empty.
     */
    private static void showRecordNotFoundDialog(Context context, final DialogCallback callback) {
        dismissDialog(secondaryDialog);

        secondaryDialog = new Dialog(context);
        secondaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        secondaryDialog.setCancelable(true);
        secondaryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_wombat_assign_mission_record_not_found, null);

        TextView btnOk = (TextView) content.findViewById(R.id.record_not_found_btn_apply);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);

                secondaryDialog.dismiss();
            }
        });

        // Back reaches here, and the notice closes on its own because it is cancelable.
        secondaryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
            }
        });

        secondaryDialog.setContentView(content);
        secondaryDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secondaryDialog.show();
    }

    /**
     * Agreement step before a mission is saved. It takes over currentDialog from the already
     * dismissed form. Agree logs AGREE, applies the checkbox and calls onResult. The refuse button
     * and back both log DISAGREE and call onCancel.
     */
    private static void showAuthorizationDialog(Context context, final DialogCallback callback) {
        ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING, EventAction.WOMBAT_OPERATING_AUTHORIZATION, EventResult.SHOW);

        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_base_with_do_not_show_again, null);

        TextView txtTitle = (TextView) content.findViewById(R.id.dialog_title);
        TextView txtContent = (TextView) content.findViewById(R.id.dialog_content);
        final CheckBox chkDoNotShowAgain = (CheckBox) content.findViewById(R.id.dialog_checkbox_do_not_show_again);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_btn_cancel);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_btn_apply);

        // Resource ids are passed straight to setText, so this generic layout is filled entirely
        // from code.
        txtTitle.setText(R.string.bot_wombat_setAgreeDialog_title);
        txtContent.setText(R.string.bot_wombat_setAgreeDialog_content);
        chkDoNotShowAgain.setText(R.string.bot_wombat_setAgreeDialog_notShow);
        btnCancel.setText(R.string.bot_wombat_setAgreeDialog_btn_no);
        btnApply.setText(R.string.bot_wombat_setAgreeDialog_bt_ok);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING, EventAction.WOMBAT_OPERATING_AUTHORIZATION, EventResult.AGREE);

                // The checkbox is read only on agree; refusing leaves the stored state unchanged.
                if (chkDoNotShowAgain.isChecked()) {
                    BotManager.setDjIntroShown(false);
                }

                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING, EventAction.WOMBAT_OPERATING_AUTHORIZATION, EventResult.DISAGREE);

                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING, EventAction.WOMBAT_OPERATING_AUTHORIZATION, EventResult.DISAGREE);

                if (callback != null) callback.onCancel();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Multi-select list of candidates from two sources, imItems and ruItems. Apply splits the
     * selection by type into "im_object" for CrossAppContact items and "ru_object" for ChatRoom
     * items. Both keys are always present, possibly empty, and items of any other type are
     * dropped. Cancel gives onCancel.
     */
    public static void showRemoteCandidateDialog(Context context, List<Labeled> imItems, List<Labeled> ruItems, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_remote_candidate_chooser, null);

        View background = content.findViewById(R.id.dialog_remote_candidate_chooser_background);
        View dialogContent = content.findViewById(R.id.dialog_remote_candidate_chooser);

        TextView txtTitle = (TextView) content.findViewById(R.id.dialog_remote_candidate_chooser_title);
        RecyclerView listItems = (RecyclerView) content.findViewById(R.id.dialog_remote_candidate_chooser_list);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_remote_candidate_chooser_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_remote_candidate_chooser_btn_cancel);

        btnApply.setEnabled(false);

        txtTitle.setText(R.string.remoteDj_userPicker_title);
        btnApply.setText(R.string.common_dialog_okDoIt);
        btnCancel.setText(R.string.common_dialog_cancel);

        final RemoteCandidateChooserAdapter adapter = new RemoteCandidateChooserAdapter(context, imItems, ruItems);
        RecyclerView.LayoutManager llm = new NoPredictiveAnimationManager(context);

        listItems.setAdapter(adapter);
        listItems.setLayoutManager(llm);

        // Recomputed from the adapter's current selection right after the adapter is attached, so
        // any item that starts selected overrides the disable above.
        btnApply.setEnabled(adapter.getSelectedItems().size() > 0);

        adapter.setOnItemSelectListener(new RemoteCandidateChooserAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(Object labeled) {
                // Recomputed on every selection event, so apply is enabled exactly while at least
                // one item is chosen.
                btnApply.setEnabled(adapter.getSelectedItems().size() > 0);
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> selectedItems = adapter.getSelectedItems();
                ArrayList<CrossAppContact> selectedImItems = new ArrayList<>();
                ArrayList<ChatRoom> selectedRuItems = new ArrayList<>();

                // Items are sorted by runtime type, so the order within each list follows the
                // adapter's selection order.
                for (Object item : selectedItems) {
                    if (item instanceof CrossAppContact) {
                        selectedImItems.add((CrossAppContact) item);
                    } else if (item instanceof ChatRoom) {
                        selectedRuItems.add((ChatRoom) item);
                    }
                }

                Bundle result = new Bundle();
                result.putParcelableArrayList("im_object", selectedImItems);
                result.putParcelableArrayList("ru_object", selectedRuItems);

                if (callback != null) callback.onResult(result);

                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        // A tap on the root view dismisses directly; background taps go through cancel() via
        // bindDismissClicks.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
            }
        });

        bindDismissClicks(background, dialogContent);

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * One-button notice built on the shared single-button alert layout. Apply gives
     * onResult(null), and back gives onCancel.
     */
    public static void showNoFriendAlertDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_base_alert_1btn, null);

        TextView txtTitle = (TextView) content.findViewById(R.id.dialog_alert_title);
        TextView txtContent = (TextView) content.findViewById(R.id.dialog_alert_des);
        TextView txtButton = (TextView) content.findViewById(R.id.dialog_alert_btn_apply);

        txtTitle.setText(R.string.remoteDj_pickUser_noFri_title);
        txtContent.setText(R.string.remoteDj_pickUser_noFri_body);
        txtButton.setText(R.string.remoteDj_pickUser_noFri_btn);

        txtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Intro dialog with a checkbox. The box is read only when the button is pressed; a ticked box
     * calls BotManager.setRemoteServiceOn(false) before onResult. Back gives onCancel and ignores
     * the box.
     */
    public static void showRemoteDjIntroDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_bot_remote_dj_introduction, null);

        final CheckBox chkDoNotShowAgain = (CheckBox) content.findViewById(R.id.dialog_checkbox_do_not_show_again);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_bot_remote_dj_introduction_apply);

        chkDoNotShowAgain.setText(R.string.common_dialog_dontShowItAgain);
        btnApply.setText(R.string.common_dialog_okGotIt);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkDoNotShowAgain.isChecked()) {
                    BotManager.setRemoteServiceOn(false);
                }

                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Two-button confirmation built on the shared alert layout. Apply gives onResult(null), while
     * the cancel button and back both give onCancel.
     */
    public static void showRemoteDjTurnOffDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_base_alert, null);

        TextView txtTitle = (TextView) content.findViewById(R.id.dialog_alert_title);
        TextView txtContent = (TextView) content.findViewById(R.id.dialog_alert_des);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_alert_btn_cancel);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_alert_btn_apply);

        txtTitle.setText(R.string.remoteDj_turnOff_dialog_title);
        txtContent.setText(R.string.remoteDj_turnOff_dialog_body);
        btnApply.setText(R.string.common_dialog_okDoIt);
        btnCancel.setText(R.string.common_dialog_cancel);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Single-button notice; only apply calls back, and back is silent.
     */
    public static void showBotUpdateListDialog(Context context, final DialogCallback callback) {
        dismissDialog(currentDialog);

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_bot_update_list, null);

        TextView btnApply = (TextView) content.findViewById(R.id.dialog_bot_update_list_btn_apply);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Single-button invitation with labeledDisplayName formatted into the text. Apply gives
     * onResult(null), and back calls nothing.
     */
    public static void showTurnOnBubbleDialog(Context context, String labeledDisplayName, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_contact_list_turn_on_bubble, null);

        TextView btnApply = (TextView) content.findViewById(R.id.dialog_contact_list_turn_on_bubble_btn_apply);
        TextView txtContent = (TextView) content.findViewById(R.id.dialog_contact_list_turn_on_bubble_content);

        txtContent.setText(String.format(context.getString(R.string.myFri_add_inviteBubble_dialog_content), labeledDisplayName));

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Two-button prompt naming botName. Apply gives onResult(null), the cancel button gives
     * onCancel, and back calls nothing.
     */
    public static void showBotUpdateAppDialog(Context context, String botName, final DialogCallback callback) {
        dismissDialog(currentDialog);

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_bot_update_app, null);

        TextView txtContent = (TextView) content.findViewById(R.id.dialog_bot_update_app_content);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_bot_update_app_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_bot_update_app_btn_cancel);

        txtContent.setText(String.format(context.getString(R.string.myFri_bots_upgrade_dialog_content), botName));

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Two-button confirmation with the contact name formatted into the warning. Apply gives
     * onResult(null), cancel gives onCancel, and back calls nothing.
     */
    public static void showBlockContactDialog(Context context, String labeledDisplayName, final DialogCallback callback) {
        dismissDialog(currentDialog);

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_contact_list_block, null);

        TextView txtContent = (TextView) content.findViewById(R.id.dialog_contact_list_block_content);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_contact_list_block_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_contact_list_block_btn_cancel);

        txtContent.setText(String.format(context.getString(R.string.fri_block_warn), labeledDisplayName));

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Mirror of showBlockContactDialog with the unblock text and layout. Apply gives
     * onResult(null), cancel gives onCancel, and back calls nothing.
     */
    public static void showUnblockContactDialog(Context context, String labeledDisplayName, final DialogCallback callback) {
        dismissDialog(currentDialog);

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_contact_list_unblock, null);

        TextView txtContent = (TextView) content.findViewById(R.id.dialog_contact_list_unblock_content);
        TextView btnApply = (TextView) content.findViewById(R.id.dialog_contact_list_unblock_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_contact_list_unblock_btn_cancel);

        txtContent.setText(String.format(context.getString(R.string.fri_unblock_dialog_des), labeledDisplayName));

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);
                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Confirmation about auto play with a checkbox. A ticked box turns off auto play on
     * notification, but only when OK is pressed; cancel gives onCancel and ignores the box.
     */
    public static void showAutoPlayDialog(Context context, final DialogCallback callback) {
        dismissDialog(currentDialog);

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_setting_msg_auto_play, null);

        final CheckBox chkDoNotShowAgain = (CheckBox) content.findViewById(R.id.dialog_setting_msg_auto_play_do_not_show_again);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_setting_msg_auto_play_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_setting_msg_auto_play_btn_cancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkDoNotShowAgain.isChecked()) {
                    AutoPlayManager.getInstance().setAutoPlayOnNotification(false);
                }

                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Entry for a new custom term from an empty field. Non-empty text returns under "text". Empty
     * text shows the canned-reply empty toast through the context cast to ServiceBoundActivity and
     * keeps the dialog open.
     */
    public static void showAddCustomizedTermDialog(Context context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_add_term_love_customized, null);

        final EditText inputTerm = (EditText) content.findViewById(R.id.dialog_add_term_love_customized_input);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_add_term_love_customized_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_add_term_love_customized_btn_cancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputText = inputTerm.getText().toString();
                if (!TextUtils.isEmpty(inputText)) {
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("text", inputText);
                        callback.onResult(bundle);
                    }
                    currentDialog.dismiss();
                } else {
                    ((ServiceBoundActivity) context).showToast(context.getString(R.string.bubbles_canned_response_toast_nullMsg));
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();

        currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Editor for an existing term, with the same checks and result key as
     * showAddCustomizedTermDialog.
     */
    public static void showEditCustomizedTermDialog(Context context, final String term, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_edit_term_love_customized, null);

        final EditText inputTerm = (EditText) content.findViewById(R.id.dialog_edit_term_love_customized_input);
        TextView btnOk = (TextView) content.findViewById(R.id.dialog_edit_term_love_customized_btn_apply);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_edit_term_love_customized_btn_cancel);

        inputTerm.setText(term);
        // term must be non-null, since its length places the caret after the prefilled text;
        // "dear" puts it at 4.
        inputTerm.setSelection(term.length());

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputText = inputTerm.getText().toString();
                if (!TextUtils.isEmpty(inputText)) {
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("text", inputText);
                        callback.onResult(bundle);
                    }
                    currentDialog.dismiss();
                } else {
                    ((ServiceBoundActivity) context).showToast(context.getString(R.string.bubbles_canned_response_toast_nullMsg));
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();

        currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Shown when the recognition limit is reached, with the limit count from AppPreferences
     * formatted into the body. It takes a BaseActivity because apply navigates to
     * SubGolden1Activity after onResult. Both the open and the apply are logged.
     */
    public static void showReachLimitsDialog(final BaseActivity context, final DialogCallback callback) {
        ReportTracker.getInstance().sendEvent(EventCategory.SUBSCRIPTIONS, EventAction.SUBSCRIPTIONS_REACH_LIMITS, EventResult.SHOW);

        dismissDialog(currentDialog);

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View dialogContent = LayoutInflater.from(context).inflate(R.layout.dialog_sub_golden_1_recognize_unavailable, null);

        TextView txtContent = (TextView) dialogContent.findViewById(R.id.dialog_sub_golden_1_recognize_unavailable_content);
        View btnApply = dialogContent.findViewById(R.id.dialog_sub_golden_1_recognize_unavailable_btn_apply);

        txtContent.setText(String.format(context.getString(R.string.golden_limiteVoice_dialog_body), AppPreferences.getInstance().getLimitRecognizeCount()));

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportTracker.getInstance().sendEvent(EventCategory.SUBSCRIPTIONS, EventAction.SUBSCRIPTIONS_REACH_LIMITS, EventResult.DONE);

                if (callback != null) callback.onResult(null);

                // The navigation starts before the dialog closes.
                context.navigateTo(SubGolden1Activity.class, false);

                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(dialogContent);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Single-button information notice; only apply calls back.
     */
    public static void showGoldenMoreInfoDialog(Context context, final DialogCallback callback) {
        dismissDialog(currentDialog);

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View dialogContent = LayoutInflater.from(context).inflate(R.layout.dialog_sub_golden_1_more_info, null);

        TextView btnApply = (TextView) dialogContent.findViewById(R.id.dialog_sub_golden_1_more_info_btn_apply);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(dialogContent);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Single-button prompt. Apply gives onResult(null) and then navigates to BindAccountActivity,
     * which is why a BaseActivity is required.
     */
    public static void showGoldenBindAccountDialog(final BaseActivity context, final DialogCallback callback) {
        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View dialogContent = LayoutInflater.from(context).inflate(R.layout.dialog_sub_golden_1_bind_account, null);

        TextView btnApply = (TextView) dialogContent.findViewById(R.id.dialog_sub_golden_1_bind_account_btn_apply);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);

                context.navigateTo(BindAccountActivity.class, false);
                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(dialogContent);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Single-button confirmation of a subscription; only apply calls back.
     */
    public static void showGoldenSubscribedDialog(Context context, final DialogCallback callback) {
        dismissDialog(currentDialog);

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View dialogContent = LayoutInflater.from(context).inflate(R.layout.dialog_sub_golden_1_subscribed, null);

        TextView btnApply = (TextView) dialogContent.findViewById(R.id.dialog_sub_golden_1_subscribed_btn_apply);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(null);

                currentDialog.dismiss();
            }
        });

        currentDialog.setContentView(dialogContent);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * List of ImApp entries. A pick closes the dialog and, for a non-null app, returns it under
     * "app_info" as a Serializable. A null pick closes without any callback.
     */
    public static void showSystemNotiAppPickerDialog(Context context, List<ImAppHelper.ImApp> imApps, final DialogCallback callback) {
        // Logged before the previous dialog is closed, on every open.
        ReportTracker.getInstance().sendEvent(EventCategory.OTHER_SETTINGS, EventAction.OTHER_SETTINGS_BUBBLE_SYSTEM_NOTI_SETTING, EventResult.SHOW);

        dismissCurrent();

        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setCancelable(true);
        currentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_system_noti_settings_app_picker, null);

        RecyclerView appList = (RecyclerView) content.findViewById(R.id.dialog_system_noti_settings_app_picker_list);

        AppPickerAdapter adapter = new AppPickerAdapter(context, imApps, new AppPickerAdapter.AppPickListener() {
            @Override
            public void onItemPicked(ImAppHelper.ImApp imApp) {
                currentDialog.dismiss();

                if (imApp != null) {
                    Bundle data = new Bundle();
                    data.putSerializable("app_info", imApp);
                    if (callback != null) callback.onResult(data);
                }
            }
        });
        LinearLayoutManager llm = new LinearLayoutManager(context);

        appList.setAdapter(adapter);
        appList.setLayoutManager(llm);

        currentDialog.setContentView(content);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentDialog.show();
    }

    /**
     * Outside-tap handling for full-screen layouts. A tap on background calls cancel(), which runs
     * any OnCancelListener and then dismisses. The panel's own no-op listener makes it clickable,
     * so taps on it stop there instead of reaching the background. It acts on currentDialog, so it
     * only suits dialogs held in that field.
     */
    private static void bindDismissClicks(View background, View content) {
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.cancel();
            }
        });

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no op
            }
        });
    }

    /**
     * Turns on FLAG_DIM_BEHIND and sets how dark the area behind the window gets, from 0 for none
     * to 1 for black. The changed attributes are written back with setAttributes so the window
     * picks them up. Any failure is printed and ignored, and the dialog still shows without the
     * dim.
     */
    private static void setDimAmount(float dimAmount) {
        try {
            final WindowManager.LayoutParams attributes = currentDialog.getWindow()
                    .getAttributes();

            currentDialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            attributes.dimAmount = dimAmount;

            currentDialog.getWindow().setAttributes(
                    attributes);

        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Callback used by most dialogs here. onResult's Bundle may be null, meaning a plain
     * confirmation. What onCancel means differs per dialog: a second button, back, or any
     * dismissal. Several dialogs never call it.
     */
    public interface DialogCallback {
        void onResult(Bundle data);

        void onCancel();
    }

    /**
     * Used by the mission flow so a cancellation can carry data: onCancel receives a Bundle
     * holding "dialog_cancel_type".
     */
    public interface BundleDialogCallback {
        void onResult(Bundle data);

        void onCancel(Bundle data);
    }

    /**
     * Relation between the searcher and a found user, read by showSearchIdUserInfoDialog to choose
     * labels.
     */
    public enum UserRelationType {
        TYPE_NOT_FRIEND,
        TYPE_FRIEND,
        TYPE_NOT_FRIEND_BLOCKED,
        TYPE_FRIEND_BLOCKED,
        TYPE_SELF
    }

    /**
     * Actions reported by showMessageOperationsDialog under "key_action_msg_operations".
     */
    public enum MessageAction {
        ACTION_MSG_COPY,
        ACTION_MSG_FORWARD,
        ACTION_MSG_SHARE_SONG,
        ACTION_MSG_FAVORITE,
        ACTION_MSG_DELETE
    }
}
