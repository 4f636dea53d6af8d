/*
 * Robolectric tests of the main screen's bottom navigation and its pages, first with no session
 * and then logged in. The helpers read the tab titles from each tab's custom view and find a
 * page's fragment by the tag "page" followed by its number. Each test builds MainActivity, clicks
 * nav items and checks three things: which fragment class fills each page, which page is hidden,
 * and what the toolbar and menu show. The logged-in test also builds the activity with a PAGE_NUM
 * extra and checks that it opens on that page.
 */
package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import ru.elbedex.www.elbedex.user.Client;

public class MainActivityTest extends AppTest {

    /**
     * Reads each tab's label from the TextView with id title inside the tab's custom view, so
     * every tab must have a custom view that holds that id.
     */
    static List<String> tabs(MainActivity a) {
        TabLayout tl = a.findViewById(R.id.tab_layout);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tl.getTabCount(); i++) {
            out.add(((TextView) tl.getTabAt(i).getCustomView().findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    /**
     * Null until MainActivity has added the page with that number; the tag is the word page with
     * the constant appended.
     */
    static Fragment page(MainActivity a, int n) {
        return a.getSupportFragmentManager().findFragmentByTag("page" + n);
    }

    /**
     * A nav click adds the page asynchronously, so this waits for both the fragment and its view.
     * The wait's outcome is not asserted here; callers check what comes back.
     */
    static View pageView(MainActivity a, int n) throws InterruptedException {
        waitFor(() -> page(a, n) != null && page(a, n).getView() != null);
        return page(a, n).getView();
    }

    @Test
    public void s1_startLoggedOut() throws Exception {
        // No loggedIn call here, so the client starts unauthenticated and the forum bar holds only
        // the four public tabs.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(Client.getInstance(a).isAuthed());
        assertEquals(List.of("Все", "Поиск", "Разделы", "Лучшие"), tabs(a));
        assertTrue(a.findViewById(R.id.nav_forum).isSelected());

        click(a, R.id.nav_pm);
        View pm = pageView(a, MainActivity.PAGE_PM);
        assertTrue(page(a, MainActivity.PAGE_PM) instanceof UserNoAuthFragment);
        assertEquals("Сообщения", ((Toolbar) pm.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
        assertTrue(pm.findViewById(R.id.button_go_to_auth).isShown());

        click(a, R.id.nav_notes);
        View notes = pageView(a, MainActivity.PAGE_NOTES);
        assertTrue(page(a, MainActivity.PAGE_NOTES) instanceof UserNoAuthFragment);
        assertEquals("Уведомления", ((Toolbar) notes.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
        // Switching to notes must hide the PM page rather than remove it, so the old fragment is
        // still found by its tag.
        assertTrue(waitFor(() -> page(a, MainActivity.PAGE_PM).isHidden()));

        click(a, R.id.nav_menu);
        View menu = pageView(a, MainActivity.PAGE_MENU);
        assertEquals(a.getString(R.string.msg_you_no_auth), ((TextView) menu.findViewById(R.id.nick)).getText().toString());
        // The settings container is for a logged-in user only, so it stays hidden here.
        assertFalse(menu.findViewById(R.id.settings_cont).isShown());
        assertTrue(a.findViewById(R.id.nav_menu).isSelected());
    }

    @Test
    public void s2_startLoggedIn() throws Exception {
        // A session adds three personal tabs around the public ones, making seven in all.
        loggedIn("anna@mail.ru", "Анна");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(List.of("Лента", "Подписки", "Все", "Поиск", "Мои", "Разделы", "Лучшие"), tabs(a));
        // The nick comes from the site after start, so it is polled rather than read at once.
        assertTrue(waitFor(() -> "Анна".equals(Client.getInstance(a).getUser().getNick())));

        click(a, R.id.nav_menu);
        View menu = pageView(a, MainActivity.PAGE_MENU);
        assertEquals("Анна", ((TextView) menu.findViewById(R.id.nick)).getText().toString());
        assertTrue(menu.findViewById(R.id.settings_cont).isShown());

        click(a, R.id.nav_pm);
        // Logged in, the PM and notes pages hold the real list fragments instead of
        // UserNoAuthFragment.
        assertTrue(pageView(a, MainActivity.PAGE_PM) != null && page(a, MainActivity.PAGE_PM) instanceof PMContactListFragment);
        assertTrue(waitFor(() -> page(a, MainActivity.PAGE_MENU).isHidden()));
        click(a, R.id.nav_notes);
        assertTrue(pageView(a, MainActivity.PAGE_NOTES) != null && page(a, MainActivity.PAGE_NOTES) instanceof NoteListFragment);
        click(a, R.id.nav_forum);
        assertTrue(waitFor(() -> !page(a, MainActivity.PAGE_FORUM).isHidden()));

        // a notification's tap opens the page it names
        MainActivity b = Robolectric.buildActivity(MainActivity.class,
                new Intent(a, MainActivity.class).putExtra(MainActivity.PAGE_NUM, MainActivity.PAGE_PM)).setup().get();
        assertTrue(b.findViewById(R.id.nav_pm).isSelected());
        // Only the requested page is created; the forum page has no fragment at all.
        assertTrue(pageView(b, MainActivity.PAGE_PM) != null && page(b, MainActivity.PAGE_FORUM) == null);

        // the menu opened right after a login shows the profile once it arrives
        Client.getInstance(a).setUserDataJson(null);
        MainActivity c = Robolectric.buildActivity(MainActivity.class,
                new Intent(a, MainActivity.class).putExtra(MainActivity.PAGE_NUM, MainActivity.PAGE_MENU)).setup().get();
        View menu2 = pageView(c, MainActivity.PAGE_MENU);
        // The nick is polled because the menu fills it in only when the profile reply arrives,
        // after the page is built.
        assertTrue(waitFor(() -> "Анна".equals(((TextView) menu2.findViewById(R.id.nick)).getText().toString())));
    }
}
