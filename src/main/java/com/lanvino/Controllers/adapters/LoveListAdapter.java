/*
 * Shows a mixed list of IntroTerm and TermSentence entries, each with a selector icon that toggles
 * whether the entry is in a list stored through RemoteConfigSync. getItemViewType maps each item's
 * runtime class to an ItemType ordinal, onCreateViewHolder turns that ordinal back into a holder
 * class, and onBindViewHolder resets the recycled holder before binding. Every check and every
 * toggle loads the store again, changes it and saves it back, so the adapter keeps no copy of
 * which entries are stored. Items of any other class get an empty view hidden with GONE.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Views.FontIcon;
import com.lanvino.core.model.term.IntroTerm;
import com.lanvino.core.model.term.SentenceList;
import com.lanvino.core.model.term.TermRepository;
import com.lanvino.core.model.term.TermSentence;

import java.util.ArrayList;
import java.util.List;

public class LoveListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Holds IntroTerm and TermSentence objects side by side; the constructor replaces this list
     * with the caller's, which may be null, as getItemCount and getItemViewType allow for.
     */
    private List<Object> items = new ArrayList<>();

    public LoveListAdapter(Context context, List<Object> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // fromOrdinal turns any unknown view type into INVALID, so this switch always lands on a
        // case.
        switch (ItemType.fromOrdinal(viewType)) {
            case TERM_LOVE:
                holder = new LoveViewHolder(inflater.inflate(R.layout.activity_repo_love_list_item, parent, false));
                break;

            case TERM_LOVE_CUSTOMIZED:
                holder = new LoveCustomizedViewHolder(inflater.inflate(R.layout.activity_repo_love_list_item, parent, false));
                break;

            default:
                // RecyclerView needs a non-null holder, so invalid items get a bare empty View
                // that binding later hides.
                holder = new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }

        final Object item = items.get(position);
        // The view type is recomputed from the same position, so the casts below match the holder
        // class that onCreateViewHolder made for that type.
        switch (ItemType.fromOrdinal(getItemViewType(position))) {
            case TERM_LOVE:
                LoveViewHolder loveViewHolder = (LoveViewHolder) holder;
                // Holders are recycled, so the previous row's text and clickable state are cleared
                // before binding; setOnClickListener in the bind step makes the selector clickable
                // again.
                resetLoveHolder(loveViewHolder);
                bindLove(loveViewHolder, (IntroTerm) item);
                break;

            case TERM_LOVE_CUSTOMIZED:
                LoveCustomizedViewHolder loveCustomizedViewHolder = (LoveCustomizedViewHolder) holder;
                resetLoveCustomizedHolder(loveCustomizedViewHolder);
                bindLoveCustomized(loveCustomizedViewHolder, (TermSentence) item);
                break;

            default:
                holder.itemView.setVisibility(View.GONE);
                break;
        }
    }

    private void resetLoveHolder(LoveViewHolder holder) {
        holder.content.setText("");
        holder.selector.setClickable(false);
    }

    private void resetLoveCustomizedHolder(LoveCustomizedViewHolder holder) {
        holder.content.setText("");
        holder.selector.setClickable(false);
    }

    /**
     * Colours the row green when the term is not in the stored list and grey when it is; each
     * click reads the store again before deciding.
     */
    private void bindLove(final LoveViewHolder holder, final IntroTerm term) {
        //内容
        holder.content.setText(term.getWord());

        //选择按钮
        setHolderEnabled(holder, !isLoved(term));
        holder.selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //不在列表中的条目点击后加入列表并显示为关闭
                boolean removed = !isLoved(term);
                // Trace: a term not in the store gives removed = true, sends the DELETE label,
                // adds the term and turns the row grey; a term already in the store sends the ADD
                // label, removes it and turns the row green.
                if (removed) {
                    ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.WOMBAT_OPERATING, AnalyticsEvents.EventAction.WOMBAT_OPERATING_WOMBAT_DB, AnalyticsEvents.EventLabel.DELETE, AnalyticsEvents.EventResult.ofCustom(term.getIndex()));
                    addLove(term);
                } else {
                    ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.WOMBAT_OPERATING, AnalyticsEvents.EventAction.WOMBAT_OPERATING_WOMBAT_DB, AnalyticsEvents.EventLabel.ADD, AnalyticsEvents.EventResult.ofCustom(term.getIndex()));
                    removeLove(term);
                }
                setHolderEnabled(holder, !removed);
            }
        });
    }

    /**
     * Same toggle as bindLove but without analytics; membership is checked with containsSentence,
     * while removal goes by the sentence's uuid.
     */
    private void bindLoveCustomized(final LoveCustomizedViewHolder holder, final TermSentence sentence) {
        //内容
        holder.content.setText(sentence.getSentence());

        //选择按钮
        setHolderEnabled(holder, !isLovedCustomized(sentence));
        holder.selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not stored means removed = true: the sentence is added and the row greys out;
                // stored means it is removed and the row turns green.
                boolean removed = !isLovedCustomized(sentence);
                if (removed) {
                    addLoveCustomized(sentence);
                } else {
                    removeLoveCustomized(sentence);
                }
                setHolderEnabled(holder, !removed);
            }
        });
    }

    /**
     * Two identical overloads exist because the two holder classes share no type with these
     * fields.
     */
    private void setHolderEnabled(LoveViewHolder holder, boolean enabled) {
        if (enabled) {
            holder.content.setTextColor(context.getResources().getColor(R.color.repo_love_list_item_content_enabled));
            holder.selector.setTextColor(context.getResources().getColor(R.color.gela_green_btn));
        } else {
            holder.content.setTextColor(context.getResources().getColor(R.color.repo_love_list_item_content_disabled));
            holder.selector.setTextColor(context.getResources().getColor(R.color.gela_gray_btn));
        }
    }

    private void setHolderEnabled(LoveCustomizedViewHolder holder, boolean enabled) {
        if (enabled) {
            holder.content.setTextColor(context.getResources().getColor(R.color.repo_love_list_item_content_enabled));
            holder.selector.setTextColor(context.getResources().getColor(R.color.gela_green_btn));
        } else {
            holder.content.setTextColor(context.getResources().getColor(R.color.repo_love_list_item_content_disabled));
            holder.selector.setTextColor(context.getResources().getColor(R.color.gela_gray_btn));
        }
    }

    /**
     * Loads the store on every call, so the answer reflects the latest saved list rather than a
     * cached one.
     */
    private boolean isLoved(IntroTerm term) {
        return getLoveStore().containsTerm(term);
    }

    private boolean isLovedCustomized(TermSentence sentence) {
        return getLoveCustomizedStore().containsSentence(sentence);
    }

    /**
     * synchronized on the adapter so this adapter's load, modify and save sequences run one at a
     * time and one save does not overwrite another made from a stale copy.
     */
    private synchronized void addLove(IntroTerm term) {
        TermRepository loveStore = getLoveStore();
        loveStore.addTerm(term);
        RemoteConfigSync.saveLoveBlocked(loveStore);
    }

    private synchronized void addLoveCustomized(TermSentence sentence) {
        SentenceList loveStoreCustomized = getLoveCustomizedStore();
        loveStoreCustomized.addSentence(sentence);
        RemoteConfigSync.saveLoveCustomizedBlocked(loveStoreCustomized);
    }

    private synchronized void removeLove(IntroTerm term) {
        TermRepository loveStore = getLoveStore();
        loveStore.removeTerm(term);
        RemoteConfigSync.saveLoveBlocked(loveStore);
    }

    /**
     * Removal is by uuid, so any stored sentence with the same uuid is targeted even if it is a
     * different object.
     */
    private synchronized void removeLoveCustomized(TermSentence sentence) {
        SentenceList loveStoreCustomized = getLoveCustomizedStore();
        loveStoreCustomized.removeSentence(sentence.getUuid());
        RemoteConfigSync.saveLoveCustomizedBlocked(loveStoreCustomized);
    }

    /**
     * A null result from loadLoveBlocked is replaced by a new TermRepository, so callers never get
     * null; adding to it and saving creates the stored list.
     */
    private TermRepository getLoveStore() {
        TermRepository termRepository = RemoteConfigSync.loadLoveBlocked();
        return termRepository == null ? new TermRepository() : termRepository;
    }

    /**
     * Same null fallback as getLoveStore, using a new SentenceList.
     */
    private SentenceList getLoveCustomizedStore() {
        SentenceList termSentences = RemoteConfigSync.loadLoveCustomizedBlocked();
        return termSentences == null ? new SentenceList() : termSentences;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty list gives INVALID; a position past the end of a non-empty list still
        // throws from List.get.
        Object item = items == null || items.isEmpty() ? null : items.get(position);
        // IntroTerm maps to ordinal 0, TermSentence to 1, and null or any other class to INVALID
        // (2).
        return item != null ? item instanceof IntroTerm ? ItemType.TERM_LOVE.ordinal() :
                item instanceof TermSentence ? ItemType.TERM_LOVE_CUSTOMIZED.ordinal() :
                        ItemType.INVALID.ordinal() : ItemType.INVALID.ordinal();
    }

    /**
     * Both holder classes inflate the same layout; keeping them separate lets the casts in
     * onBindViewHolder tell the two view types apart.
     */
    private static class LoveViewHolder extends RecyclerView.ViewHolder {
        TextView content;
        FontIcon selector;

        LoveViewHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.repo_love_list_item_content);
            selector = (FontIcon) itemView.findViewById(R.id.repo_love_list_item_selector);
        }
    }

    private static class LoveCustomizedViewHolder extends RecyclerView.ViewHolder {
        TextView content;
        FontIcon selector;

        LoveCustomizedViewHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.repo_love_list_item_content);
            selector = (FontIcon) itemView.findViewById(R.id.repo_love_list_item_selector);
        }
    }

    private enum ItemType {
        TERM_LOVE, TERM_LOVE_CUSTOMIZED, INVALID;

        /**
         * values()[ordinal] throws for an ordinal such as -1 or 3; the catch turns that into
         * INVALID instead of crashing layout.
         */
        private static ItemType fromOrdinal(int ordinal) {
            ItemType itemType;
            try {
                itemType = values()[ordinal];
            } catch (Exception e) {
                itemType = ItemType.INVALID;
            }

            return itemType;
        }
    }
}
