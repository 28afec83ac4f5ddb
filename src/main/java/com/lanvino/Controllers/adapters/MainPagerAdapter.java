/*
 * Holds three page fragments created in a fixed order (chat, bot, contacts) and serves them to a
 * view pager by position. It also passes focus events to a page and reports ids from the chat and
 * bot pages. getItemPosition returns POSITION_NONE, so each notifyDataSetChanged makes the pager
 * ask for its pages again, and it receives the same fragment instances from the list.
 */
package com.lanvino.Controllers.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.bot.BotFragment;
import com.lanvino.Controllers.bot.ChatFragment;
import com.lanvino.Controllers.bot.ContactsFragment;
import com.lanvino.Controllers.fragments.base.HandlerFragment;

import java.util.ArrayList;

public class MainPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    private ArrayList<HandlerFragment> fragments = new ArrayList<>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);

        // The page fragments are created once per adapter instance
        if (fragments.isEmpty()) {
            ChatFragment chatFragment = ChatFragment.newInstance();
            BotFragment botFragment = BotFragment.newInstance();
            ContactsFragment contactsFragment = ContactsFragment.newInstance();

            fragments.add(chatFragment);
            fragments.add(botFragment);
            fragments.add(contactsFragment);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    /**
     * Passes a focus event to the page at the given position. Nothing happens when args is null or
     * its "focus_id" string is missing or empty; otherwise the id and the whole bundle go to that
     * fragment's handleEvent.
     */
    public void focusFragment(int position, Bundle args) {
        if (args == null) {
            return;
        }

        HandlerFragment fragment = fragments.get(position);

        String focusId = args.getString("focus_id");
        if (!TextUtils.isEmpty(focusId)) {
            fragment.handleEvent(focusId, args);
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public HandlerFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Relies on the constructor order: index 0 is the chat fragment and index 1 is the bot
     * fragment. The contacts page and any other page type return null, and any exception (such as
     * a failed cast) also returns null.
     */
    public String getPageId(MainActivity.Page pageType) {
        try {
            switch (pageType) {
                case PAGE_CHAT:
                    ChatFragment chatFragment = (ChatFragment) fragments.get(0);
                    return chatFragment.getContactId();

                case PAGE_BOT:
                    BotFragment botFragment = (BotFragment) fragments.get(1);
                    return botFragment.currentBotName();

                default:
                    break;
            }

        } catch (Exception e) {
            return null;
        }

        return null;
    }
}
