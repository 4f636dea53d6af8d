/*
 * Exercises the forum's list screens against the site server. Tests seed topics, replies,
 * subscriptions, likes and bookmarks straight into the site's objects. They then build
 * MainActivity or a list activity and drive it through the helpers here: tab selects a tab and
 * returns its fragment, row scrolls a row into view, pull fires the refresh listener and popup
 * taps a menu item. Race cases hold the app's requests with heldRequests and let them go with
 * release. This makes a refresh or a new search phrase land while an older request is still
 * pending, and the test then checks that the older answer was dropped.
 */
package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.elbedex.www.elbedex.adapters.MainFragmentPagerAdapter;
import site.Account;
import site.Forum;

/** The forum's lists: tabs, topic lists, search, feed, filters, likes, bookmarks, top users. */
public class ForumListsTest extends AppTest {

    /** A reply written to a topic, as the topic screen would leave it on the site. */
    static Forum.Msg reply(Forum.Topic t, Account author, String txt) throws Exception {
        // Forum.Msg's constructor is not public, so it is reached by reflection. The new message's
        // number is the topic's current message count, so the first reply after the opening post
        // is numbered 1; the search and likes tests read it back as #1.
        Constructor<Forum.Msg> c = Forum.Msg.class.getDeclaredConstructor(int.class, int.class, String.class);
        c.setAccessible(true);
        Forum.Msg m = c.newInstance(t.msgs.size(), author.uid, txt);
        t.msgs.add(m);
        // touch() is called so the site treats the topic as just updated; f1_allTopics relies on
        // this when it expects the replied topic near the top.
        t.touch();
        return m;
    }

    /** The forum page's tab n, selected as a tap on it would. */
    static Fragment tab(MainActivity main, int n) throws InterruptedException {
        View forum = MainActivityTest.pageView(main, MainActivity.PAGE_FORUM);
        ((TabLayout) forum.findViewById(R.id.tab_layout)).getTabAt(n).select();
        ViewPager pager = forum.findViewById(R.id.view_pager);
        Fragment f = ((MainFragmentPagerAdapter) pager.getAdapter()).getItem(n);
        // The wait's result is not asserted; a fragment that never gets a view fails later, in
        // list().
        waitFor(() -> f.getView() != null);
        return f;
    }

    static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.recycler_view);
    }

    static int count(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    /** The row at an adapter position, scrolled into view. */
    static View row(RecyclerView rv, int position) throws InterruptedException {
        // scrollToPosition only requests the scroll; the holder appears once layout runs on the
        // main looper, which waitFor keeps running.
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        // If the wait timed out the holder is null and this line throws, which fails the test.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The titles of a topic list's rows, header left out. */
    static List<String> titles(RecyclerView rv, int from) throws InterruptedException {
        List<String> out = new ArrayList<>();
        // count(rv) is read again on each pass, so rows inserted while scrolling toward the end,
        // such as a next page loaded by the last row, are included too.
        for (int i = from; i < count(rv); i++) out.add(text(row(rv, i), R.id.topic_title));
        return out;
    }

    /** A pull on the list, as the swipe gesture ends. */
    static void pull(Fragment f) throws Exception {
        SwipeRefreshLayout s = f.getView().findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in a private field. Calling onRefresh directly
        // runs the app's refresh as the end of the gesture would, without touch events.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(s)).onRefresh();
    }

    /** The rows the list's adapter reports inserted from now on. */
    static int[] inserted(RecyclerView rv) {
        // A one-element array lets the anonymous observer add to a count that the caller can still
        // read after this method returns.
        int[] n = {0};
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                n[0] += itemCount;
            }
        });
        return n;
    }

    /** The app's requests from now on wait until the returned service runs them. */
    static PausedExecutorService heldRequests() {
        PausedExecutorService requests = new PausedExecutorService();
        // After the override, every AsyncTask started goes to the paused service, whose tasks run
        // only when runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        return requests;
    }

    /** The requests held so far are sent, and the app's later ones go at once. */
    static void release(PausedExecutorService requests) {
        // The override is lifted before runAll, so requests that the held ones start when they
        // finish run at once instead of queueing again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        requests.runAll();
    }

    /** Scrolls to the last row, so the next page is asked for, and pulls before it is in. */
    static void pullWhileNextPageLoads(Fragment f) throws Exception {
        PausedExecutorService requests = heldRequests();
        // Scrolling to the last row makes the list ask for the next page; hasQueuedTasks confirms
        // that request is held before the pull.
        list(f).scrollToPosition(count(list(f)) - 1);
        assertTrue(waitFor(requests::hasQueuedTasks));
        // The pull starts a first-page request while page 2 is still held, and release runs both
        // in the order they were queued, page 2 first.
        pull(f);
        release(requests);
        SwipeRefreshLayout s = f.getView().findViewById(R.id.swipeRefreshLayout);
        // A stopped spinner means the refresh answer was handled; callers then check that the late
        // page 2 answer was dropped and only page 1 is shown.
        assertTrue(waitFor(() -> !s.isRefreshing()));
    }

    /** Taps the item with that title in the pop-up menu that is showing. */
    static void popup(String title) throws Exception {
        // Pop-up menus live in their own windows, not in the activity's view tree, so the root
        // views are read from WindowManagerGlobal's private list.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object wm = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<View> roots = new ArrayList<>((List<View>) views.get(wm));
        // The walk starts from the newest root, so the most recently shown pop-up is searched
        // first.
        for (int r = roots.size() - 1; r >= 0; r--) {
            ListView lv = find(roots.get(r), ListView.class);
            if (lv == null) continue;
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(((android.view.MenuItem) lv.getAdapter().getItem(i)).getTitle()))) {
                    // performItemClick with the item's view and position runs the menu's item
                    // handling as a tap would, and the search stops there.
                    lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                    return;
                }
            }
            // Only the newest window that holds a ListView is searched; a title missing there
            // fails instead of trying older windows.
            throw new AssertionError("no item " + title);
        }
        throw new AssertionError("no pop-up menu");
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first: the first match in child order wins, and null comes back when the tree has
        // none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void f1_allTopics() throws Exception {
        Account anna = site.accounts.create("anna@mail.ru", "secret", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        List<Forum.Topic> topics = new ArrayList<>();
        // 25 topics need two pages: the first holds 20 and the second the other 5.
        for (int i = 1; i <= 25; i++) topics.add(site.forum.create(anna, 2, "Тема " + i, "Текст " + i));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Fragment all = tab(main, 0);
        RecyclerView rv = list(all);
        assertTrue(waitFor(() -> count(rv) == 21)); // the add/filter header and a page of 20
        // Row 0 is the header, so the newest topic sits in row 1.
        View first = row(rv, 1);
        assertEquals("Тема 25", text(first, R.id.topic_title));
        assertEquals("Малыши до года", text(first, R.id.topic_cat));
        assertEquals("Анна: Текст 25", text(first, R.id.msg_text));

        // the end of the list asks for page 2, whose rows are inserted
        int[] inserted = inserted(rv);
        rv.scrollToPosition(20);
        // 21 rows plus page 2's five make 26, and the observer's count of 5 shows the rows were
        // inserted rather than the whole list reloaded.
        assertTrue(waitFor(() -> count(rv) == 26));
        assertEquals(5, inserted[0]);
        assertEquals("Тема 1", text(row(rv, 25), R.id.topic_title));

        // a reply and a new topic come on top when the tab is selected again
        reply(topics.get(2), boris, "Ответ");
        site.forum.create(anna, 3, "Тема 26", "Текст 26");
        tab(main, 1);
        tab(main, 0);
        // The new topic adds one row and the replied topic moves up instead of appearing twice, so
        // 26 becomes 27.
        assertTrue(waitFor(() -> count(rv) == 27));
        assertEquals(List.of("Тема 26", "Тема 3"), titles(rv, 1).subList(0, 2));
        assertEquals("Борис: Ответ", text(row(rv, 2), R.id.msg_text));

        // A pull reloads from page 1 and drops page 2, so the count falls back to the header plus
        // 20.
        pull(all);
        assertTrue(waitFor(() -> count(rv) == 21));
        assertEquals("Тема 26", text(row(rv, 1), R.id.topic_title));
    }

    @Test
    public void f1_pullWhileNextPageLoads() throws Exception {
        Account anna = site.accounts.create("anna@mail.ru", "secret", "Анна");
        for (int i = 1; i <= 25; i++) site.forum.create(anna, 2, "Тема " + i, "Текст " + i);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment all = tab(main, 0);
        assertTrue(waitFor(() -> count(list(all)) == 21));

        pullWhileNextPageLoads(all);
        // Had the late page 2 answer been applied, the count would be 26; 21 shows it was dropped.
        assertEquals(21, count(list(all)));
        assertEquals("Тема 25", text(row(list(all), 1), R.id.topic_title));
    }

    @Test
    public void f2_unsubscribe() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        Forum.Topic a = site.forum.create(boris, 2, "Прогулки", "Куда пойти");
        Forum.Topic b = site.forum.create(boris, 3, "Сад", "Какой выбрать");
        site.forum.create(boris, 3, "Не моя", "Без подписки");
        // Subscriptions are set directly on the site's topics; the third topic has none, so it
        // stays out of the subscribed tab.
        a.subscribers.add(anna.uid);
        b.subscribers.add(anna.uid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView rv = list(tab(main, 1));
        // The header and the two subscribed topics, the one created later listed first.
        assertTrue(waitFor(() -> count(rv) == 3));
        assertEquals(List.of("Сад", "Прогулки"), titles(rv, 1));
        View row = row(rv, 2);
        // The menu button is checked to be on screen first, since a hidden view would still accept
        // performClick.
        assertTrue(row.findViewById(R.id.img_context_menu).isShown());
        row.findViewById(R.id.img_context_menu).performClick();
        popup("Отписаться");

        assertTrue(toast(main.getString(R.string.msg_topic_unsubscribed)));
        // The row leaves the list, while the other subscription stays on the site.
        assertEquals(List.of("Сад"), titles(rv, 1));
        assertFalse(a.subscribers.contains(anna.uid));
        assertTrue(b.subscribers.contains(anna.uid));
    }

    /** The topic screen, opened from a list row, closing with what changed in it. */
    static void topicClosed(MainActivity main, int id, android.content.Intent changes) {
        // Only the newest for-result start is read, so it must be the topic just tapped.
        // receiveResult then hands the extras to the activity's result handling.
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(id, opened.intent.getIntExtra("id", 0));
        shadowOf(main).receiveResult(opened.intent, android.app.Activity.RESULT_OK, changes);
    }

    @Test
    public void f2_topicSubscribedFromAllJoinsSubscribed() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        Forum.Topic t = site.forum.create(boris, 3, "Новая", "Текст");
        site.forum.create(boris, 2, "Старая подписка", "Текст").subscribers.add(anna.uid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView subs = list(tab(main, 1));
        // Tab 1 is loaded before the change, so the later check shows the list being updated, not
        // a first load.
        assertTrue(waitFor(() -> count(subs) == 2));
        RecyclerView all = list(tab(main, 2));
        assertTrue(waitFor(() -> count(all) == 3));

        // she opens the topic from All and subscribes there
        row(all, 2).performClick();
        // The site is changed as the topic screen would have done, and topicClosed reports the
        // subscription through the result extras.
        t.subscribers.add(anna.uid);
        topicClosed(main, t.id, new android.content.Intent().putExtra("topic_changed", t.id).putExtra("topic_changed_subscribe", 1));
        tab(main, 1);
        // On returning to tab 1 the topic subscribed elsewhere joins the list, ahead of the older
        // subscription.
        assertTrue(waitFor(() -> count(subs) == 3));
        assertEquals(List.of("Новая", "Старая подписка"), titles(subs, 1));
    }

    @Test
    public void f1_topicReadFromTheFeedIsReadInAll() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        site.forum.create(anna, 3, "Моя", "Текст");
        Forum.Topic t = site.forum.create(boris, 2, "Коляски", "Какую");
        // The opening post and three replies, with the site recording a read count of 1 for this
        // user.
        for (int i = 1; i <= 3; i++) reply(t, boris, "Ответ " + i);
        t.readCt.put(anna.uid, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView news = list(tab(main, 0));
        assertTrue(waitFor(() -> count(news) == 3));
        RecyclerView all = list(tab(main, 2));
        assertTrue(waitFor(() -> count(all) == 3));
        // "+2" is what the All tab shows for the topic while the read count on the site is 1.
        assertEquals("+2", text(row(all, 1), R.id.topic_ctm_text));
        RecyclerView my = list(tab(main, 4));
        // Tab 4 lists the user's own topic under the header.
        assertTrue(waitFor(() -> count(my) == 2));

        // read in the feed; then My topics, then All
        RecyclerView feed = list(tab(main, 0));
        assertTrue(waitFor(() -> count(feed) == 3));
        row(feed, 1).performClick();
        // The site's read count is raised as reading would raise it, and the result extras carry
        // the new count 3.
        t.readCt.put(anna.uid, 3);
        topicClosed(main, t.id, new android.content.Intent().putExtra("topic_changed", t.id).putExtra("topic_changed_ctm", 3));
        tab(main, 4);
        RecyclerView again = list(tab(main, 2));
        // After the feed change and a visit to tab 4, the All tab's row reads "3". This shows the
        // change reached a tab that was not on screen when the topic closed.
        assertTrue(waitFor(() -> again.findViewHolderForAdapterPosition(1) != null
                && "3".equals(text(again.findViewHolderForAdapterPosition(1).itemView, R.id.topic_ctm_text))));
    }

    @Test
    public void f3_myAndAnotherUsersTopics() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        Forum.Topic mine = site.forum.create(anna, 2, "Моя тема", "Привет");
        site.forum.create(boris, 3, "Борис о саде", "Садик");
        // The anonymous flag is set after creation, so this topic exists on the site but is hidden
        // in the author's lists.
        site.forum.create(boris, 3, "Тайна", "Без имени").anonym = true;
        mine.subscribers.add(boris.uid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView my = list(tab(main, 4));
        assertTrue(waitFor(() -> count(my) == 2));
        assertEquals(List.of("Моя тема"), titles(my, 1));

        // Boris's profile from the top users, then his topics and his subscriptions
        RecyclerView top = list(tab(main, 6));
        // Two ranked users and the row with the remove link make three rows.
        assertTrue(waitFor(() -> count(top) == 3));
        assertEquals("Борис", text(row(top, 0), R.id.nick));
        row(top, 0).performClick();
        UserInfoActivity profile = next(main, UserInfoActivity.class);
        // The topics link shows only once the profile has loaded, so it is awaited before the
        // click.
        assertTrue(waitFor(() -> profile.findViewById(R.id.topics_cont).isShown()));
        click(profile, R.id.topics_cont);
        ForumTopicListActivity topics = next(profile, ForumTopicListActivity.class);
        RecyclerView rv = topics.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> count(rv) == 1));
        // No header here, and the anonymous topic is left out of the author's topic list.
        assertEquals(List.of("Борис о саде"), titles(rv, 0));

        // The profile stays usable after starting the first list, so the second link is clicked on
        // it; next() reads the newest start.
        click(profile, R.id.subscribes_cont);
        ForumTopicListActivity subs = next(profile, ForumTopicListActivity.class);
        RecyclerView srv = subs.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> count(srv) == 2)); // not his anonymous one
        assertTrue(titles(srv, 0).contains("Моя тема"));
    }

    /** The category tab's rows: a top category's title or a subcategory's. */
    static View catRow(RecyclerView rv, String title) throws InterruptedException {
        // Both title ids are read on every row, so each row layout must contain both views.
        for (int i = 0; i < count(rv); i++) {
            View v = row(rv, i);
            if (title.equals(text(v, R.id.title)) || title.equals(text(v, R.id.title_sub))) return v;
        }
        throw new AssertionError("no category " + title);
    }

    @Test
    public void f4_categories() throws Exception {
        Account anna = site.accounts.create("anna@mail.ru", "secret", "Анна");
        site.forum.create(anna, 2, "Первые зубки", "Когда?");
        site.forum.create(anna, 3, "Садик", "С какого возраста");
        site.forum.create(anna, 236, "Рецепт", "Борщ");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView cats = list(tab(main, 2));
        assertTrue(waitFor(() -> count(cats) == 23)); // 7 categories and their 16 subcategories
        catRow(cats, "Малыши до года").performClick();
        ForumTopicListActivity sub = next(main, ForumTopicListActivity.class);
        RecyclerView rv = sub.findViewById(R.id.recycler_view);
        // The subcategory's list holds only its own topic and has no header, so titles start at
        // row 0.
        assertTrue(waitFor(() -> count(rv) == 1));
        assertEquals(List.of("Первые зубки"), titles(rv, 0));

        catRow(cats, "Мамы и дети").performClick();
        ForumTopicListActivity top = next(main, ForumTopicListActivity.class);
        RecyclerView trv = top.findViewById(R.id.recycler_view);
        // The top category gathers its subcategories' topics, newest first; the topic filed
        // elsewhere is left out.
        assertTrue(waitFor(() -> count(trv) == 2));
        assertEquals(List.of("Садик", "Первые зубки"), titles(trv, 0));
    }

    @Test
    public void f4_hiddenTopicShownAgainFromItsCategory() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        Forum.Topic t = site.forum.create(boris, 2, "Первые зубки", "Когда?");
        t.hiddenBy.add(anna.uid);
        // The category list is built directly from the extras it takes, skipping navigation.
        ForumTopicListActivity cat = Robolectric.buildActivity(ForumTopicListActivity.class,
                new android.content.Intent().putExtra("type", 3).putExtra("cat", 2)).setup().get();
        RecyclerView rv = cat.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> count(rv) == 1));
        View menu = row(rv, 0).findViewById(R.id.img_context_menu);
        // A hidden topic shown in its category offers the menu; once shown again, the menu button
        // is gone.
        assertTrue(menu.isShown());
        menu.performClick();
        popup("Показать тему");

        assertTrue(toast(cat.getString(R.string.msg_saved)));
        assertTrue(waitFor(() -> !t.hiddenBy.contains(anna.uid)));
        // The list fragment is found by its container and refreshed, so the row is rebuilt from
        // the site's new state.
        pull(cat.getSupportFragmentManager().findFragmentById(R.id.frame_container));
        assertTrue(waitFor(() -> count(rv) == 1 && rv.findViewHolderForAdapterPosition(0) != null));
        assertFalse(row(rv, 0).findViewById(R.id.img_context_menu).isShown());
    }

    /** The search header's field and options (row 0 of the search list). */
    static View searchHeader(RecyclerView rv) throws InterruptedException {
        return row(rv, 0);
    }

    @Test
    public void f5_searchTopics() throws Exception {
        Account anna = site.accounts.create("anna@mail.ru", "secret", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        site.forum.create(anna, 2, "Какую коляску выбрать", "Нужна коляска для зимы");
        Forum.Topic walks = site.forum.create(anna, 3, "Прогулки зимой", "Гуляем долго");
        reply(walks, boris, "У нас коляска тёплая");
        // Another user's child is added through the site's own API, so the answer row has kids to
        // show.
        post(boris, "/api/user/action/kids.php", "id=0&dtbd=1&dtbm=6&dtby=2020&name=Маша&gender=2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView rv = list(tab(main, 1));
        ((TextView) searchHeader(rv).findViewById(R.id.edit_search_text)).setText("коляск");
        // The header, the topic matched by its title and the topic matched through its reply make
        // three rows.
        assertTrue(waitFor(() -> count(rv) == 3));
        assertEquals(List.of("Какую коляску выбрать", "Прогулки зимой"), titles(rv, 1));
        View answer = row(rv, 2);
        assertEquals("#1", text(answer, R.id.message_n));
        assertEquals("Борис", text(answer, R.id.user_nick));
        assertEquals(1, ((UserKidsView) answer.findViewById(R.id.user_kids_star)).getChildCount()); // his daughter
        android.text.Spanned found = (android.text.Spanned) ((TextView) answer.findViewById(R.id.message_text)).getText();
        // One background span means the phrase is highlighted once in the reply's text.
        assertEquals(1, found.getSpans(0, found.length(), android.text.style.BackgroundColorSpan.class).length);

        // newest first, then in the answers only
        ((android.widget.RadioGroup) searchHeader(rv).findViewById(R.id.radioGroupSelectSort)).check(R.id.search_sort_date_new);
        assertTrue(waitFor(() -> count(rv) == 3));
        assertEquals(List.of("Прогулки зимой", "Какую коляску выбрать"), titles(rv, 1));
        ((android.widget.RadioGroup) searchHeader(rv).findViewById(R.id.radioGroupSelectIndex)).check(R.id.search_index_answer);
        // Limited to answers, only the reply is found: the header plus one row.
        assertTrue(waitFor(() -> count(rv) == 2));
        assertEquals("У нас коляска тёплая", text(row(rv, 1), R.id.message_text));

        ((TextView) searchHeader(rv).findViewById(R.id.edit_search_text)).setText("самокат");
        assertTrue(toast(main.getString(R.string.msg_not_found)));
        // With nothing found, the list keeps only its header and a toast reports it.
        assertEquals(1, count(rv));
    }

    @Test
    public void f5_phraseChangedWhileSearchLoads() throws Exception {
        Account anna = site.accounts.create("anna@mail.ru", "secret", "Анна");
        site.forum.create(anna, 2, "Какую коляску выбрать", "Нужна коляска для зимы");
        site.forum.create(anna, 3, "Прогулки зимой", "Гуляем долго");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = list(tab(main, 1));

        PausedExecutorService requests = heldRequests();
        ((TextView) searchHeader(rv).findViewById(R.id.edit_search_text)).setText("коляск");
        // The first phrase's request is held, so it cannot finish before the second phrase is
        // typed.
        assertTrue(waitFor(requests::hasQueuedTasks));
        // the new phrase's turn comes while the first search is still loading
        ((TextView) searchHeader(rv).findViewById(R.id.edit_search_text)).setText("прогулк");
        // waitFor with a false condition just runs the looper for 1.5 seconds.
        waitFor(() -> false, 1500);
        release(requests);
        assertTrue(waitFor(() -> count(rv) == 2));
        // Only the second phrase's result may show, even though the first answer was released
        // along with it.
        assertEquals(List.of("Прогулки зимой"), titles(rv, 1));
    }

    @Test
    public void f5_hashtagLinkOpensSearch() throws Exception {
        Account anna = site.accounts.create("anna@mail.ru", "secret", "Анна");
        site.forum.create(anna, 3, "Гуляем", "Сегодня #зима и снег");
        site.forum.create(anna, 3, "Зима близко", "Про зиму без тега");
        android.content.Intent link = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(ru.elbedex.www.elbedex.net.UrlRequest.DOMAIN + "/forum/search.php?&phrase=%23зима"));
        // Resolving the link through the package manager checks that the manifest routes site
        // search links to ForumSearchActivity.
        android.content.pm.ResolveInfo to = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(ForumSearchActivity.class.getName(), to.activityInfo.name);

        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, link).setup().get();
        RecyclerView rv = search.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> count(rv) == 2));
        // The hashtag link finds only the topic carrying the tag, not the one that merely mentions
        // the word.
        assertEquals(List.of("Гуляем"), titles(rv, 1));
        View header = searchHeader(rv);
        assertEquals("#зима", text(header, R.id.edit_search_text));
        assertTrue(((android.widget.RadioButton) header.findViewById(R.id.search_index_title)).isChecked());

        // a plain phrase is searched everywhere by relevance, as its options show
        ForumSearchActivity plain = Robolectric.buildActivity(ForumSearchActivity.class, new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(ru.elbedex.www.elbedex.net.UrlRequest.DOMAIN + "/forum/search.php?phrase=снег"))).setup().get();
        RecyclerView prv = plain.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> count(prv) == 2));
        assertTrue(((android.widget.RadioButton) searchHeader(prv).findViewById(R.id.search_index_all)).isChecked());
        assertTrue(((android.widget.RadioButton) searchHeader(prv).findViewById(R.id.search_sort_relevance)).isChecked());
    }

    @Test
    public void f6_newsFeed() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        Account vera = site.accounts.create("vera@mail.ru", "secret", "Вера");
        Forum.Topic v1 = site.forum.create(vera, 2, "Вера пишет", "Текст");
        List<Forum.Topic> b = new ArrayList<>();
        // Eleven topics from one author fill a first page of ten and start a second page.
        for (int i = 1; i <= 11; i++) b.add(site.forum.create(boris, 3, "Б" + i, "Текст " + i));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Fragment news = tab(main, 0);
        RecyclerView rv = list(news);
        assertTrue(waitFor(() -> count(rv) == 11)); // the header and ten topics
        assertEquals("Б11", text(row(rv, 1), R.id.topic_title));
        assertEquals("Борис", text(row(rv, 1), R.id.user_nick));
        int[] inserted = inserted(rv);
        rv.scrollToPosition(10);
        // The second page adds the author's remaining topic and the other user's one: 11 + 2 = 13.
        assertTrue(waitFor(() -> count(rv) == 13));
        assertEquals(2, inserted[0]);
        assertEquals("Вера пишет", text(row(rv, 12), R.id.topic_title));

        row(rv, 12).findViewById(R.id.img_context_menu).performClick();
        popup("Пожаловаться");
        assertTrue(toast("Жалоба отправлена модератору"));
        assertTrue(site.forum.reports.contains(anna.uid + ": " + v1.id + "#0"));
        // After the report the reported topic's row leaves the feed: 13 rows become 12.
        assertEquals(12, count(rv));

        row(rv, 1).findViewById(R.id.img_context_menu).performClick();
        popup("Скрыть тему");
        assertTrue(waitFor(() -> b.get(10).hiddenBy.contains(anna.uid)));
        // Hiding the newest topic moves the next one up into row 1.
        assertEquals("Б10", text(row(rv, 1), R.id.topic_title));

        row(rv, 1).findViewById(R.id.img_context_menu).performClick();
        popup("Скрыть все темы автора");
        assertTrue(waitFor(() -> anna.hiddenAuthors.contains(boris.uid)));
        // the feed, now empty, loads its first page again: the site leaves the author out
        assertTrue(waitFor(() -> count(rv) == 2));
        assertEquals(List.of("Вера пишет"), titles(rv, 1));
    }

    @Test
    public void f6_pullWhileNextPageLoads() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        for (int i = 1; i <= 12; i++) site.forum.create(boris, 3, "Б" + i, "Текст " + i);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment news = tab(main, 0);
        assertTrue(waitFor(() -> count(list(news)) == 11));

        pullWhileNextPageLoads(news);
        assertEquals(11, count(list(news)));
        // Only the first page of ten remains, newest first, so page 2's late answer was dropped.
        assertEquals("Б12", text(row(list(news), 1), R.id.topic_title));
    }

    @Test
    public void f7_listFilters() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        // City ids are set on the site's accounts so the city filter has a topic to exclude.
        anna.cityId = 1;
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        boris.cityId = 1;
        Account vera = site.accounts.create("vera@mail.ru", "secret", "Вера");
        vera.cityId = 3;
        site.forum.create(boris, 2, "Привет", "Всем привет");
        site.forum.create(boris, 2, "Анонимно", "Секрет").anonym = true;
        site.forum.create(vera, 2, "Из Казани", "Привет");
        site.forum.create(boris, 236, "Рецепт борща", "Свёкла");
        site.forum.create(boris, 2, "Hello mums", "How are you");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView all = list(tab(main, 2));
        // The header and all five topics, before any filter is set.
        assertTrue(waitFor(() -> count(all) == 6));
        row(all, 0).findViewById(R.id.btn_filter).performClick();
        ForumTopicListSettingsActivity settings = next(main, ForumTopicListSettingsActivity.class);
        // The settings screen fills its categories from the site, so they are awaited before use.
        assertTrue(waitFor(() -> settings.findViewById(R.id.cat_cont_cont).isShown()));
        // This is the site's own filter object, so each change can be polled on it.
        site.ForumLists.Filter filter = site.lists.filter(anna);

        androidx.appcompat.widget.SwitchCompat anonym = settings.findViewById(R.id.anonym_filter);
        assertTrue(anonym.isChecked());
        anonym.setChecked(false);
        // Each switch or choice is saved by its own request, so each one is polled on the site's
        // filter.
        assertTrue(waitFor(() -> filter.anonymStop));

        click(settings, R.id.geo_cont);
        com.google.android.material.bottomsheet.BottomSheetDialog geo =
                (com.google.android.material.bottomsheet.BottomSheetDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        geo.findViewById(R.id.ll_city).performClick();
        assertTrue(waitFor(() -> filter.geoRadius == 3));
        assertEquals(settings.getString(R.string.label_region_filter_city), text(settings.getWindow().getDecorView(), R.id.geo_filter_text));

        click(settings, R.id.language_cont);
        ListView languages = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < languages.getCount(); i++) {
            // The language list is scanned by label; getChildAt(i) assumes every row is laid out.
            if ("Русский".equals(languages.getItemAtPosition(i))) languages.performItemClick(languages.getChildAt(i), i, i);
        }
        assertTrue(waitFor(() -> filter.language == 1));

        android.widget.LinearLayout cats = settings.findViewById(R.id.cat_cont);
        for (int i = 0; i < cats.getChildCount(); i++) {
            // Rows without a checkbox are skipped by the null check.
            android.widget.CheckBox box = cats.getChildAt(i).findViewById(R.id.checkbox_cat);
            if (box != null && box.getText().toString().equals("Кулинария")) {
                assertTrue(box.isChecked());
                box.setChecked(false);
            }
        }
        assertTrue(waitFor(() -> filter.excludedCats.contains(236)));
        assertTrue(toast(settings.getString(R.string.msg_saved)));

        // back to the forum, whose lists now leave those topics out
        settings.onBackPressed();
        // Going back from settings starts MainActivity again, which rebuilds the lists with the
        // new filter.
        MainActivity again = next(settings, MainActivity.class);
        RecyclerView filtered = list(tab(again, 2));
        assertTrue(waitFor(() -> count(filtered) == 2));
        // Only the named topic remains: it is from the user's own city, in the chosen language and
        // outside the unchecked category.
        assertEquals(List.of("Привет"), titles(filtered, 1));
    }

    @Test
    public void f8_hiddenTopics() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        Forum.Topic t = site.forum.create(boris, 2, "Скрытая", "Не для всех");
        t.hiddenBy.add(anna.uid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.nav_menu);
        MainActivityTest.pageView(main, MainActivity.PAGE_MENU).findViewById(R.id.settings_cont).performClick();
        SettingsActivity settings = next(main, SettingsActivity.class);
        ListView lv = settings.findViewById(R.id.lv_settings);
        // Position 2 of the settings list opens the forum settings.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        SettingsForumActivity forum = next(settings, SettingsForumActivity.class);
        click(forum, R.id.tv_hidden_topics);
        ForumTopicListActivity hidden = next(forum, ForumTopicListActivity.class);

        RecyclerView rv = hidden.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> count(rv) == 1));
        View row = row(rv, 0);
        assertEquals("Скрытая", text(row, R.id.topic_title));
        assertEquals("Борис: Не для всех", text(row, R.id.msg_text));
        row.findViewById(R.id.img_context_menu).performClick();
        popup("Показать тему");

        assertTrue(toast(hidden.getString(R.string.msg_saved)));
        // After the saved toast the list is empty, and the site no longer has the topic hidden for
        // the user.
        assertEquals(0, count(rv));
        assertTrue(waitFor(() -> !t.hiddenBy.contains(anna.uid)));
    }

    @Test
    public void f9_myLikes() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        Account vera = site.accounts.create("vera@mail.ru", "secret", "Вера");
        Forum.Topic t = site.forum.create(vera, 2, "Коляски", "Какую взять");
        Forum.Msg m = reply(t, boris, "Лучше лёгкую");
        m.likes.put(anna.uid, 1);
        // Two users' likes, so the row's count reads 2.
        m.likes.put(vera.uid, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.nav_menu);
        MainActivityTest.pageView(main, MainActivity.PAGE_MENU).findViewById(R.id.my_likes_cont).performClick();
        ForumTopicListMyLikesActivity likes = next(main, ForumTopicListMyLikesActivity.class);

        RecyclerView rv = likes.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> count(rv) == 1));
        View row = row(rv, 0);
        assertEquals("Коляски", text(row, R.id.topic_title));
        assertEquals("#1", text(row, R.id.message_n));
        assertEquals("Лучше лёгкую", text(row, R.id.message_text));
        assertEquals("Борис", text(row, R.id.user_nick));
        assertEquals("2", text(row, R.id.like_ct_text));

        // Tapping the active like removes this user's like and leaves the other one: the count
        // drops to 1 and the inactive button shows.
        row.findViewById(R.id.like_btn_active).performClick();
        assertTrue(waitFor(() -> !m.likes.containsKey(anna.uid)));
        View unliked = row(rv, 0);
        assertTrue(unliked.findViewById(R.id.like_btn).isShown());
        assertEquals("1", text(unliked, R.id.like_ct_text));

        // who reacted, and with what
        unliked.findViewById(R.id.like_btn).performLongClick();
        assertTrue(waitFor(() -> likes.getSupportFragmentManager().findFragmentByTag("fragment_like_list") != null));
        LikeUserListDialog dialog = (LikeUserListDialog) likes.getSupportFragmentManager().findFragmentByTag("fragment_like_list");
        ListView who = dialog.getView().findViewById(R.id.list);
        // Both the adapter count and a laid-out child are awaited before the row is read.
        assertTrue(waitFor(() -> who.getCount() == 1 && who.getChildCount() == 1));
        assertEquals("Вера", text(who.getChildAt(0), R.id.nick));
        // The reaction label is the LikeBtn.sAlikes entry at the value the site stored for that
        // user.
        assertEquals(ru.elbedex.www.elbedex.forum.LikeBtn.sAlikes[3], text(who.getChildAt(0), R.id.like));
        dialog.dismiss();

        row(rv, 0).findViewById(R.id.like_btn).performClick();
        // A tap on the inactive button likes again, storing 1 for this user as before.
        assertTrue(waitFor(() -> Integer.valueOf(1).equals(m.likes.get(anna.uid))));
    }

    @Test
    public void f10_myBookmarks() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        Forum.Topic t = site.forum.create(boris, 2, "Коляски", "Какую взять");
        Forum.Msg m = reply(t, boris, "Лучше лёгкую");
        m.bookmarks.add(anna.uid);
        Forum.Topic garden = site.forum.create(boris, 3, "Сад", "Какой выбрать");
        // Both a reply and a topic's opening post can be bookmarked, and the list shows each of
        // them.
        garden.post().bookmarks.add(anna.uid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.nav_menu);
        MainActivityTest.pageView(main, MainActivity.PAGE_MENU).findViewById(R.id.my_bookmarks_cont).performClick();
        ForumTopicListMyBookmarksActivity bookmarks = next(main, ForumTopicListMyBookmarksActivity.class);

        RecyclerView rv = bookmarks.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> count(rv) == 2));
        // The list has no header, and the newer topic's bookmark comes first.
        assertEquals(List.of("Сад", "Коляски"), titles(rv, 0));
        View removed = row(rv, 1);
        removed.findViewById(R.id.bookmark_btn).performClick();
        // Removing the bookmark drops the row as well as the site's record.
        assertTrue(waitFor(() -> count(rv) == 1));
        assertFalse(m.bookmarks.contains(anna.uid));
        assertEquals(List.of("Сад"), titles(rv, 0));
        // a tap on the row as it leaves opens nothing
        removed.performClick();
        assertNull(shadowOf(bookmarks).getNextStartedActivity());
    }

    @Test
    public void f10_pullWhileNextPageLoads() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = site.forum.create(anna, 2, "Коляски", "Какую взять");
        t.post().bookmarks.add(anna.uid);
        // The opening post and 20 replies make 21 bookmarks: a full page of 20 and one more on
        // page 2.
        for (int i = 1; i <= 20; i++) reply(t, anna, "Ответ " + i).bookmarks.add(anna.uid);
        org.robolectric.android.controller.ActivityController<ForumTopicListMyBookmarksActivity> screen =
                Robolectric.buildActivity(ForumTopicListMyBookmarksActivity.class).setup();
        Fragment f = screen.get().getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(waitFor(() -> count(list(f)) == 20));

        // the pull drops page 2 and loads page 1 again
        pullWhileNextPageLoads(f);
        assertEquals(20, count(list(f)));
        // The newest bookmark comes first.
        assertEquals("Ответ 20", text(row(list(f), 0), R.id.message_text));
        // leaving the screen and coming back keeps the list
        screen.pause().stop().start().resume();
        // The looper runs for 300 ms, so any reload set off by the resume would already show.
        waitFor(() -> false, 300);
        assertEquals(20, count(list(f)));
    }

    @Test
    public void f11_topUsers() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        site.forum.create(boris, 2, "Раз", "Один");
        site.forum.create(boris, 2, "Два", "Два");
        site.forum.create(anna, 2, "Моя", "Одна");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView rv = list(tab(main, 6));
        assertTrue(waitFor(() -> count(rv) == 3));
        View first = row(rv, 0);
        // The author with two topics ranks first, with a score of 2.
        assertEquals(List.of("1", "Борис", "2"), List.of(text(first, R.id.place), text(first, R.id.nick), text(first, R.id.score)));
        assertEquals("Анна", text(row(rv, 1), R.id.nick));
        // The last row holds the link for leaving or rejoining the top list.
        assertEquals(main.getString(R.string.top_remove_me), text(row(rv, 2), R.id.remove_text));

        row(rv, 2).findViewById(R.id.remove_text).performClick();
        // a tap on a row while the list is rebuilt opens nothing
        long end = System.currentTimeMillis() + 10000;
        // Tasks run one at a time until the adapter has pending updates, so the click below lands
        // between the data change and the next layout.
        while (!rv.hasPendingAdapterUpdates() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // first is the row view captured before the change.
        first.performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(toast(main.getString(R.string.msg_saved)));
        assertTrue(waitFor(() -> count(rv) == 2));
        // Leaving the top list drops this user's row, three rows to two, and the link switches to
        // the join text.
        assertTrue(anna.topRemoved);
        assertEquals(main.getString(R.string.top_add_me), text(row(rv, 1), R.id.remove_text));

        row(rv, 1).findViewById(R.id.remove_text).performClick();
        // Joining again brings the row back in second place.
        assertTrue(waitFor(() -> count(rv) == 3));
        assertFalse(anna.topRemoved);
        assertEquals("Анна", text(row(rv, 1), R.id.nick));
    }
}
