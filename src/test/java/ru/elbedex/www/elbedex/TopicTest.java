package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import ru.elbedex.www.elbedex.net.UrlRequest;
import site.Account;
import site.Forum;

/** A topic's screen and its satellites (jobs T1–T23) against the site's replacement. */
public class TopicTest extends AppTest {

    /** A topic of another user with n answers "Ответ 1" … "Ответ n". */
    static Forum.Topic topic(Account author, int n) throws Exception {
        Forum.Topic t = site.forum.create(author, 2, "Прогулки зимой", "Как гулять с малышом в мороз?");
        for (int i = 1; i <= n; i++) site.topics.add(t, author, "Ответ " + i, 0, List.of(), "", "");
        return t;
    }

    static ForumTopicFragment fragment(ForumTopicActivity a) {
        return (ForumTopicFragment) a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The topic's screen as a list row, a link or a notification opens it, once loaded. */
    static ForumTopicFragment open(Intent intent, Forum.Topic t) throws Exception {
        ForumTopicActivity a = Robolectric.buildActivity(ForumTopicActivity.class, intent).setup().get();
        return loaded(a, t);
    }

    static ForumTopicFragment open(Forum.Topic t) throws Exception {
        return open(new Intent().putExtra("id", t.id), t);
    }

    static ForumTopicFragment loaded(ForumTopicActivity a, Forum.Topic t) throws Exception {
        ForumTopicFragment f = fragment(a);
        assertTrue(waitFor(() -> f.mTopic != null && f.mMessageList.size() == t.msgs.size() && !f.mLoading));
        return f;
    }

    static View row(ForumTopicFragment f, int n) throws Exception {
        f.myRecyclerView.scrollToPosition(n);
        waitFor(() -> f.myRecyclerView.findViewHolderForAdapterPosition(n) != null);
        return f.myRecyclerView.findViewHolderForAdapterPosition(n).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void t1_openTopic() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 30);
        t.msgs.get(3).rem = 1;

        // a row of the forum page's "Все" list
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(MainActivityTest.tabs(main).indexOf("Все")).select();
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(waitFor(() -> {
            for (Fragment p : MainActivityTest.page(main, MainActivity.PAGE_FORUM).getChildFragmentManager().getFragments()) {
                if (p instanceof ForumTopicListLastFragment && p.getView() != null) list[0] = p.getView().findViewById(R.id.recycler_view);
            }
            return list[0] != null && list[0].getAdapter().getItemCount() > 0 && list[0].findViewHolderForAdapterPosition(list[0].getAdapter().getItemCount() - 1) != null;
        }));
        View topicRow = list[0].findViewHolderForAdapterPosition(list[0].getAdapter().getItemCount() - 1).itemView;
        assertEquals("Прогулки зимой", text(topicRow, R.id.topic_title));
        topicRow.performClick();
        ForumTopicActivity a = next(main, ForumTopicActivity.class);
        ForumTopicFragment f = loaded(a, t);

        assertEquals("Прогулки зимой", a.getTitle().toString());
        assertEquals("Как гулять с малышом в мороз?", text(row(f, 0), R.id.message_text));
        assertEquals("Ответ 2", text(row(f, 2), R.id.message_text));
        assertEquals(View.GONE, row(f, 3).findViewById(R.id.background).getVisibility());
        assertEquals(30, (int) t.readCt.get(anna.uid));
        assertEquals(1, t.cv);

        // a link to message 25
        ForumTopicFragment g = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse(UrlRequest.DOMAIN + "/forum/topic.php?id=" + t.id + "&anchor=25")), t);
        assertTrue(waitFor(() -> g.myRecyclerView.findViewHolderForAdapterPosition(25) != null));
        assertEquals("Ответ 25", text(g.myRecyclerView.findViewHolderForAdapterPosition(25).itemView, R.id.message_text));
    }
}
