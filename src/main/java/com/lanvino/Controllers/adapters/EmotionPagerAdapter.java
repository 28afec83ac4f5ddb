/*
 * Builds one FriendVoiceFragment per chat room for a swipeable pager and keeps voice input enabled
 * on only the page the caller selects. The constructor wraps the caller's EmotionPageListener in
 * one VoiceCallback that every fragment shares, so voice start, end and result events from any
 * page reach the same listener, and a null listener drops them. The caller must call selectPage on
 * every page change to move the voice-enabled flag. getItemPosition always returns POSITION_NONE,
 * so notifyDataSetChanged rebuilds every page, and saveState returns null, so no fragment state is
 * saved.
 */
package com.lanvino.Controllers.adapters;

import android.os.Parcelable;

import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.bot.FriendVoiceFragment;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.model.ChatRoom;

import java.util.ArrayList;
import java.util.List;

public class EmotionPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    /**
     * Index in this list is the pager position; order follows the friends list given to the
     * constructor.
     */
    private List<FriendVoiceFragment> fragments = new ArrayList<>();
    private FriendVoiceFragment.VoiceCallback listener;

    public EmotionPagerAdapter(android.support.v4.app.FragmentManager fm, MainActivity.Page type, List<ChatRoom> friends, EmotionsView emotionsView, final EmotionPageListener pageListener) {
        super(fm);

        // Single forwarding callback handed to every fragment; each method checks pageListener, so
        // a null listener makes voice events no-ops.
        listener = new FriendVoiceFragment.VoiceCallback() {
            @Override
            public void onVoiceStart() {
                if (pageListener != null) {
                    pageListener.onVoiceStart();
                }
            }

            @Override
            public void onVoiceEnd() {
                if (pageListener != null) {
                    pageListener.onVoiceEnd();
                }
            }

            @Override
            public void onVoiceResult(String emotRawText, String emotText, String commandRawText, EmotionsView.Emotion emotion) {
                if (pageListener != null) {
                    pageListener.onVoiceResult(emotRawText, emotText, commandRawText, emotion);
                }
            }
        };

        if (friends != null && !friends.isEmpty()) {
            for (ChatRoom friend : friends) {
                fragments.add(FriendVoiceFragment.newInstance(type, friend, emotionsView, listener));
            }

            // Page 0 starts as the only voice-enabled page; with a null or empty friends list no
            // fragments exist and nothing is selected.
            selectPage(0);
        }
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public FriendVoiceFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE
        return -2;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * Returns the ChatRoom shown at a page, or null when there are no pages; a position outside
     * the list throws IndexOutOfBoundsException from List.get.
     */
    public ChatRoom getEmotionAt(int position) {
        if (fragments == null || fragments.isEmpty()) {
            return null;
        }

        return fragments.get(position).getFriend();
    }

    /**
     * Turns voice off on every fragment first and then on for one, so exactly one page has voice
     * enabled afterwards; an out-of-range position throws after all have been disabled.
     */
    public void selectPage(int position) {
        if (fragments == null || fragments.isEmpty()) {
            return;
        }

        for (FriendVoiceFragment fragment : fragments) {
            fragment.setVoiceEnabled(false);
        }
        fragments.get(position).setVoiceEnabled(true);
    }

    /**
     * Matches the name against each room id and returns the first matching index; with no match it
     * returns 0, which a caller cannot tell apart from a match on the first page.
     */
    public int indexOfName(String name) {
        for (FriendVoiceFragment f : fragments) {
            if (f.getFriend().getRoomId().equals(name)) {
                return fragments.indexOf(f);
            }
        }

        return 0;
    }

    /**
     * Carries no methods of its own; it lets callers pass a VoiceCallback under this adapter's
     * type name.
     */
    public interface EmotionPageListener extends FriendVoiceFragment.VoiceCallback {
    }
}
