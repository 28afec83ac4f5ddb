/*
 * Looks up another user by an ID typed into three fields of two, two and four characters, which
 * are joined with hyphens and uppercased before the request is sent. Text watchers move focus
 * forward as fields fill, carry an overflowing character into the next field, and keep the search
 * button enabled only when all three lengths are exact. A key listener moves focus backward on a
 * repeated backspace. The reply handler reacts to message 102 on the foreground screen by showing
 * a no-result message, a blocked message, or a dialog whose relation comes from the user's own ID
 * and the local database record. From that dialog a new contact is stored locally and sent a
 * friend request, and success or an existing friendship opens the chat in the main screen and
 * clears the fields; the toolbar action opens the QR code screen, and this screen finishes when
 * that screen returns RESULT_OK.
 */
package com.lanvino.Controllers.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.ClipboardUtil;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.CommonDialogs.UserRelationType;
import com.lanvino.Utils.KeyboardHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.Utils.Report.AnalyticsEvents.EventAction;
import com.lanvino.Utils.Report.AnalyticsEvents.EventCategory;
import com.lanvino.Utils.Report.AnalyticsEvents.EventLabel;
import com.lanvino.Utils.Report.AnalyticsEvents.EventResult;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.api.FriendRequests;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.UserInfo;

public class SearchUserIdActivity extends BaseActivity {
    /**
     * Together these three fields hold one ID: two characters, then two, then four.
     */
    private EditText countryCodeInput, nameCodeInput, serialNumberInput;
    private TextView errorText;
    private ProgressBar progressBar;
    private RelativeLayout searchButton;
    private View helpButton;
    private TextView myIdText;
    /**
     * Mirrors the search button's enabled state; search() checks it, so the keyboard search action
     * is ignored while the input is incomplete.
     */
    private boolean searchEnabled = false;

    /**
     * Shared by the local database insert and the friend request. Code 201 broadcasts
     * action_notify_new_user and code 202 broadcasts action_notify_update_user, each with the
     * String result as user_id; any other code does nothing.
     */
    private final DatabaseHelper.ResultCallback searchListener = new DatabaseHelper.ResultCallback() {
        String userId;
        IntentBuilder intentBuilder;
        @Override
        public void onResult(int errorCode, Object result) {
            switch (errorCode) {
                case 201:
                    userId = (String)result;
                    intentBuilder = new IntentBuilder("action_notify_new_user").putString("user_id", userId);
                    BroadcastSender.sendIntent(SearchUserIdActivity.this, intentBuilder);
                    break;
                case 202:
                    userId = (String)result;
                    intentBuilder = new IntentBuilder("action_notify_update_user").putString("user_id", userId);
                    BroadcastSender.sendIntent(SearchUserIdActivity.this, intentBuilder);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is in place while the base class's
        // creation step runs.
        setContentView(R.layout.activity_search_user_id);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.search_title));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSecondaryActionVisibility(View.GONE);
        setActionVisibility(View.VISIBLE);
        setActionIcon(R.string.qrcode);
        setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchUserIdActivity.this, QRCodeActivity.class);
                // Request code 101 is the one matched in onActivityResult.
                startActivityForResult(intent, 101);
            }
        });
    }

    @Override
    protected void initViews() {
        countryCodeInput = (EditText) findView(R.id.search_id_input_country_code);
        nameCodeInput = (EditText) findView(R.id.search_id_input_name_code);
        serialNumberInput = (EditText) findView(R.id.search_id_input_serial_number);
        errorText = (TextView) findView(R.id.search_id_error);
        progressBar = (ProgressBar) findView(R.id.search_id_btn_search_progress_bar);
        searchButton = (RelativeLayout) findView(R.id.search_id_btn_search);
        helpButton = findView(R.id.search_id_btn_search_help);
        myIdText = (TextView) findView(R.id.search_id_btn_search_help_my_id);
        attachListeners();
        // The button stays disabled until updateSearchButton sees exactly 2, 2 and 4 characters.
        searchButton.setEnabled(false);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden for all three fields because any one of them may hold
                // focus when the button is tapped.
                search();
                KeyboardHelper.getInstance().hideKeyboard(countryCodeInput);
                KeyboardHelper.getInstance().hideKeyboard(nameCodeInput);
                KeyboardHelper.getInstance().hideKeyboard(serialNumberInput);
            }
        });
        // The shown value and the value copied by the help button both come from getUserId.
        myIdText.setText(String.format(getString(R.string.searchId_myId), UserProfileStore.getUserId()));
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent before the ID is copied and the toast is shown.
                ReportTracker.getInstance().sendEvent(EventCategory.SPREAD_ACTIVE, EventAction.SPREAD_ACTIVE_COPY_SELF_UID, EventResult.DONE);
                String userId = UserProfileStore.getUserId();
                ClipboardUtil.copyToClipboard(SearchUserIdActivity.this, userId);
                showToast(getString(R.string.copied_urId_toast));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the QR code screen closes this one; a cancel or any other request
        // code leaves the form open.
        switch (requestCode) {
            case 101:
                switch (resultCode){
                    case RESULT_OK:
                        finish();
                        break;
                }
                break;
        }
    }


    private void attachListeners() {
        // The keyboard's search action runs the same steps as the search button. It returns true
        // only for that action, so other editor actions keep their default handling.
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    KeyboardHelper.getInstance().hideKeyboard(countryCodeInput);
                    KeyboardHelper.getInstance().hideKeyboard(nameCodeInput);
                    KeyboardHelper.getInstance().hideKeyboard(serialNumberInput);
                    handled = true;
                }
                return handled;
            }
        };
        countryCodeInput.setOnEditorActionListener(editorActionListener);
        nameCodeInput.setOnEditorActionListener(editorActionListener);
        serialNumberInput.setOnEditorActionListener(editorActionListener);
        // A backspace at the start of a field moves focus back to the previous field.
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The event's action is not checked, so every delivered DEL event at cursor
                // position 0 counts. The first one only arms the field's counter and the next one
                // moves focus to the end of the previous field. DEL at position 0 is consumed in
                // both fields, and the country field has no key listener.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (((EditText)v).getSelectionStart() == 0) {
                        switch (v.getId()) {
                            case R.id.search_id_input_name_code:
                                if (nameBackspaceCount == 0) {
                                    nameBackspaceCount++;
                                } else {
                                    nameBackspaceCount = 0;
                                    countryCodeInput.requestFocus();
                                    countryCodeInput.setSelection(countryCodeInput.getText().length());
                                }
                                return true;
                            case R.id.search_id_input_serial_number:
                                if (serialBackspaceCount == 0) {
                                    serialBackspaceCount++;
                                } else {
                                    serialBackspaceCount = 0;
                                    nameCodeInput.requestFocus();
                                    nameCodeInput.setSelection(nameCodeInput.getText().length());
                                }
                                return true;
                        }
                    }
                }
                return false;
            }
        };
        nameCodeInput.setOnKeyListener(keyListener);
        serialNumberInput.setOnKeyListener(keyListener);
        countryCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the country code reaches two characters and the name field is not yet full,
                // focus jumps to the start of the name field.
                if (countryCodeInput.length() == 2 && nameCodeInput.length() < 2) {
                    nameCodeInput.requestFocus();
                    nameCodeInput.setSelection(0);
                }
                // Carry an overflowing character into the next field, or drop it if that field is full.
                if (countryCodeInput.length() > 2) {
                    if (nameCodeInput.length() < 2) {
                        // Example: country "USX" with name "B" becomes country "US" and name "XB",
                        // with the cursor after the X. Calling setText runs this watcher again,
                        // and the second pass sees length 2 and does nothing further.
                        String countryCode = s.toString().substring(0, 2);
                        String nameCode = s.toString().substring(2, 3) + nameCodeInput.getText();
                        countryCodeInput.setText(countryCode);
                        nameCodeInput.setText(nameCode);
                        nameCodeInput.requestFocus();
                        nameCodeInput.setSelection(1);
                    } else if (nameCodeInput.length() == 2) {
                        String countryCode = s.toString().substring(0, 2);
                        countryCodeInput.setText(countryCode);
                        countryCodeInput.setSelection(2);
                    }
                }
                updateSearchButton();
            }
        });
        nameCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus moves on only while the serial field holds fewer than two characters, so a
                // partly filled serial number keeps its place.
                if (nameCodeInput.length() == 2 && serialNumberInput.length() < 2) {
                    serialNumberInput.requestFocus();
                    serialNumberInput.setSelection(0);
                }
                if (nameCodeInput.length() > 2) {
                    // Example: name "ABC" with serial "12" becomes name "AB" and serial "C12",
                    // with the cursor after the C; a serial already at four characters makes the
                    // extra character be dropped instead.
                    if (serialNumberInput.length() < 4) {
                        String nameCode = s.toString().substring(0, 2);
                        String serialNumber = s.toString().substring(2, 3) + serialNumberInput.getText();
                        nameCodeInput.setText(nameCode);
                        serialNumberInput.setText(serialNumber);
                        serialNumberInput.requestFocus();
                        serialNumberInput.setSelection(1);
                    } else if (serialNumberInput.length() == 4) {
                        String nameCode = s.toString().substring(0, 2);
                        nameCodeInput.setText(nameCode);
                        nameCodeInput.setSelection(2);
                    }
                }
                // Any change to the name field disarms its backspace counter, so the two-step rule
                // starts over after each edit.
                nameBackspaceCount = 0;
                updateSearchButton();
            }
        });
        serialNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the serial field disarms its backspace counter.
                serialBackspaceCount = 0;
                updateSearchButton();
            }
        });
        countryCodeInput.requestFocus();
    }

    private void updateSearchButton() {
        // Example: "US", "AB", "1234" enables the button; "US", "AB", "123" or any field that is
        // too long disables it.
        searchEnabled = countryCodeInput.getText().length() == 2 && nameCodeInput.getText().length() == 2 && serialNumberInput.getText().length() == 4;
        searchButton.setEnabled(searchEnabled);
    }

    /**
     * Does nothing while searchEnabled is false. With network, "us", "ab", "1234" becomes the tag
     * "US-AB-1234" and the progress bar is shown until a reply handler hides it. Without network,
     * only the error text is shown.
     */
    private void search() {
        if (searchEnabled) {
            if (OneTalkServer.isNetworkAvailable()) {
                progressBar.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);
                StringBuilder builder = new StringBuilder();
                String userTag = builder.append(countryCodeInput.getText())
                        .append("-")
                        .append(nameCodeInput.getText())
                        .append("-")
                        .append(serialNumberInput.getText())
                        .toString().toUpperCase();
                sendSingleRequest(userTag);
            } else {
                errorText.setText(getString(R.string.main_playVoice_failToast));
                progressBar.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    /**
     * Backspace counters for the name and serial fields: 0 means idle and 1 means armed; a focus
     * move or any text change in that field resets them to 0.
     */
    private int nameBackspaceCount = 0;
    private int serialBackspaceCount = 0;

    @Override
    protected Messenger createReplyMessenger() {
        return new Messenger(new SearchUserIdMessageHandler(this));
    }

    /**
     * Ignores any message unless this activity is the current one, so late replies to a screen in
     * the background are dropped.
     */
    private static class SearchUserIdMessageHandler extends ActivityHandler {
        public SearchUserIdMessageHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            if (activity == OneTalkApplication.getCurrentActivity()) {
                key = toStringOrNull(msg.obj);
                switch (msg.what) {
                    case 102:
                        // An empty key means msg.obj is treated as the result: a UserInfo opens
                        // the user flow and null shows no result. A non-empty key is matched
                        // against error strings, and any other key is ignored.
                        if (TextUtils.isEmpty(key)) {
                            UserInfo userInfo = (UserInfo)msg.obj;
                            if (userInfo != null) {
                                ((SearchUserIdActivity) activity).onUserFound(userInfo);
                            } else {
                                ((SearchUserIdActivity) activity).showNoResult();
                            }
                        } else {
                            switch (key) {
                                case "err_timeout":
                                case "err_failed_bad_request":
                                case "err_failed":
                                    ((SearchUserIdActivity) activity).showNoResult();
                                    break;
                                case "err_api_invalid":
                                    activity.showToast(activity.getString(R.string.update_423_toast));
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected String createClientId() {
        return "SearchUserIdActivity";
    }

    private void showNoResult() {
        progressBar.setVisibility(View.GONE);
        errorText.setText(R.string.search_noResult);
        errorText.setVisibility(View.VISIBLE);
    }

    private void showBlocked() {
        progressBar.setVisibility(View.GONE);
        errorText.setText(R.string.searchID_error_block);
        errorText.setVisibility(View.VISIBLE);
    }


    /**
     * Chooses the dialog's relation. A room ID equal to the user's own ID gives TYPE_SELF.
     * Otherwise the local record decides: privacy level 1 shows the blocked message with no
     * dialog, notify level 1 gives TYPE_FRIEND, and anything else, including no record or null
     * levels, gives TYPE_NOT_FRIEND and sends a SHOW analytics event.
     */
    private void onUserFound(final UserInfo user) {
        errorText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        final UserRelationType relation;
        // An ID equal to getUserId is treated as the user's own.
        if (user.getRoomId().equals(UserProfileStore.getUserId())) {
            relation = UserRelationType.TYPE_SELF;
        } else {
            UserInfo userInfo = DatabaseHelper.getInstance().getUser(user.getRoomId());
            boolean isUserExists = userInfo != null;
            boolean isBlocked = isUserExists && userInfo.getPrivacyLevel() != null && userInfo.getPrivacyLevel() == 1;
            boolean isAlreadyFriend = isUserExists && userInfo.getNotifyLevel() != null && userInfo.getNotifyLevel() == 1;

            if (isBlocked) {
                showBlocked();
                return;
            } else if (isAlreadyFriend) {
                relation = UserRelationType.TYPE_FRIEND;
            } else {
                relation = UserRelationType.TYPE_NOT_FRIEND;
                ReportTracker.getInstance().sendEventWithLabel(EventCategory.SPREAD_ACTIVE, EventAction.SPREAD_ACTIVE_SEARCH_ID, EventLabel.SEARCH_ID_BY_QR_CODE, EventResult.SHOW);
            }
        }
        CommonDialogs.showSearchIdUserInfoDialog(this, user.getName(), user.getPhoto(), relation, new CommonDialogs.DialogCallback() {
            @Override
            public void onResult(Bundle result) {
                // Only the not-friend and friend relations act on confirmation; TYPE_SELF closes
                // the dialog with no further step.
                switch (relation) {
                    case TYPE_NOT_FRIEND:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.SPREAD_ACTIVE, EventAction.SPREAD_ACTIVE_SEARCH_ID, EventLabel.SEARCH_ID_BY_TYPE, EventResult.DONE);
                        // The user is stored locally with notifications off before the friend
                        // request, and both calls report through searchListener.
                        user.setNotifyOn(false);
                        DatabaseHelper.getInstance().addUser(user, searchListener);
                        FriendRequests.addFriendPaged(user.getRoomId(), 1500, 1500, searchListener, new OneTalkServer.ReplyCallback() {
                            @Override
                            public void onResult(int errorCode, Object result) {
                                // The reply's result is read as a String. The known error strings
                                // show a failure toast or the API toast, and any other value
                                // counts as success, showing the success toast and opening the
                                // chat.
                                String errorMsg = (String) result;
                                switch (errorMsg) {
                                    case "err_timeout":
                                    case "err_failed_bad_request":
                                    case "err_failed":
                                        showToast(getString(R.string.main_playVoice_failToast));
                                        break;
                                    case "err_api_invalid":
                                        showToast(getString(R.string.update_423_toast));
                                        break;
                                    default:
                                        showToast(getString(R.string.deepLink_success_toast));
                                        openChat(user.getRoomId());
                                        break;
                                }
                            }
                        });
                        break;
                    case TYPE_FRIEND:
                        openChat(user.getRoomId());
                        break;
                }
            }
            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Opens the chat page of MainActivity in a new task, focused on the given ID, and then empties
     * the form.
     */
    private void openChat(String userId) {
        Intent intent = new Intent("action_launch_page");
        intent.setClass(SearchUserIdActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("page", MainActivity.Page.PAGE_CHAT);
        intent.putExtra("focus_id", userId);
        startActivity(intent);
        clearInputs();
    }

    /**
     * Clearing each field runs its text watcher, which resets the backspace counters and disables
     * the search button before focus returns to the country code.
     */
    private void clearInputs() {
        countryCodeInput.setText("");
        nameCodeInput.setText("");
        serialNumberInput.setText("");
        countryCodeInput.requestFocus();
    }
}
