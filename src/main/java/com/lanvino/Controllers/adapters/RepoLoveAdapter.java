/*
 * Lists TermSentence entries as rows showing their sentence text, with edit and delete buttons
 * that pass the tapped entry to an OnLoveActionListener. Each bind first resets the row to a
 * neutral state, then bindItem decides from the entry's getCount value whether the buttons get
 * click handlers or give way to a progress bar.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.core.model.term.TermSentence;

import java.util.ArrayList;
import java.util.List;

public class RepoLoveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The constructor replaces this with the caller's list itself, not a copy, so the caller's
     * changes to it show once the adapter is notified.
     */
    private List<TermSentence> items = new ArrayList();
    /**
     * Null until setOnLoveActionListener is called; button taps are ignored while it is null.
     */
    private OnLoveActionListener listener;

    public interface OnLoveActionListener {
        void onDeleteClick(TermSentence termSentence);

        void onEditClick(TermSentence termSentence);
    }

    private static class RepoLoveViewHolder extends RecyclerView.ViewHolder {
        TextView contentView;
        View deleteButton;
        View editButton;
        View progressBar;

        RepoLoveViewHolder(View itemView) {
            super(itemView);
            this.contentView = (TextView) itemView.findViewById(R.id.repo_love_customized_list_item_content);
            this.editButton = itemView.findViewById(R.id.repo_love_customized_list_item_btn_edit);
            this.deleteButton = itemView.findViewById(R.id.repo_love_customized_list_item_btn_delete);
            this.progressBar = itemView.findViewById(R.id.repo_love_customized_list_item_progress_bar);
        }
    }

    public RepoLoveAdapter(Context context, List<TermSentence> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // A null list is allowed here; getItemCount then reports 0 rows.
        this.items = items;
    }

    public void setOnLoveActionListener(OnLoveActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RepoLoveViewHolder(this.inflater.inflate(R.layout.activity_repo_love_customized_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RepoLoveViewHolder viewHolder = (RepoLoveViewHolder) holder;
        // Reset runs before binding, so a recycled row that showed a progress bar gets its buttons
        // back.
        resetViewHolder(viewHolder);
        bindItem(viewHolder, position);
    }

    private void resetViewHolder(RepoLoveViewHolder holder) {
        holder.contentView.setText("");
        // Buttons start non-clickable; in case 0, setOnClickListener makes a View clickable again,
        // so only those rows respond to taps.
        holder.editButton.setClickable(false);
        holder.deleteButton.setClickable(false);
        // Buttons shown, progress bar hidden by default.
        holder.editButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
    }

    // Status 0 enables edit/delete; status 1 shows the progress bar instead.
    private void bindItem(RepoLoveViewHolder holder, int position) {
        final TermSentence item = this.items.get(position);
        holder.contentView.setText(item.getSentence());
        // Values other than 0 and 1 keep the reset state: text shown, buttons visible but not made
        // clickable.
        switch (item.getCount()) {
            case 0:
                // The handlers capture the entry rather than the position, so the listener
                // receives the TermSentence object itself.
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (RepoLoveAdapter.this.listener != null) {
                            RepoLoveAdapter.this.listener.onEditClick(item);
                        }
                    }
                });
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (RepoLoveAdapter.this.listener != null) {
                            RepoLoveAdapter.this.listener.onDeleteClick(item);
                        }
                    }
                });
                return;
            case 1:
                holder.editButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }
}
