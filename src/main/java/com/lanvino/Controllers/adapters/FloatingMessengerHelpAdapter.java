/*
 * Shows a list of help tips with one TextView per item. Each item is either a styled
 * SpannableString or a plain String. Both kinds get the link-touch movement method, so clickable
 * spans in the text respond to taps, and a transparent highlight so a tapped link is not tinted.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Views.LinkTextView;

import java.util.List;

public class FloatingMessengerHelpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Items must be SpannableString or String; any other type fails the String cast in
     * onBindViewHolder.
     */
    private List<Object> helpItems;

    public FloatingMessengerHelpAdapter(Context context, List<Object> helpItems) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.helpItems = helpItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_floating_messenger_help_list_item, parent, false);
        return new HelpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position) {
        HelpViewHolder holder = (HelpViewHolder) rvHolder;

        // The item is read by the holder's current adapter position, not by the position
        // parameter.
        Object item = helpItems.get(rvHolder.getAdapterPosition());
        if (item instanceof SpannableString) {
            holder.tipText.setText((SpannableString) item);
            holder.tipText.setMovementMethod(LinkTextView.LinkTouchMovementMethod.getInstance());
            holder.tipText.setHighlightColor(Color.TRANSPARENT);

        } else {
            holder.tipText.setText((String) item);
            holder.tipText.setMovementMethod(LinkTextView.LinkTouchMovementMethod.getInstance());
            holder.tipText.setHighlightColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return helpItems == null ? 0 : helpItems.size();
    }

    private static class HelpViewHolder extends RecyclerView.ViewHolder {
        TextView tipText;

        HelpViewHolder(View itemView) {
            super(itemView);
            tipText = (TextView) itemView.findViewById(R.id.floating_messenger_help_list_item_tip);
        }
    }
}
