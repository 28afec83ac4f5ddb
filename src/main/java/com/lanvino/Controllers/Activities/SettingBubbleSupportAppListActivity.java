/*
 * Lists the messaging apps returned by ImAppHelper.getAvailableImApps in a RecyclerView. initViews
 * builds the adapter over the shared apps list. Each onResume clears and refills that same list
 * and notifies the adapter, so the screen shows a fresh result whenever it comes back into view.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.adapters.FloatingMessengerAppAdapter;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingBubbleSupportAppListActivity extends BaseActivity {
    private RecyclerView listView;
    private FloatingMessengerAppAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * The adapter holds this exact list, so it is refilled in place and never reassigned.
     */
    private List<ImAppHelper.ImApp> apps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so it exists while the base class runs its own
        // onCreate.
        setContentView(R.layout.activity_setting_bubble_support_app_list);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.bubble_setting_im_title));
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
        listView = (RecyclerView) findView(R.id.setting_bubble_support_app_list);
        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    private void setupList() {
        // If onResume follows, refreshList clears this first fill before adding apps again, so
        // entries are not doubled.
        apps.addAll(ImAppHelper.getAvailableImApps());
        layoutManager = new LinearLayoutManager(this);
        adapter = new FloatingMessengerAppAdapter(this, apps);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);
    }

    private void refreshList() {
        // If the adapter is still null, setupList builds it first; that needs listView to be
        // already found, since it sets the layout manager and adapter on it.
        if (adapter == null) {
            setupList();
        }
        // Clearing first matters even just after setupList, which has already added one copy of
        // the apps.
        apps.clear();
        apps.addAll(ImAppHelper.getAvailableImApps());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Messenger createReplyMessenger() {
        // The Messenger wraps an AppListHandler bound to this activity.
        return new Messenger(new AppListHandler(this));
    }

    @Override
    protected String createClientId() {
        return "SettingBubbleSupportAppListActivity";
    }

    private static class AppListHandler extends ActivityHandler {
        public AppListHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            // msg.obj, run through toStringOrNull, is kept in the inherited key field; with only a
            // default branch, no message triggers any action.
            key = toStringOrNull(msg.obj);
            switch (msg.what) {
                default:
                    break;
            }
        }
    }
}
