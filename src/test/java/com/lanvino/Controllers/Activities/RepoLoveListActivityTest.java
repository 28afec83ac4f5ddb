package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanvino.host.Steps;
import com.lanvino.R;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.core.model.term.IntroTerm;
import com.lanvino.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

/**
 * Once Wombat is enabled on its bot page, its favourites button opens the love
 * sentences of the backend's term repo for the user's language; a tap blocks one, the menu selects
 * all again, selects none, or opens the custom sentences.
 */
@RunWith(AppRunner.class)
public class RepoLoveListActivityTest {

    @Test
    public void wombatSentencesAreBlockedAndSelected() throws Exception {
        RepoLoveListActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.repo_love_list);
        List<IntroTerm> english = RemoteConfigSync.loadLove().findByLanguage(RemoteConfigSync.LocaleCode.ENGLISH);
        assertEquals(3, english.size());
        assertEquals(3, list.getChildCount());
        assertEquals(english.get(0).getWord(),
                ((TextView) list.getChildAt(0).findViewById(R.id.repo_love_list_item_content)).getText().toString());

        list.getChildAt(0).findViewById(R.id.repo_love_list_item_selector).performClick();
        assertTrue(RemoteConfigSync.loadLoveBlocked().containsTerm(english.get(0)));
        assertFalse(RemoteConfigSync.loadLoveBlocked().containsTerm(english.get(1)));

        menu(screen, R.id.repo_love_list_menu_select_all);
        assertFalse(RemoteConfigSync.loadLoveBlocked().containsTerm(english.get(0)));
        menu(screen, R.id.repo_love_list_menu_deselect_all);
        for (IntroTerm term : english) {
            assertTrue(RemoteConfigSync.loadLoveBlocked().containsTerm(term));
        }
        menu(screen, R.id.repo_love_list_menu_customize);
        assertEquals(RepoLoveCustomizedListActivity.class, Host.follow(1500).getClass());
    }

    /** Signs up, enables Wombat on its bot page and opens its sentence list with the page's button. */
    public static RepoLoveListActivity open() throws Exception {
        Host.start();
        MainActivity main = Users.signUp();
        ((ViewPager) main.findViewById(R.id.bot_list_view_pager)).setCurrentItem(1);
        Host.follow(1500);
        Steps.find(main.getWindow().getDecorView(), main.getString(R.string.bot_inital_btn)).performClick();
        Host.follow(1500);
        Steps.clickIcon(main.getWindow().getDecorView(), R.string.cupcake);
        return (RepoLoveListActivity) Host.follow(1500);
    }

    /** Opens the toolbar menu and picks the item. */
    public static void menu(RepoLoveListActivity screen, int item) throws Exception {
        Steps.clickIcon(screen.getWindow().getDecorView(), R.string.ic_more_vert_black);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Host.follow(1000);
    }
}
