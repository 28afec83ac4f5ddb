/*
 * Wraps the Account Kit phone login: the lazily created singleton initializes the SDK with the
 * application, startLogin launches the login screen for a result, and the caller later hands the
 * returned Intent to handleLoginResult. That method reports through a LoginCallback, calling
 * onStart first and then one of onSuccess or onError, the success case only after an asynchronous
 * account lookup.
 */
package com.lanvino.Utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;

public class AccountKitHelper {

    private enum LoginErrorCode{ RESULT_NULL, CANCELED, ACCOUNT_NULL }

    public interface LoginCallback{
        void onStart();
        void onSuccess(String accountId);
        void onError(String error);
    }

    private static AccountKitHelper instance;

    /**
     * synchronized so concurrent first calls cannot each create an instance and initialize the
     * SDK.
     */
    public static synchronized  AccountKitHelper getInstance(){
        if(instance==null)
            instance = new AccountKitHelper();
        return instance;
    }

    private AccountKitHelper(){
        com.facebook.accountkit.AccountKit.initialize(OneTalkApplication.getInstance());
    }

    public boolean startLogin(Activity activity){
        boolean result = true;
        Intent intent = new Intent(activity, AccountKitActivity.class);

        com.facebook.accountkit.ui.AccountKitConfiguration.AccountKitConfigurationBuilder
                configurationBuilder =
                new com.facebook.accountkit.ui.AccountKitConfiguration.AccountKitConfigurationBuilder(
                        com.facebook.accountkit.ui.LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);
        // Without the RECEIVE_SMS permission the login flow is told not to read incoming SMS.
        if(!PermissionUtils.hasPermission(activity, PermissionUtils.AppPermission.RECEIVE_SMS))
            configurationBuilder.setReceiveSMS(false);

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        try {
            // Request code 1 is what the calling activity sees in onActivityResult; a launch
            // failure is reported as false rather than thrown.
            activity.startActivityForResult(intent, 1);
        }
        catch(Exception e){ result = false;}
        return result;
    }

    public void handleLoginResult(Intent data, final LoginCallback callback){
        // With a null callback nothing runs at all, not even the result parsing.
        if(callback!=null){
            callback.onStart();

            AccountKitLoginResult loginResult = null;
            // A missing extra leaves loginResult null, which takes the RESULT_NULL branch.
            if(data!=null && data.hasExtra("account_kit_log_in_result")){
                loginResult = data.getParcelableExtra("account_kit_log_in_result");
            }

            // The checks run in a fixed order: missing result, then a non-null getError(), then
            // wasCancelled(). Only when all pass is the account fetched asynchronously. onError
            // gets either an enum name or error text.
            if(loginResult==null){
                callback.onError(LoginErrorCode.RESULT_NULL.name());
            }
            else if(loginResult.getError()!=null){
                callback.onError(getErrorMessage(loginResult.getError()));
            }
            else if(loginResult.wasCancelled()){
                callback.onError(LoginErrorCode.CANCELED.name());
            }
            else{
                com.facebook.accountkit.AccountKit.getCurrentAccount(new com.facebook.accountkit.AccountKitCallback<com.facebook.accountkit.Account>() {
                    @Override
                    public void onSuccess(com.facebook.accountkit.Account account) {
                        if(account!=null) {
                            // The id may be null if the phone number could not be read; it is
                            // still delivered through onSuccess.
                            callback.onSuccess(getAccountId(account));
                        }
                        else{
                            callback.onError(LoginErrorCode.ACCOUNT_NULL.name());
                        }
                    }
                    @Override
                    public void onError(AccountKitError accountKitError) {
                        callback.onError(getErrorMessage(accountKitError));
                    }
                });
            }
        }
    }

    private String getAccountId(com.facebook.accountkit.Account account){
        // Any failure reading the phone number, such as a missing one, yields null.
        String id = null;
        try{
            id = account.getPhoneNumber().toString();
        }
        catch(Exception e){

        }
        return id;
    }

    private String getErrorMessage(AccountKitError error){
        String message = null;
        try{
            AccountKitError.Type detail = error.getErrorType();
            message = detail.getMessage();
            // Falls back to the error type's enum name when its message is empty; a null error
            // leaves null via the caught exception.
            if(TextUtils.isEmpty(message))
                message = detail.name();
        }
        catch(Exception e){  }
        return message;
    }

}
