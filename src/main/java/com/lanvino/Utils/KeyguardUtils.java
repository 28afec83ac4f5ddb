/*
 * Answers whether the keyguard is currently restricting input, via the application's
 * KeyguardManager; a static switch can force the answer to false.
 */
package com.lanvino.Utils;

import android.app.KeyguardManager;
import android.content.Context;

import com.lanvino.Controllers.Application.OneTalkApplication;

public class KeyguardUtils {
    private static boolean keyguardCheckEnabled = true;

    public static boolean isDeviceLocked(){
        if (!keyguardCheckEnabled) return false;
        // Also the result if the service lookup or the query throws.
        boolean isLocked = false;

        try{
            KeyguardManager keyguardManager = (KeyguardManager)OneTalkApplication.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
            isLocked = keyguardManager.inKeyguardRestrictedInputMode();
        }catch (Exception e){
        }

        return isLocked;
    }

    public static void setKeyguardCheckEnabled(boolean enabled) {
        keyguardCheckEnabled = enabled;
    }
}
