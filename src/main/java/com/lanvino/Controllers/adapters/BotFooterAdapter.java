/*
 * Shows the buttons of one bot prompt as rows, with each row's label taken from that button's
 * string resource. The button list is read from the prompt once, in the constructor. A tap on a
 * row hands both the prompt and the tapped button to the listener registered with
 * setClickListener.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Utils.Bots.prompts.base.BotButton;
import com.lanvino.Utils.Bots.prompts.base.BotPrompt;

import java.util.List;

public class BotFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;

    private List<BotButton> items;

    private BotPrompt bot;

    private BotFooterClickListener listener;

    private static class BotFooterViewHolder extends RecyclerView.ViewHolder {
        TextView buttonView;

        BotFooterViewHolder(View view) {
            super(view);

            buttonView = (TextView) view.findViewById(R.id.chat_text_list_item_bot_footer_item_btn);
        }
    }

    public BotFooterAdapter(Context context, BotPrompt bot) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.bot = bot;
        // A null prompt leaves items null, which getItemCount turns into zero rows, so
        // onBindViewHolder is never reached for it.
        items = bot != null ? bot.getButtons() : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BotFooterViewHolder(inflater.inflate(R.layout.fragment_chat_text_list_item_bot_footer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BotFooterViewHolder footerHolder = (BotFooterViewHolder) holder;
        final BotButton item = items.get(position);

        // getTextRes supplies a string resource id, which is resolved against the adapter's
        // context each time the row is bound.
        String text = context.getString(item.getTextRes());
        footerHolder.buttonView.setText(text);
        footerHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read when the tap happens, not when the row is bound, so a
                // listener set after binding still receives taps; taps with no listener are
                // ignored.
                if (listener != null) {
                    listener.onItemClick(bot, item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setClickListener(BotFooterClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the prompt the adapter was built with, together with the button whose row was
     * tapped.
     */
    public interface BotFooterClickListener {
        void onItemClick(BotPrompt bot, BotButton item);
    }
}
