/*
 * Shows a list of love entries, with customized sentences first and then built-in terms for the
 * region's locales, and lets the user change which entries are blocked from a toolbar menu.
 * Loading runs on a background executor and hands the combined list back on the UI thread. There
 * it refills the activity's list and either creates the adapter the first time or notifies it.
 * Each resume and each menu choice that rewrites the blocked sets runs the same reload, so the
 * list is rebuilt after every such change.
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
import com.lanvino.Controllers.adapters.LoveListAdapter;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.popup.PopupMenus;
import com.lanvino.core.model.term.IntroTerm;
import com.lanvino.core.model.term.SentenceList;
import com.lanvino.core.model.term.TermRepository;
import com.lanvino.core.model.term.TermSentence;

import java.util.ArrayList;
import java.util.List;

public class RepoLoveListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LoveListAdapter adapter;
    /**
     * Backing list passed to the adapter when it is created; each reload clears and refills this
     * same object rather than assigning a new list.
     */
    private List<Object> items = new ArrayList<>();

    /**
     * Each blocking choice writes both blocked sets before reloading. Select all stores an empty
     * repository and an empty sentence list. Deselect all stores the full loaded built-in and
     * customized collections. Customized only stores the full built-in collection with an empty
     * customized list. The customize choice only navigates; the list is rebuilt by onResume when
     * the user comes back.
     */
    private PopupMenus.MenuActionListener menuListener = new PopupMenus.MenuActionListener() {
        @Override
        public void onAction(PopupMenus.MenuAction menuAction) {
            switch (menuAction) {
                case REPO_LOVE_LIST_ACTION_SELECT_ALL:
                    RemoteConfigSync.saveLoveBlocked(new TermRepository());
                    RemoteConfigSync.saveLoveCustomizedBlocked(new SentenceList());
                    reloadItems();
                    break;
                case REPO_LOVE_LIST_ACTION_DESELECT_ALL:
                    RemoteConfigSync.saveLoveBlocked(RemoteConfigSync.loadLove());
                    RemoteConfigSync.saveLoveCustomizedBlocked(RemoteConfigSync.loadLoveCustomized());
                    reloadItems();
                    break;
                case REPO_LOVE_LIST_ACTION_SELECT_CUSTOMIZED_ONLY:
                    RemoteConfigSync.saveLoveBlocked(RemoteConfigSync.loadLove());
                    RemoteConfigSync.saveLoveCustomizedBlocked(new SentenceList());
                    reloadItems();
                    break;
                case REPO_LOVE_LIST_ACTION_CUSTOMIZE:
                    navigateTo(RepoLoveCustomizedListActivity.class, false);
                    break;
            }
        }
        @Override
        public void onDismiss() {
        }
        @Override
        public void onShow() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set ahead of super.onCreate, so it is already in place while the base
        // class's creation step runs.
        setContentView(R.layout.activity_repo_love_list);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.wombatDbList_title));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSecondaryActionVisibility(View.GONE);
        setActionIcon(R.string.ic_more_vert_black);
        setActionVisibility(View.VISIBLE);
        setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the tapped action view and reports the chosen action to
                // menuListener.
                PopupMenus.showRepoLoveMenu(RepoLoveListActivity.this, v, menuListener);
            }
        });
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findView(R.id.repo_love_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made on the customized list screen or
        // elsewhere while this screen was hidden.
        reloadItems();
    }

    private void reloadItems() {
        fetchItems(new ItemsCallback() {
            @Override
            public void onItemsLoaded(List<Object> items) {
                RepoLoveListActivity.this.items.clear();
                RepoLoveListActivity.this.items.addAll(items);
                // The layout manager and adapter are built only on the first delivered load; later
                // loads reuse them and only signal a data change.
                if (adapter == null) {
                    layoutManager = new LinearLayoutManager(RepoLoveListActivity.this);
                    adapter = new LoveListAdapter(RepoLoveListActivity.this, RepoLoveListActivity.this.items);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    /**
     * Reads both stores off the main thread. Customized sentences are added before the region's
     * built-in terms, and a null list from either source is skipped, so the result can be empty.
     * The list is built locally and reaches the callback only through runOnUiThread, so the items
     * field is changed only on the UI thread. With a null callback the loading still runs but
     * nothing is delivered.
     */
    private void fetchItems(final ItemsCallback callback) {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<Object> items = new ArrayList<>();
                final List<TermSentence> customSentencesList = RemoteConfigSync.loadLoveCustomized().getSentences();
                RemoteConfigSync.LocaleCode[] localeCodes = RemoteConfigSync.LocaleCode.getLocalesForRegion();
                List<IntroTerm> introTermList = RemoteConfigSync.loadLove().findByLanguage(localeCodes);
                if (customSentencesList != null) {
                    items.addAll(customSentencesList);
                }
                if (introTermList != null) {
                    items.addAll(introTermList);
                }
                if (callback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onItemsLoaded(items);
                        }
                    });
                }
            }
        });
    }
    /**
     * Receives the combined customized-then-built-in list on the UI thread.
     */
    interface ItemsCallback {
        void onItemsLoaded(List<Object> items);
    }
    @Override
    protected Messenger createReplyMessenger() {
        // Service replies for this screen arrive through a Messenger that wraps its own handler.
        return new Messenger(new RepoLoveMessageHandler(this));
    }

    private static class RepoLoveMessageHandler extends ActivityHandler {
        public RepoLoveMessageHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            key = toStringOrNull(msg.obj);
            int what = msg.what;
        }
    }

    @Override
    protected String createClientId() {
        return "RepoLoveListActivity";
    }
}
