/*
 * Full-screen stop shown when the installed version is blocked; its only control opens the store
 * page through AppUpdateHelper.openStorePage. BlockHandler stores each reply's key but acts on no
 * opcode.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;

import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.AppUpdateHelper;

public class BlockActivity extends BaseActivity {
    private Button updateButton;

    private static class BlockHandler extends ActivityHandler {
        public BlockHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            key = toStringOrNull(msg.obj);
            int opCode = msg.what;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate; initViews looks up the update button from it.
        setContentView(R.layout.activity_block);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews() {
        updateButton = (Button) findView(R.id.block_btn_update);
        // Tapping update leaves this screen open; it does not finish the activity.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUpdateHelper.openStorePage(BlockActivity.this);
            }
        });
    }

    @Override
    protected Messenger createReplyMessenger() {
        return new Messenger(new BlockHandler(this));
    }

    @Override
    protected String createClientId() {
        return "BlockActivity";
    }
}
