/*
 * On any broadcast it receives, starts the OneTalkServer service and then calls
 * WombatMissionManager.notifyTargetNotFound(); the intent's action is never checked.
 */
package com.lanvino.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Bots.Managers.WombatMissionManager;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        context.startService(new Intent(context, OneTalkServer.class));
        WombatMissionManager.notifyTargetNotFound();
    }
}
