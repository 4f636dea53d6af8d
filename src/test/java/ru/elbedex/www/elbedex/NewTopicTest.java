/*
 * Robolectric tests of the new-topic wizard, its attachment choosers and the city choosers, run
 * against the site object held by AppTest. openWizard seeds one topic so the forum feed has rows,
 * taps the add button on the feed's first row and returns the ForumNewTopicActivity that the tap
 * starts. writeTitle and chooseCategory then walk the message and category pages in that order,
 * and the geo page comes after them; each page is found by its fragment class. result builds a
 * child activity that was started for a result in its own controller and hands its result code and
 * intent back, so choosers can nest. The tests finally check the topic and the city stored on the
 * site and in Client.
 */
package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import com.esafirm.imagepicker.features.ImagePickerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import ru.elbedex.www.elbedex.user.Client;
import site.Account;
import site.Forum;

public class NewTopicTest extends AppTest {

    /** A small real PNG: a grey square. */
    static File png(File file) throws Exception {
        // Creates the parent folders first so the stream can open. The 40x30 bitmap is written as
        // a PNG, for which the quality argument of 100 is ignored.
        file.getParentFile().mkdirs();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff808080);
        try (FileOutputStream os = new FileOutputStream(file)) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }

    /**
     * Lets the callbacks of result throw checked exceptions, which a plain Consumer could not.
     */
    interface Use<T> {
        void on(T activity) throws Exception;
    }

    /** Runs the activity that `from` started for a result, then hands that result back to `from`. */
    static <T extends Activity> void result(Activity from, Class<T> started, Use<T> use) throws Exception {
        // Takes the newest intent that `from` started and checks that it targets the expected
        // class before building the activity from that same intent.
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(started.getName(), request.getComponent().getClassName());
        T a = Robolectric.buildActivity(started, request).setup().get();
        use.on(a);
        // The callback must end by finishing the activity; only then are its result code and
        // intent final and handed back.
        assertTrue(waitFor(a::isFinishing));
        shadowOf(from).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        // Idles the main looper so that work queued by the returned result runs before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The image picker: ticks the first image listed and confirms. */
    static void pickFirstImage(ImagePickerActivity picker) {
        // Relies on the picker's layout: the first child of the content view holds the list at
        // index 0 and the confirm control at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        // An item click at position 0, with a null view, ticks the first listed image.
        list.performItemClick(null, 0, 0);
        root.getChildAt(1).performClick();
    }

    /** The system's file picker, answered with a file. */
    static void pickFile(Activity chooser, File file) {
        // Answers the chooser's pending request with RESULT_OK and a file Uri, as the system
        // picker would.
        Intent request = shadowOf(chooser).getNextStartedActivity();
        shadowOf(chooser).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Opens the attachment sheet from the camera button on the message page, then taps the row
     * with the given id in the newest dialog.
     */
    static void attach(ForumNewTopicActivity a, int item) {
        page(a, ForumNewTopicMsgFragment.class).findViewById(R.id.btn_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    /** The wizard as the forum's feed opens it: its header's add button. */
    static ForumNewTopicActivity openWizard(Account me) throws Exception {
        // Seeds one topic so the feed has rows; the add button is looked up on row 0.
        site.forum.create(me, 2, "Первая тема", "текст");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView news = MainActivityTest.pageView(main, MainActivity.PAGE_FORUM).findViewById(R.id.recycler_view);
        // The feed loads asynchronously, so this waits until row 0 is bound and holds the add
        // button.
        assertTrue(waitFor(() -> news.findViewHolderForAdapterPosition(0) != null
                && news.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_add) != null));
        news.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_add).performClick();
        return next(main, ForumNewTopicActivity.class);
    }

    /**
     * Returns the root view of the first fragment of the given class once that fragment is
     * visible. A missing fragment fails with the class's simple name. InterruptedException is
     * rethrown unchecked so callers need no throws clause for it.
     */
    static View page(ForumNewTopicActivity a, Class<? extends Fragment> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                try {
                    waitFor(() -> f.isVisible());
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return f.getView();
            }
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    /**
     * Fills in the title and a fixed body, then presses next. The title's length decides whether
     * the wizard moves on, as n1_shortTitle shows.
     */
    static void writeTitle(ForumNewTopicActivity a, String title) {
        View msg = page(a, ForumNewTopicMsgFragment.class);
        ((android.widget.TextView) msg.findViewById(R.id.input_title)).setText(title);
        ((android.widget.TextView) msg.findViewById(R.id.emojicon_edit_text)).setText("Кто куда ходит с малышом?");
        msg.findViewById(R.id.btn_next).performClick();
    }

    /** The category step: the category with id 3 checked once the list is in. */
    static View chooseCategory(ForumNewTopicActivity a) throws InterruptedException {
        View cat = page(a, ForumNewTopicCatFragment.class);
        RadioGroup cats = cat.findViewById(R.id.cat_cont);
        // The category with id 3 is found by view id 3, so the test relies on each radio button's
        // view id being its category id.
        assertTrue(waitFor(() -> cats.findViewById(3) != null));
        cats.check(3);
        return cat;
    }

    @Test
    public void n1_createTopic() throws Exception {
        Account me = loggedIn("anna@mail.ru", "Анна");
        ForumNewTopicActivity a = openWizard(me);
        writeTitle(a, "Прогулки с малышом");

        View cat = chooseCategory(a);
        // Ticks the warning box, which is later read back as t.warning.
        cat.findViewById(R.id.checkBoxWarning).performClick();
        cat.findViewById(R.id.btn_next).performClick();

        View geo = page(a, ForumNewTopicGeoFragment.class);
        // Pressing next with no city chosen must show the need-city toast and leave the step open.
        geo.findViewById(R.id.btn_next).performClick();
        assertTrue(toast(a.getString(R.string.msg_error_need_city)));
        ((android.widget.TextView) geo.findViewById(R.id.input_city)).setText("Моск");
        // Typing part of a name fills the suggestion list. Tapping its first row both picks the
        // city and submits the topic.
        RecyclerView cities = geo.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> cities.findViewHolderForAdapterPosition(0) != null));
        cities.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertTrue(toast(a.getString(R.string.msg_topic_is_added)));
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The wizard's topic is read from the site with get(2). Its title, body, category 3,
        // warning flag and non-anonymous flag must match what was entered.
        Forum.Topic t = site.forum.topics.get(2);
        assertEquals("Прогулки с малышом", t.title);
        assertEquals("Кто куда ходит с малышом?", t.post().txt);
        assertEquals(3, t.cat.id);
        assertTrue(t.warning);
        assertFalse(t.anonym);
        // The picked suggestion's city id, 1, is saved both on the site account and in the local
        // Client.
        assertEquals(1, me.cityId);
        assertEquals(1, Client.getInstance(a).getCityId());

        // the restarted main screen's feed shows it first
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        RecyclerView news = MainActivityTest.pageView(restarted, MainActivity.PAGE_FORUM).findViewById(R.id.recycler_view);
        // Position 0 holds the feed's first row with the add button, so the newest topic is
        // expected at position 1.
        assertTrue(waitFor(() -> news.findViewHolderForAdapterPosition(1) != null));
        assertEquals("Прогулки с малышом", ((android.widget.TextView) news.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.topic_title)).getText().toString());
    }

    @Test
    public void n2_attachments() throws Exception {
        Account me = loggedIn("anna@mail.ru", "Анна");
        // With a city already set, next on the category step submits the topic directly and the
        // geo step is never reached.
        Client.getInstance(RuntimeEnvironment.getApplication()).setCityId(1);
        // Read permission on storage lets the image picker list the picture written on the next
        // line.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        png(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "walk.png"));
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File video = new File(cache, "walk.mp4");
        // The video file holds eight bytes, which the later videoSize check of 8 counts.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        File audio = new File(cache, "song.mp3");
        Files.write(audio.toPath(), new byte[]{'I', 'D', '3', 3, 0, 0});
        ForumNewTopicActivity a = openWizard(me);

        // Each attach opens a chooser through result, which returns the choice to the wizard. The
        // background editor starts its own image picker, so that call to result is nested one
        // level deeper.
        attach(a, R.id.ll_photo);
        result(a, ImagePickerActivity.class, NewTopicTest::pickFirstImage);
        attach(a, R.id.ll_background);
        result(a, ForumBackgroundEditorActivity.class, bg -> {
            result(bg, ImagePickerActivity.class, NewTopicTest::pickFirstImage);
            click(bg, R.id.btn_submit);
        });
        attach(a, R.id.ll_video);
        result(a, ChooseVideoActivity.class, v -> {
            pickFile(v, video);
            assertTrue(waitFor(() -> v.findViewById(R.id.btn_submit).isShown()));
            click(v, R.id.btn_submit);
        });
        attach(a, R.id.ll_audio);
        result(a, ChooseAudioActivity.class, au -> {
            pickFile(au, audio);
            click(au, R.id.btn_submit);
        });
        // the video picker and the background editor opened again and left: both stay
        attach(a, R.id.ll_video);
        result(a, ChooseVideoActivity.class, v -> click(v, R.id.btn_cancel));
        attach(a, R.id.ll_background);
        result(a, ForumBackgroundEditorActivity.class, bg -> click(bg, R.id.btn_cancel));
        View msg = page(a, ForumNewTopicMsgFragment.class);
        // One photo sits in the attachment container, and the video, background and audio panels
        // are all still shown after the cancelled visits.
        assertEquals(1, ((ViewGroup) msg.findViewById(R.id.attach_cont)).getChildCount());
        assertTrue(msg.findViewById(R.id.video_cont).isShown() && msg.findViewById(R.id.background_cont).isShown()
                && msg.findViewById(R.id.audio_cont).isShown());

        writeTitle(a, "Наша прогулка");
        chooseCategory(a).findViewById(R.id.btn_next).performClick();

        // Uploading several files can take a while, so this waits up to 30000 ms for any toast.
        // The wait itself is not asserted; the next line checks the toast's text.
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null, 30000);
        assertEquals(a.getString(R.string.msg_topic_is_added), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Forum.Topic t = site.forum.topics.get(2);
        assertEquals(1, t.post().attaches.size());
        assertTrue(t.background);
        // The background is stored under a name built from topic id 2, while the photo and the
        // record are stored under the names the post holds.
        assertTrue(site.fileExists("/static/files/2_background.jpg"));
        assertTrue(site.fileExists("/static/files/" + t.post().attaches.get(0)));
        assertEquals(8, t.post().videoSize);
        assertTrue(site.fileExists("/static/files/" + t.post().record));
    }

    /** The audio chooser playing its pick is left and come back to: play resumes it. */
    @Test
    public void n2_audioLeftWhilePlaying() throws Exception {
        // Puts a 4096-byte file behind the Docs provider and registers a 3000 ms duration for it,
        // so the shadow player can prepare and play it.
        Uri song = PmTest.Docs.put("song.mp3", new byte[4096]);
        PmTest.media(DataSource.toDataSource(RuntimeEnvironment.getApplication(), song), 3000);
        ActivityController<ChooseAudioActivity> c = Robolectric.buildActivity(ChooseAudioActivity.class).setup();
        // Picking the song starts playback at once, which shows as the pause button.
        PmTest.pick(c.get(), song);
        assertTrue(c.get().findViewById(R.id.audio_pause_btn).isShown());

        // Runs the lifecycle through pause, stop, restart, start and resume. On return the play
        // button must show, and tapping it must show the pause button again.
        c.pause().stop().restart().start().resume();
        assertTrue(c.get().findViewById(R.id.audio_play_btn).isShown());
        click(c.get(), R.id.audio_play_btn);
        assertTrue(c.get().findViewById(R.id.audio_pause_btn).isShown());
    }

    /** The city step's search while a reply is on its way: the newest text wins. */
    @Test
    public void n1_citySearchWhileLoading() throws Exception {
        ForumNewTopicActivity a = openWizard(loggedIn("anna@mail.ru", "Анна"));
        writeTitle(a, "Прогулки с малышом");
        chooseCategory(a).findViewById(R.id.btn_next).performClick();
        View geo = page(a, ForumNewTopicGeoFragment.class);
        android.widget.TextView input = geo.findViewById(R.id.input_city);
        RecyclerView cities = geo.findViewById(R.id.recycler_view);

        // Both texts are typed while this thread holds the site object's lock, so the first query
        // is still unanswered when the second text goes in. The list must end up with the matches
        // for the later text.
        synchronized (site) {
            // more typed after the query went out
            input.setText("Мо");
            ProfileTest.debounced();
            input.setText("Каз");
            ProfileTest.debounced();
        }
        assertTrue(waitFor(() -> cities.findViewHolderForAdapterPosition(0) != null && "Казань, Татарстан".equals(
                ((android.widget.TextView) cities.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.city_text)).getText().toString())));

        // a row tapped while the list changes
        View row = cities.findViewHolderForAdapterPosition(0).itemView;
        // Changing the text just before the tap replaces the list. The tap on the old row must
        // save no city, so the account's cityId stays 0.
        input.setText("К");
        row.performClick();
        assertEquals(0, site.accounts.byEmail("anna@mail.ru").cityId);
    }

    @Test
    public void n3_chooseCityInProfileEditor() throws Exception {
        Account me = loggedIn("anna@mail.ru", "Анна");
        UserInfoEditorActivity editor = Robolectric.buildActivity(UserInfoEditorActivity.class).setup().get();
        // The geo container gets its click listener only after the editor has loaded, so the wait
        // covers both the view and the listener.
        assertTrue(waitFor(() -> editor.findViewById(R.id.geo_cont) != null && editor.findViewById(R.id.geo_cont).hasOnClickListeners()));
        click(editor, R.id.geo_cont);
        // ChooseCityActivity runs through result; tapping the first match for the typed text
        // finishes it with that choice.
        result(editor, ChooseCityActivity.class, c -> {
            type(c, R.id.input_city, "Каз");
            RecyclerView cities = c.findViewById(R.id.recycler_view);
            assertTrue(waitFor(() -> cities.findViewHolderForAdapterPosition(0) != null));
            cities.findViewHolderForAdapterPosition(0).itemView.performClick();
        });

        assertTrue(toast(editor.getString(R.string.msg_city_saved)));
        // City 3 is saved on the site and in Client. The editor's field then shows the city name
        // without the region shown in the list.
        assertEquals(3, me.cityId);
        assertEquals(3, Client.getInstance(editor).getCityId());
        assertTrue(waitFor(() -> "Казань".equals(((android.widget.TextView) editor.findViewById(R.id.input_geo)).getText().toString())));
    }

    @Test
    public void n1_shortTitle() throws Exception {
        ForumNewTopicActivity a = openWizard(loggedIn("anna@mail.ru", "Анна"));
        writeTitle(a, "Ок");

        // A two-letter title is refused with a toast. The message page stays attached and the site
        // keeps only the seeded topic.
        assertTrue(toast(a.getString(R.string.msg_error_very_short_title)));
        assertFalse(page(a, ForumNewTopicMsgFragment.class).getParent() == null);
        assertEquals(1, site.forum.topics.size());
    }

    @Test
    public void n1_noCategory() throws Exception {
        ForumNewTopicActivity a = openWizard(loggedIn("anna@mail.ru", "Анна"));
        writeTitle(a, "Прогулки с малышом");
        View cat = page(a, ForumNewTopicCatFragment.class);
        // Waits for the categories to load, so that next is pressed with none checked rather than
        // before the list exists.
        assertTrue(waitFor(() -> ((RadioGroup) cat.findViewById(R.id.cat_cont)).getChildCount() > 0));
        cat.findViewById(R.id.btn_next).performClick();

        // The refusal comes as a dialog carrying the choose-category message, not as a toast.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.alert_choose_cat_msg),
                ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, site.forum.topics.size());
    }
}
