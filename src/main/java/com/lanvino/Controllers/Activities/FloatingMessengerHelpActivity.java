/*
 * Builds and shows a list of help tips for the floating messenger, rebuilding it on every resume.
 * buildTips fills the shared tips list. The first entry is a SpannableString whose key phrase
 * opens the notification listener settings when tapped. The rest are plain strings, some added
 * only according to a feature flag, the device manufacturer, or whether a messaging app is
 * installed. setupList creates the adapter once over that same list with a non-scrolling layout
 * manager, and later calls only notify it. Service replies go to a handler that takes no action.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.adapters.FloatingMessengerHelpAdapter;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.ManufacturerHelper;
import com.lanvino.Utils.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class FloatingMessengerHelpActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private FloatingMessengerHelpAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Holds Object because the first tip is a SpannableString and the others are Strings. The
     * adapter shares this exact list.
     */
    private List<Object> tips = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_floating_messenger_help);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.bubble_FQA_title));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setActionVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findView(R.id.floating_messenger_help_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupList();
    }

    private void buildTips() {
        // Clearing first stops repeated resumes from appending duplicate tips.
        tips.clear();

        {
            {
                String tip1 = getString(R.string.bubble_FQA_tip1);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        PermissionHelper.openNotificationListenerSettings(FloatingMessengerHelpActivity.this);
                    }
                };
                String tip1Key = getString(R.string.bubble_FQA_tip1_btn_key);
                SpannableString spannableString = new SpannableString(tip1);
                // The span covers only the key phrase. For example, a key of length 8 found at
                // index 10 spans indices 10 to 18. The key text must occur inside tip1, or indexOf
                // returns -1 and setSpan receives an invalid start.
                spannableString.setSpan(clickableSpan, tip1.indexOf(tip1Key), tip1.indexOf(tip1Key) + tip1Key.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tips.add(spannableString);
            }

            // Manufacturer-specific tip
            if (!FeatureFlags.shouldSkipManufacturerTip()) {
                String tip2 = null;
                // Only the three listed manufacturers set tip2. For any other value it stays null
                // and no tip is added.
                switch (ManufacturerHelper.getManufacturer()) {
                    case OPPO:
                        tip2 = getString(R.string.bubble_FQA_tip2_oppo);
                        break;
                    case XIAOMI:
                        tip2 = getString(R.string.bubble_FQA_tip2_xiaomi);
                        break;
                    case HUAWEI:
                        tip2 = getString(R.string.bubble_FQA_tip2_huawei);
                        break;
                }
                if (tip2 != null) {
                    tips.add(tip2);

                }
            }

            {
                String tip3 = getString(R.string.bubble_FQA_tip3);
                tips.add(tip3);
            }

            // The tip is added for every status except STATUS_NOT_INSTALLED.
            if (!ImAppHelper.ImApp.LINE.getStatus().equals(ImAppHelper.ImStatus.STATUS_NOT_INSTALLED)) {
                String tip4 = getString(R.string.bubble_FQA_tip4);
                tips.add(tip4);
            }

            {
                String tip6 = getString(R.string.bubble_FQA_tip6);
                tips.add(tip6);
            }

            {
                String tip7 = getString(R.string.bubble_FQA_tip7);
                tips.add(tip7);
            }
        }
    }

    private void setupList() {
        buildTips();

        if (adapter == null) {
            // canScrollVertically returns false, so the RecyclerView does not scroll its rows
            // vertically on its own.
            layoutManager = new LinearLayoutManager(this) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            adapter = new FloatingMessengerHelpAdapter(this, tips);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        } else {
            // Later resumes only notify the adapter, because buildTips already refilled the list
            // it holds.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Messenger createReplyMessenger() {
        return new Messenger(new TipsMessageHandler(this));
    }

    @Override
    protected String createClientId() {
        return "FloatingMessengerHelpActivity";
    }

    private static class TipsMessageHandler extends ActivityHandler {
        public TipsMessageHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            // Sets the inherited key field, but no message code is acted on.
            key = toStringOrNull(msg.obj);
            int what = msg.what;
        }
    }
}
