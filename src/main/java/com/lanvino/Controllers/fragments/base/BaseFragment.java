/*
 * Keeps the host Activity from onAttach and sends an analytics screen view on resume when the
 * fragment matches MainActivity's current page. It also wraps UI-thread posts and toasts so they
 * do nothing once the fragment is not added. Back and touch hooks default to unhandled, and the
 * listener hook defaults to true.
 */
package com.lanvino.Controllers.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.bot.ChatFragment;
import com.lanvino.Controllers.bot.BotFragment;
import com.lanvino.Controllers.bot.ContactsFragment;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;

public abstract class BaseFragment extends Fragment {

    protected Activity activity;

    /**
     * When true, the next reportFragmentView call sends nothing; onResume clears it right after
     * reporting, so setChecked(true) before a resume suppresses that resume's screen view.
     */
    private boolean checked = false;

    protected View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must be an Activity; any other Context fails this cast.
        activity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        reportFragmentView();
        setChecked(false);
    }

    public abstract void setUp();

    public abstract boolean handleKeyEvent( KeyEvent event);

    public boolean handleBackPressed() {
        return false;
    }

    public boolean registerListener( BaseFragment.Listener listener) {
        return true;
    }

    public boolean handleTouch(MotionEvent ev) {
        return false;
    }

    public interface Listener {

    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    protected void reportFragmentView() {
        // At most one event is sent, and only when this fragment's subclass matches the page
        // MainActivity reports as current; for example a ChatFragment resumed while another page
        // shows sends nothing.
        if (isActive() && !checked && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (this instanceof ChatFragment && mainActivity.isChatPage()) {
                ReportTracker.getInstance().sendScreenView(AnalyticsEvents.ScreenName.FRAGMENT_CHAT);
            } else if (this instanceof BotFragment && mainActivity.isBotPage()) {
                ReportTracker.getInstance().sendScreenView(AnalyticsEvents.ScreenName.FRAGMENT_DJ_WAKEUP_DISABLED);
            } else if (this instanceof ContactsFragment && mainActivity.isContactsPage()) {
                ReportTracker.getInstance().sendScreenView(AnalyticsEvents.ScreenName.FRAGMENT_CONTACTS);
            }
        }
    }

    protected <T extends View> T findView( int id) {
        // rootView must be assigned by the subclass before this is used; the cast is unchecked, so
        // a wrong T fails at the caller's assignment.
        return (T) rootView.findViewById(id);
    }


    public boolean isActive() {
        // activity is only set in onAttach here, so after detach it is isAdded that turns this
        // false.
        return activity != null && isAdded();
    }

    protected void runOnUi( Runnable runnable) {
        try {
            if (isActive()) {
                activity.runOnUiThread(runnable);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void showToast( String msg) {
        try {
            if (isActive()) {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLongToast( String msg) {
        try {
            if (isActive()) {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
