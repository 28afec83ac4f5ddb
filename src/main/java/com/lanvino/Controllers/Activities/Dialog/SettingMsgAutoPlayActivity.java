/*
 * A dialog that turns on message auto-play. Apply updates AutoPlayManager, shows a confirmation
 * toast, tells BubbleService the setting changed, and closes. Cancel closes without changing
 * anything. All apply steps share one try block, so a failure in any step stops the ones after it.
 */
package com.lanvino.Controllers.Activities.Dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.R;
import com.lanvino.Utils.autoplay.AutoPlayManager;

/* @for message bubble auto play */
public class SettingMsgAutoPlayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_setting_msg_auto_play);

        final CheckBox checkBox = (CheckBox) findViewById(R.id.dialog_setting_msg_auto_play_do_not_show_again);
        View applyButton = findViewById(R.id.dialog_setting_msg_auto_play_btn_apply);
        View cancelButton = findViewById(R.id.dialog_setting_msg_auto_play_btn_cancel);

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // A ticked box calls setAutoPlayEnabled(false) first. The setAutoPlay(true,
                    // false) call below runs in both cases.
                    if (checkBox.isChecked())
                        AutoPlayManager.getInstance().setAutoPlayEnabled(false);

                    AutoPlayManager.getInstance().setAutoPlay(true, false);
                    Toast.makeText(SettingMsgAutoPlayActivity.this, getString(R.string.bubbles_autoPlay_toast_on), Toast.LENGTH_SHORT).show();

                    // send autoplay changed
                    BubbleService.notifyAutoPlaySettingChanged();
                    // finish sits inside the try. If any earlier call throws, the empty catch
                    // ignores it and the dialog stays open with no toast and no service
                    // notification.
                    SettingMsgAutoPlayActivity.this.finish();

                }
                catch (Exception e){}

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingMsgAutoPlayActivity.this.finish();
            }
        });
    }
}
