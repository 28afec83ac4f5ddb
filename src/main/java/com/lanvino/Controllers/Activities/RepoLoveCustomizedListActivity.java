/*
 * Lists the user's custom love sentences and lets them be added, edited and deleted through
 * dialogs, with each change sent to the server through TermRepoApi. Every change first updates the
 * shared items list and the adapter so the screen reacts at once. The server reply then shows a
 * toast and calls refreshList. refreshList reloads the list from
 * RemoteConfigSync.loadLoveCustomized, so whatever that store holds after the reply replaces the
 * local change. The adapter is built on the first refresh, which initViews triggers, and after
 * that it is only told to redraw.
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
import com.lanvino.Controllers.adapters.RepoLoveAdapter;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.CommonDialogs.DialogCallback;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.api.TermRepoApi;
import com.lanvino.core.model.term.TermSentence;

import java.util.ArrayList;
import java.util.List;

public class RepoLoveCustomizedListActivity extends BaseActivity {

    private View emptyView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RepoLoveAdapter listAdapter;

    /**
     * Given to the adapter when it is built; refreshList clears and refills this same list object
     * instead of replacing it.
     */
    private List<TermSentence> items = new ArrayList<>();

    /**
     * Receives edit and delete taps from the adapter rows; refreshList attaches it when it first
     * builds the adapter.
     */
    private RepoLoveAdapter.OnLoveActionListener itemListener
            = new RepoLoveAdapter.OnLoveActionListener() {

        @Override
        public void onEditClick(final TermSentence item) {
            CommonDialogs.showEditCustomizedTermDialog(RepoLoveCustomizedListActivity.this,
                    item.getSentence(), new DialogCallback() {
                        @Override
                        public void onResult(Bundle data) {
                            // The DONE event is sent as soon as the dialog confirms, before
                            // checking whether any text came back.
                            ReportTracker.getInstance().sendEvent(
                                    AnalyticsEvents.EventCategory.WOMBAT_OPERATING,
                                    AnalyticsEvents.EventAction.WOMBAT_OPERATING_REPO_LOVE_CUSTOMIZED_EDIT,
                                    AnalyticsEvents.EventResult.DONE);

                            if (data != null) {
                                String text = data.getString("text");
                                item.setSentence(text);
                                // The count is set to 1 along with the local text change, before
                                // the server request; delete and add do the same.
                                item.setCount(1);
                                listAdapter.notifyDataSetChanged();

                                TermRepoApi.updateSweetSentence(item, new OneTalkServer.ReplyCallback() {
                                    @Override
                                    public void onResult(int what, Object obj) {
                                        // A null reply means success. Any non-null value, listed
                                        // code or not, shows the error toast, because the switch
                                        // cases have no body.
                                        if (obj != null) {
                                            switch ((String) obj) {
                                                case "err_timeout":
                                                case "err_failed_bad_request":
                                                case "err_failed":
                                            }
                                            showToast(getString(R.string.reg_loadingError_toast));
                                        } else {
                                            showToast(getString(R.string.common_changed_toast));
                                        }
                                        // The reload runs on success and failure alike, so the
                                        // screen ends up showing what the store holds, whichever
                                        // way the request went.
                                        refreshList();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }

        @Override
        public void onDeleteClick(TermSentence item) {
            ReportTracker.getInstance().sendEvent(
                    AnalyticsEvents.EventCategory.WOMBAT_OPERATING,
                    AnalyticsEvents.EventAction.WOMBAT_OPERATING_REPO_LOVE_CUSTOMIZED_DELETE,
                    AnalyticsEvents.EventResult.DONE);

            // The item stays in the list until the reply and the reload; only its count changes
            // here.
            item.setCount(1);
            listAdapter.notifyDataSetChanged();

            TermRepoApi.deleteSweetSentence(item.getUuid(), new OneTalkServer.ReplyCallback() {
                @Override
                public void onResult(int what, Object obj) {
                    if (obj != null) {
                        switch ((String) obj) {
                            case "err_timeout":
                            case "err_failed_bad_request":
                            case "err_failed":
                        }
                        showToast(getString(R.string.reg_loadingError_toast));
                    } else {
                        showToast(getString(R.string.common_deleted_toast));
                    }
                    refreshList();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_repo_love_customized_list);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.wombatDbList_add_title));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setBackVisibility(View.GONE);

        setActionIcon(R.string.ic_add_black);
        setActionVisibility(View.VISIBLE);
        setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialogs.showAddCustomizedTermDialog(RepoLoveCustomizedListActivity.this,
                        new DialogCallback() {
                            @Override
                            public void onResult(Bundle data) {
                                ReportTracker.getInstance().sendEvent(
                                        AnalyticsEvents.EventCategory.WOMBAT_OPERATING,
                                        AnalyticsEvents.EventAction.WOMBAT_OPERATING_REPO_LOVE_CUSTOMIZED_ADD,
                                        AnalyticsEvents.EventResult.DONE);

                                if (data != null) {
                                    String text = data.getString("text");
                                    final TermSentence item = new TermSentence();
                                    item.setSentence(text);
                                    item.setCount(1);
                                    // The new item is shown before the server knows of it; the
                                    // reload after the reply replaces the list with the stored
                                    // one.
                                    items.add(item);

                                    listAdapter.notifyDataSetChanged();

                                    TermRepoApi.saveSweetSentence(item, new OneTalkServer.ReplyCallback() {
                                        @Override
                                        public void onResult(int what, Object obj) {
                                            if (obj != null) {
                                                switch ((String) obj) {
                                                    case "err_timeout":
                                                    case "err_failed_bad_request":
                                                    case "err_failed":
                                                }
                                                showToast(getString(R.string.reg_loadingError_toast));
                                            } else {
                                                showToast(getString(R.string.common_added_toast));
                                            }
                                            refreshList();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
        });
    }

    @Override
    protected void initViews() {
        emptyView = findView(R.id.repo_love_customized_list_empty);
        recyclerView = (RecyclerView) findView(R.id.repo_love_customized_list);
        refreshList();
    }

    private void refreshList() {
        // A null sentence list leaves items empty, which shows the empty view.
        List<TermSentence> dbItems = RemoteConfigSync.loadLoveCustomized().getSentences();

        // The list is cleared and refilled on the calling thread; only the view work is passed to
        // runOnUiThread below.
        items.clear();
        if (dbItems != null) {
            items.addAll(dbItems);
        }

        // runOnUiThread runs the code at once when already on the UI thread and posts it
        // otherwise, so reply callbacks can call refreshList whichever thread they use.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call builds the layout manager and the adapter over items and attaches
                // the row listener; later calls only notify.
                if (listAdapter == null) {
                    layoutManager = new LinearLayoutManager(RepoLoveCustomizedListActivity.this);
                    listAdapter = new RepoLoveAdapter(RepoLoveCustomizedListActivity.this, items);
                    listAdapter.setOnLoveActionListener(itemListener);

                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(listAdapter);
                } else {
                    listAdapter.notifyDataSetChanged();
                }

                // The empty view is shown only when no sentences remain, for example after the
                // last one is deleted and the reload returns none.
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected Messenger createReplyMessenger() {
        return  new Messenger(new RepoLoveListHandler(this));
    }

    @Override
    protected String createClientId() {
        return "RepoLoveCustomizedListActivity";
    }

    /**
     * Handles service replies for this screen; it stores msg.obj as text in key but acts on no
     * message code.
     */
    private static class RepoLoveListHandler extends ActivityHandler {
        public RepoLoveListHandler(ServiceBoundActivity ctx) {
            super(ctx);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity ctx, Message msg) {
            key = toStringOrNull(msg.obj);

            switch (msg.what) {
            }
        }
    }
}
