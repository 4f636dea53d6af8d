/*
 * Robolectric tests of the notes page, and of the pushes and push tokens that feed it. They cover
 * the note list and where its rows lead, the settings panel and the clear action, pushes that
 * reach the feed and the system notifications, and when the push token reaches the site. Notes are
 * seeded straight into site.notes; then MainActivity is built and openNotes opens the page,
 * waiting until the list holds the expected number of rows and the last one is bound. Pushes are
 * made by posting to the site's API as another user and are handed to the app with deliverPushes.
 * The notifications they raise are read from the shadow of NotificationManager.
 */
package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.elbedex.www.elbedex.user.Client;
import site.Account;
import site.Notes;

public class NotesTest extends AppTest {

    static NotificationManager notifications() {
        // The application's NotificationManager, whose shadow lists the notifications that have
        // been posted.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notes page of the main screen, once its list has loaded. */
    static View openNotes(MainActivity main, int rows) throws Exception {
        click(main, R.id.nav_notes);
        View page = MainActivityTest.pageView(main, MainActivity.PAGE_NOTES);
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // Waits on both the count and the last row's holder so that row() can read any of them.
        // With rows equal to 0 only the count is checked, since there is no last row.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == rows
                && (rows == 0 || list.findViewHolderForAdapterPosition(rows - 1) != null)));
        return page;
    }

    static View row(View page, int i) {
        // The row must already be bound, because the lookup returns null for a row that is not
        // laid out.
        return ((RecyclerView) page.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void o1_notesListOpensTargets() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account olga = site.accounts.create("olga@mail.ru", "secret", "Ольга");
        site.notes.add(anna.uid, Notes.FORUM_RESPONSE, "Прогулки", "Ольга ответила вам", olga, 7, 3);
        site.notes.add(anna.uid, Notes.NEW_FRIEND, "Заявка в друзья", "Ольга хочет дружить", olga, olga.uid, 0);
        anna.friends.add(olga.uid);
        olga.dtb = java.time.LocalDate.now().withYear(2000); // noted when Anna's notes are read
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three rows: the birthday note made when the notes are read, then the two seeded notes
        // with the newest first.
        View page = openNotes(main, 3);

        assertEquals("День рождения", ((TextView) row(page, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Заявка в друзья", ((TextView) row(page, 1).findViewById(R.id.title)).getText().toString());
        row(page, 0).performClick();
        // The birthday row opens olga's profile with her uid in the uid extra.
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(olga.uid, profile.getIntExtra("uid", 0));

        assertEquals("Ольга ответила вам", ((TextView) row(page, 2).findViewById(R.id.text)).getText().toString());
        row(page, 2).performClick();
        // A forum response opens the topic with the id and n extras taken from the note's last two
        // arguments, 7 and 3.
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(ForumTopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(7, topic.getIntExtra("id", 0));
        assertEquals(3, topic.getIntExtra("n", 0));
    }

    @Test
    public void o1_scrollWhileRefreshing() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account olga = site.accounts.create("olga@mail.ru", "secret", "Ольга");
        // Twenty forum responses; response i has the text "Ответ " followed by i, so the newest
        // one reads "Ответ 20".
        for (int i = 1; i <= 20; i++) site.notes.add(anna.uid, Notes.FORUM_RESPONSE, "Прогулки", "Ответ " + i, olga, 7, i);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.nav_notes);
        View page = MainActivityTest.pageView(main, MainActivity.PAGE_NOTES);
        RecyclerView list = page.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 20));

        // a pull, and the list scrolled down and up before the reply is in
        ForumListsTest.pull(MainActivityTest.page(main, MainActivity.PAGE_NOTES));
        list.scrollBy(0, 3000);
        list.scrollBy(0, -3000);
        // Once the reply is in, the list must hold exactly 20 rows again and show the newest note
        // on top.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 20 && list.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Ответ 20", ((TextView) row(page, 0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void o2_settingsPanelAndClear() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account olga = site.accounts.create("olga@mail.ru", "secret", "Ольга");
        site.notes.add(anna.uid, Notes.FORUM_MENTION, "Прогулки", "Ольга упомянула вас", olga, 7, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = openNotes(main, 1);

        // The settings action opens a panel inside the page. The mentions switch starts on, and
        // one tap turns it off on the site, as the saved toast confirms.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertTrue(page.findViewById(R.id.settings_cont).isShown());
        SwitchCompat mentions = page.findViewById(R.id.notice_mentions_enabled);
        assertTrue(mentions.isChecked());
        mentions.performClick();
        assertTrue(toast(main.getString(R.string.msg_saved)));
        // a mention is no longer noted
        site.notes.add(anna.uid, Notes.FORUM_MENTION, "Прогулки", "Ещё упоминание", olga, 7, 4);
        // Closing the panel and reopening the page reloads the list. It still has one row, because
        // the mention added after the switch was turned off was not stored, and the switch comes
        // back off.
        page.findViewById(R.id.btn_close).performClick();
        assertTrue(waitFor(() -> !page.findViewById(R.id.settings_cont).isShown()));
        View reloaded = openNotes(main, 1);
        assertTrue(!((SwitchCompat) reloaded.findViewById(R.id.notice_mentions_enabled)).isChecked());

        // Clearing empties the list in place, shows the empty-state view and removes every note of
        // this user on the site.
        shadowOf(main).clickMenuItem(R.id.action_clear);
        assertTrue(toast("Уведомления удалены"));
        assertTrue(reloaded.findViewById(R.id.no_msg_note_cont).isShown());
        assertTrue(site.notes.of(anna.uid).isEmpty());
    }

    @Test
    public void o3_pushesReachScreensAndNotificationsOpenTargets() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account olga = site.accounts.create("olga@mail.ru", "secret", "Ольга");
        // Because anna follows olga, olga's new topic becomes a push for anna. sendToken gives the
        // site an address for the app.
        anna.follows.add(olga.uid);
        sendToken(anna);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View feed = MainActivityTest.pageView(main, MainActivity.PAGE_FORUM);
        // The feed starts with no news, so the new topic is expected as the first item after
        // position 0.
        assertTrue(waitFor(() -> feed.findViewById(R.id.no_news_cont).isShown()));

        // a followed author's new topic: the feed takes it in, and a notification opens it
        post(olga, "/api/forum/action/create_topic_v173.php", "title=Прогулки&txt=Куда+пойти&cat=3");
        deliverPushes();
        RecyclerView news = feed.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> news.findViewHolderForAdapterPosition(1) != null));
        assertEquals("Прогулки", ((TextView) news.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.topic_title)).getText().toString());
        // The notification carries the topic title as its text. Its content intent opens
        // ForumTopicActivity for topic 1 with the notice flag set.
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Прогулки", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ForumTopicActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("id", 0));
        assertTrue(tap.getBooleanExtra("notice", false));

        // dismissing it forgets the note: the friend request that follows is shown alone and
        // opens the main screen's menu page
        n.deleteIntent.send();
        // Idling the main looper lets the delete intent's receiver run before the next push
        // arrives.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        post(olga, "/api/user/action/add_friend_toggle.php", "uid=" + anna.uid);
        deliverPushes();
        n = shadowOf(notifications()).getAllNotifications().get(0);
        // A number of 1 shows that the dismissed note was dropped, so the friend request is
        // counted alone. Its tap opens MainActivity on the menu page.
        assertEquals(1, n.number);
        tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(MainActivity.PAGE_MENU, tap.getIntExtra(MainActivity.PAGE_NUM, 0));
    }

    @Test
    public void o4_pushTokenSentAndSentAgainAfterLogin() throws Exception {
        Account anna = site.accounts.create("anna@mail.ru", "secret", "Анна");
        // a new token arrives before login: the app keeps it, the site takes it from no one
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        // With no session, the token is stored locally in Client.
        assertTrue(waitFor(() -> "token-1".equals(Client.getInstance(RuntimeEnvironment.getApplication()).getPushToken())));
        // A 300 ms wait on a condition that never holds gives any stray send time to happen before
        // the account is checked for a token.
        waitFor(() -> false, 300);
        assertNull(anna.pushToken);

        // logging in restarts the main screen, which sends the token with the session
        Client.getInstance(RuntimeEnvironment.getApplication()).setClientData(site.accounts.newSession(anna), anna.uid);
        // Building MainActivity after the session is set is what sends the stored token.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> "token-1".equals(anna.pushToken)));

        // and a new token while logged in goes straight to the site
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        // With a session open, the new token reaches the account without a restart.
        assertTrue(waitFor(() -> "token-2".equals(anna.pushToken)));

        // another user logging in soon after gets the token with the new session
        Account olga = site.accounts.create("olga@mail.ru", "secret", "Ольга");
        Client.getInstance(RuntimeEnvironment.getApplication()).setClientData(site.accounts.newSession(olga), olga.uid);
        // Building the main screen again under olga's new session sends the same token to her
        // account.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> "token-2".equals(olga.pushToken)));
    }
}
