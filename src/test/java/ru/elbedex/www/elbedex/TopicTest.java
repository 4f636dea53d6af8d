/*
 * Drives the topic screen (ForumTopicActivity with its ForumTopicFragment) and the screens it
 * starts through Robolectric, against an in-process replacement of the site whose stored topics,
 * notes and files the tests read back. Helpers build a topic on the site, open the screen and wait
 * until its message list matches the site's, then reach bound rows by scrolling, and press menus,
 * bottom sheets, dialogs, choosers and touch gestures. sScreen keeps the controller of the last
 * screen opened, and back() and the teardown in t1 act on it, so they need an earlier open. Most
 * effects arrive asynchronously, so checks sit inside waitFor, and uncheck turns checked
 * exceptions inside those lambdas into assertion errors.
 */
package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.esafirm.imagepicker.features.ImagePickerActivity;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import site.Account;
import site.Forum;
import site.SiteServer;

/** A topic's screen and its satellites (jobs T1–T23) against the site's replacement. */
public class TopicTest extends AppTest {

    /** A topic of another user with n answers "Ответ 1" … "Ответ n". */
    static Forum.Topic topic(Account author, int n) throws Exception {
        // The new topic's msgs start with the opening post, so answer i lands at index i: after
        // topic(author, 0) the site holds one message, and row 2 shows the second answer.
        Forum.Topic t = site.forum.create(author, 2, "Прогулки зимой", "Как гулять с малышом в мороз?");
        // The 0 fills the slot where t21 passes the number of the message quoted; the empty list
        // and strings leave out attaches, video and record, which t12, t19 and voiceTopic fill.
        for (int i = 1; i <= n; i++) site.topics.add(t, author, "Ответ " + i, 0, List.of(), "", "");
        return t;
    }

    /**
     * The cast throws if frame_container holds any other fragment, so this is only for
     * ForumTopicActivity screens.
     */
    static ForumTopicFragment fragment(ForumTopicActivity a) {
        return (ForumTopicFragment) a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The topic's screen last opened. */
    static ActivityController<ForumTopicActivity> sScreen;

    /**
     * The topic's screen as a list row, a link or a notification opens it, once loaded. The site
     * answers after the screen's first frame has made its menu, as on a device (the JVM's clock
     * stands still until something moves it).
     */
    static ForumTopicFragment open(Intent intent, Forum.Topic t) throws Exception {
        // Declared outside the lock so the activity is still reachable after it is released.
        ForumTopicActivity a;
        // Holding the site's lock keeps its answers back while the screen is built and 100 ms of
        // main-looper time pass, so the first frame and its menu exist before the topic arrives.
        synchronized (site) {
            // setup() runs create, start, resume and makes the window visible; the controller is
            // kept in sScreen for later pause, stop, destroy or back().
            sScreen = Robolectric.buildActivity(ForumTopicActivity.class, intent).setup();
            a = sScreen.get();
            // Robolectric's main looper is paused, so only idleFor moves its clock and runs the
            // tasks due within those 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Out of the lock the site may answer; loaded then waits for the whole topic.
        return loaded(a, t);
    }

    static ForumTopicFragment open(Forum.Topic t) throws Exception {
        // Carries only the topic id under "id", the extra the screen reads; t1 instead reuses the
        // intents that a list row, a link and a notification produce.
        return open(new Intent().putExtra("id", t.id), t);
    }

    static ForumTopicFragment loaded(ForumTopicActivity a, Forum.Topic t) throws Exception {
        ForumTopicFragment f = fragment(a);
        // Loaded means the topic object is set, no page is still loading and the list holds
        // exactly as many entries as the site, opening post included: topic(author, 30) needs 31
        // entries. A screen that never gets there fails the test here.
        assertTrue(waitFor(() -> f.mTopic != null && f.mMessageList.size() == t.msgs.size() && !f.mLoading));
        return f;
    }

    static View row(ForumTopicFragment f, int n) throws Exception {
        // RecyclerView only binds rows near the visible window, so scrolling to n is what makes a
        // holder for position n appear.
        f.myRecyclerView.scrollToPosition(n);
        // The wait's result is ignored; if the row never binds, the next line fails with a
        // NullPointerException instead of an assertion.
        waitFor(() -> f.myRecyclerView.findViewHolderForAdapterPosition(n) != null);
        return f.myRecyclerView.findViewHolderForAdapterPosition(n).itemView;
    }

    /** Whether message n's row comes to show that text in that view (a changed row is bound anew). */
    static boolean shows(ForumTopicFragment f, int n, int id, String text) throws InterruptedException {
        // row() is called anew on each poll because a changed message may be bound into another
        // view; uncheck turns row's checked exception into an AssertionError.
        return waitFor(() -> uncheck(() -> text.equals(text(row(f, n), id))));
    }

    /** Whether message n's bubble comes to be hidden, as a removed one is. */
    static boolean hidden(ForumTopicFragment f, int n) throws InterruptedException {
        // A GONE background is how a removed message looks: t1 marks message 3 removed on the site
        // and expects exactly this.
        return waitFor(() -> uncheck(() -> row(f, n).findViewById(R.id.background).getVisibility() == View.GONE));
    }

    /** The type of the user's newest note on the site (the site makes it just after the message). */
    static int lastNote(Account to) throws Exception {
        // Waits for the first note, since the site writes it just after storing the message; index
        // 0 is read as the newest.
        assertTrue(waitFor(() -> !site.notes.of(to.uid).isEmpty()));
        return site.notes.of(to.uid).get(0).getInt("type");
    }

    static String text(View v, int id) {
        // Throws ClassCastException if the view with that id is not a TextView, and
        // NullPointerException if it is absent.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Opens one topic by three routes: a row of the forum's list, a link with an anchor, and the
     * tap on a push notification, each checked against the site's stored topic.
     */
    @Test
    public void t1_openTopic() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account bob = site.accounts.create("bob@mail.ru", "secret", "Борис");
        Forum.Topic t = topic(bob, 30);
        // Marks message 3 removed on the site before any screen loads, so its row must come out
        // hidden.
        t.msgs.get(3).rem = 1;

        // a row of the forum page's "Все" list
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The tab is found by its title's index among the tabs' titles, not by a fixed position.
        tabs.getTabAt(MainActivityTest.tabs(main).indexOf("Все")).select();
        // A one-slot array lets the lambda hand the found list back out.
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(waitFor(() -> {
            // Scans the forum page's child fragments for the "last topics" list that already has a
            // view, since the pager may not have built it yet.
            for (Fragment p : MainActivityTest.page(main, MainActivity.PAGE_FORUM).getChildFragmentManager().getFragments()) {
                if (p instanceof ForumTopicListLastFragment && p.getView() != null) list[0] = p.getView().findViewById(R.id.recycler_view);
            }
            // Waits for the list to have rows and for its last row to be bound; the new topic is
            // expected at that last position.
            return list[0] != null && list[0].getAdapter().getItemCount() > 0 && list[0].findViewHolderForAdapterPosition(list[0].getAdapter().getItemCount() - 1) != null;
        }));
        View topicRow = list[0].findViewHolderForAdapterPosition(list[0].getAdapter().getItemCount() - 1).itemView;
        assertEquals("Прогулки зимой", text(topicRow, R.id.topic_title));
        // The click starts the topic screen; getNextStartedActivity takes that very intent so
        // open() builds the screen the way the launcher path would.
        topicRow.performClick();
        ForumTopicFragment f = open(shadowOf(main).getNextStartedActivity(), t);

        assertEquals("Прогулки зимой", f.getActivity().getTitle().toString());
        assertEquals("Как гулять с малышом в мороз?", text(row(f, 0), R.id.message_text));
        assertEquals("Ответ 2", text(row(f, 2), R.id.message_text));
        assertEquals(View.GONE, row(f, 3).findViewById(R.id.background).getVisibility());
        // Opening records on the site that the user has read all 30 answers, and cv moves from 0
        // to 1.
        assertEquals(30, (int) t.readCt.get(anna.uid));
        assertEquals(1, t.cv);
        // Tears the first screen down before another is opened and takes sScreen's place.
        sScreen.pause().stop().destroy();

        // a link to message 25
        ForumTopicFragment g = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse(UrlRequest.DOMAIN + "/forum/topic.php?id=" + t.id + "&anchor=25")), t);
        // anchor=25 must bring position 25 into view; positions count the opening post as 0, so it
        // holds the 25th answer.
        assertTrue(waitFor(() -> g.myRecyclerView.findViewHolderForAdapterPosition(25) != null));
        assertEquals("Ответ 25", text(g.myRecyclerView.findViewHolderForAdapterPosition(25).itemView, R.id.message_text));
        sScreen.pause().stop().destroy();

        // the notification of a new message in a subscribed topic
        t.subscribers.add(anna.uid);
        // Registers the device's push token for the logged-in user, so the site's pushes for that
        // account reach the app.
        sendToken(anna);
        // The other user posts answer 31 through the site's API as his own app would, which makes
        // the site push to subscribers.
        post(bob, "/api/forum/action/create_msg.php", "id=" + t.id + "&txt=Ответ 31");
        deliverPushes();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification: the subscribed user's, for the new message.
        assertTrue(waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1));
        // The notification's content intent may carry a stack of intents; the last is the one the
        // started screen receives.
        Intent[] tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntents();
        ForumTopicFragment h = open(tap[tap.length - 1], t);
        // Position 31 is the new answer, since position 0 is the opening post.
        assertTrue(waitFor(() -> h.myRecyclerView.findViewHolderForAdapterPosition(31) != null));
        assertEquals("Ответ 31", text(h.myRecyclerView.findViewHolderForAdapterPosition(31).itemView, R.id.message_text));
    }

    static void send(ForumTopicFragment f, String text) {
        // Types by setting the whole text, then presses submit as the user would.
        f.emojiconEditText.setText(text);
        f.getView().findViewById(R.id.submit_btn).performClick();
    }

    @Test
    public void t2_writeMessage() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account bob = site.accounts.create("bob@mail.ru", "secret", "Борис");
        Forum.Topic t = topic(bob, 2);
        ForumTopicFragment f = open(t);

        send(f, "Тепло одевайтесь");
        assertTrue(toast(f.getString(R.string.msg_topic_subscribed)));
        // Opening post, two answers and the new one make 4.
        assertTrue(waitFor(() -> f.mMessageList.size() == 4));
        assertEquals("Тепло одевайтесь", text(row(f, 3), R.id.message_text));
        // A sent message clears the input.
        assertEquals("", f.emojiconEditText.getText().toString());
        assertEquals(anna.uid, t.msgs.get(3).uid);
        assertTrue(t.subscribers.contains(anna.uid));
        // The site's note type 8 is the one asserted for the topic's author.
        assertEquals(8, lastNote(bob)); // news in his topic
    }

    @Test
    public void t2_writeEmpty() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 0);
        ForumTopicFragment f = open(t);

        send(f, "");
        assertTrue(toast(f.getString(R.string.msg_error_empty)));
        // Only the opening post stays on the site.
        assertEquals(1, t.msgs.size());
    }

    @Test
    public void t2_writeBeforeLoaded() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 0);
        ForumTopicFragment f;
        // The lock keeps the site from answering, so the screen stays unloaded through both
        // attempts.
        synchronized (site) {
            sScreen = Robolectric.buildActivity(ForumTopicActivity.class, new Intent().putExtra("id", t.id)).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            f = fragment(sScreen.get());
            send(f, "Привет");
            assertEquals(f.getString(R.string.msg_error_connection), ShadowToast.getTextOfLatestToast());
            // Clears the toasts so the next check can only pass if the GIF attempt shows its own
            // toast.
            ShadowToast.reset();
            EditorInfo info = new EditorInfo();
            // commitContent hands the input a GIF content URI as a keyboard's sticker would; the
            // file is served by PmTest.Docs.
            InputConnectionCompat.commitContent(f.emojiconEditText.onCreateInputConnection(info), info, new InputContentInfoCompat(
                    PmTest.Docs.put("cat.gif", "GIF89a".getBytes()), new ClipDescription("sticker", new String[]{"image/gif"}), null), 0, null);
            // Runs the work the commit posted to the main looper before the toast is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(f.getString(R.string.msg_error_connection), ShadowToast.getTextOfLatestToast());
        }
        // Released from the lock, the site answers and the topic loads fully.
        loaded(sScreen.get(), t);
        assertEquals("Привет", f.emojiconEditText.getText().toString());
        // Neither attempt reached the site.
        assertEquals(1, t.msgs.size());
    }

    @Test
    public void t3_replyWithQuote() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Account bob = site.accounts.create("bob@mail.ru", "secret", "Борис");
        Forum.Topic t = topic(bob, 2);
        ForumTopicFragment f = open(t);

        row(f, 1).findViewById(R.id.reply_btn).performClick();
        assertTrue(f.getView().findViewById(R.id.form_message_cit_cont).isShown());
        assertEquals("Борис", text(f.getView(), R.id.form_message_cit_text));
        send(f, "Согласна");
        assertTrue(waitFor(() -> f.mMessageList.size() == 4));
        // The quote reads as author, "#", the quoted message's number, then its text.
        assertEquals("Борис#1: Ответ 1", text(row(f, 3), R.id.message_cit_text));
        assertEquals(View.GONE, f.getView().findViewById(R.id.form_message_cit_cont).getVisibility());
        // forN is the number of the quoted message, here 1.
        assertEquals(1, t.msgs.get(3).forN);
        assertEquals(2, lastNote(bob));
    }

    /**
     * Bytes of a PNG image used wherever a picture file is needed; t4 compares what the site
     * serves back with them.
     */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** A file as the site serves it. */
    static byte[] served(String path) throws Exception {
        // The site's file path is appended to the app's DOMAIN; try-with-resources closes the
        // stream even if reading fails.
        try (InputStream in = new URL(UrlRequest.DOMAIN + path).openStream()) {
            return in.readAllBytes();
        }
    }

    static File file(File dir, String name, byte[] bytes) throws Exception {
        // Creates missing parent folders; Files.write then replaces any file already there.
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** The image picker a screen started: its first picture ticked and handed back. */
    static void pickPicture(Activity from) {
        // The intent the screen used to start the picker, also needed for handing the result back.
        Intent started = shadowOf(from).getNextStartedActivity();
        // Builds the picker from that intent, so it lists what the intent asks for, such as the
        // pictures written beforehand.
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, started).setup().get();
        // The picker's layout is reached by position: the list is taken as the first child and the
        // done button as the second.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) root.getChildAt(0)).setItemChecked(0, true);
        // Confirms the ticked picture; the picker then sets its result.
        root.getChildAt(1).performClick();
        // Delivers the picker's result to the screen that started it, as returning from it would.
        shadowOf(from).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The attach menu's row: the chooser it starts, built. */
    static <T extends Activity> T attach(ForumTopicFragment f, int row, Class<T> chooser, Intent[] started) {
        // The attach button opens a dialog whose rows start the photo, video or audio choosers.
        f.getView().findViewById(R.id.btn_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        // Kept in the caller's array because the result must later be matched to this exact
        // intent.
        started[0] = shadowOf(f.getActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(chooser, started[0]).setup().get();
    }

    /** A chooser's own pick answered with a file, then its submit's result handed back. */
    static void pickAndReturn(Activity from, Activity chooser, Intent started, Uri picked) {
        // PmTest.pick answers the chooser's own file pick with the given URI.
        PmTest.pick(chooser, picked);
        chooser.findViewById(R.id.btn_submit).performClick();
        // Returns the chooser's result to the topic screen as the system would.
        shadowOf(from).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    @Test
    public void t4_attachPhotoVideoAudio() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 0);
        // Without this grant the picker could not list the public pictures folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Puts one picture where the picker looks, so its first entry is this file.
        file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "snow.png", PNG);
        ForumTopicFragment f = open(t);
        Intent[] started = new Intent[1];

        // a photo from the picker, with a text
        ChoosePhotoActivity photo = attach(f, R.id.ll_photo, ChoosePhotoActivity.class, started);
        pickPicture(photo);
        type(photo, R.id.input_msg, "Снег");
        photo.findViewById(R.id.btn_submit).performClick();
        // The result goes to the topic screen's activity, which sends the message.
        shadowOf(f.getActivity()).receiveResult(started[0], shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        // Opening post plus the photo message.
        assertTrue(waitFor(() -> f.mMessageList.size() == 2));
        assertEquals("Снег", text(row(f, 1), R.id.message_text));
        assertTrue(row(f, 1).findViewById(R.id.image_preview).isShown());
        // The file the site stores for the first attach is byte for byte the picked picture.
        assertArrayEquals(PNG, served(SiteServer.FILES + t.msgs.get(1).attaches.get(0)));

        // a video file
        File video = file(RuntimeEnvironment.getApplication().getCacheDir(), "walk.mp4", new byte[2048]);
        Activity chooser = attach(f, R.id.ll_video, ChooseVideoActivity.class, started);
        pickAndReturn(f.getActivity(), chooser, started[0], Uri.fromFile(video));
        assertTrue(waitFor(() -> f.mMessageList.size() == 3));
        assertTrue(row(f, 2).findViewById(R.id.video_cont).isShown());
        // videoSize matches the 2048 bytes written.
        assertEquals(2048, t.msgs.get(2).videoSize);

        // an audio file from the documents
        Uri song = PmTest.Docs.put("song.mp3", new byte[4096]);
        // Robolectric's MediaPlayer needs media info registered for a data source: 3000 ms long,
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), song), new ShadowMediaPlayer.MediaInfo(3000, 0));
        chooser = attach(f, R.id.ll_audio, ChooseAudioActivity.class, started);
        pickAndReturn(f.getActivity(), chooser, started[0], song);
        assertTrue(waitFor(() -> f.mMessageList.size() == 4));
        assertEquals(f.getString(R.string.btn_audio_text), text(row(f, 3), R.id.audio_text));
        // The stored record has the 4096 bytes of the picked file.
        assertEquals(4096, served(SiteServer.FILES + t.msgs.get(3).record).length);
    }

    @Test
    public void t4_guestAttaches() throws Exception {
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ForumTopicFragment f = open(t);

        f.getView().findViewById(R.id.btn_camera).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
    }

    @Test
    public void t5_voiceMessage() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ForumTopicFragment f = open(t);
        View v = f.getView();

        // the microphone can't record on the JVM: the take is written where the recorder writes
        v.findViewById(R.id.record_btn).performClick();
        // Pressing record shows the recording status.
        assertEquals("Идет запись", text(v, R.id.record_status));
        // Stands in for the recorder's output by writing the take's file into filesDir under
        // "audiorecord".
        file(f.getActivity().getFilesDir(), "audiorecord", new byte[1000]);
        // Cancelling must delete that file and bring back the record button.
        v.findViewById(R.id.btn_record_cancel).performClick();
        assertTrue(v.findViewById(R.id.record_btn).isShown());
        assertFalse(new File(f.getActivity().getFilesDir(), "audiorecord").exists());

        v.findViewById(R.id.record_btn).performClick();
        file(f.getActivity().getFilesDir(), "audiorecord", new byte[1000]);
        // Submit while recording sends the take as an audio message.
        v.findViewById(R.id.submit_btn).performClick();
        assertTrue(waitFor(() -> f.mMessageList.size() == 2));
        assertEquals(f.getString(R.string.btn_record_text), text(row(f, 1), R.id.audio_text));
        // The stored record has the 1000 bytes written.
        assertEquals(1000, served(SiteServer.FILES + t.msgs.get(1).record).length);
    }

    @Test
    public void t6_gifFromKeyboard() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        // Turned off before the screen opens so the send below must not add a subscription.
        Client.getInstance(RuntimeEnvironment.getApplication()).setAutoSubscribe(false);
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 0);
        ForumTopicFragment f = open(t);

        Uri gif = PmTest.Docs.put("cat.gif", "GIF89a".getBytes());
        EditorInfo info = new EditorInfo();
        InputConnection ic = f.emojiconEditText.onCreateInputConnection(info);
        InputConnectionCompat.commitContent(ic, info,
                new InputContentInfoCompat(gif, new ClipDescription("sticker", new String[]{"image/gif"}), null), 0, null);
        assertTrue(waitFor(() -> f.mMessageList.size() == 2));
        assertTrue(t.msgs.get(1).attaches.get(0).endsWith(".gif"));
        assertTrue(row(f, 1).findViewById(R.id.imageViewGif).isShown());
        assertArrayEquals("GIF89a".getBytes(), served(SiteServer.FILES + t.msgs.get(1).attaches.get(0)));
        // Expected to stay false through the whole 1000 ms wait.
        assertFalse(waitFor(() -> t.subscribers.contains(anna.uid), 1000));
    }

    static MenuItem menu(ForumTopicFragment f, int id) {
        // Reads the toolbar's menu; the result is null until the menu has been inflated.
        return ((Toolbar) f.getActivity().findViewById(R.id.toolbar_actionbar)).getMenu().findItem(id);
    }

    /** Picks a topic menu item once it shows. */
    static void menuClick(ForumTopicFragment f, int id) throws Exception {
        // Waits until the item exists and is visible, since items show only once the topic has
        // loaded.
        assertTrue(waitFor(() -> menu(f, id) != null && menu(f, id).isVisible()));
        shadowOf(f.getActivity()).clickMenuItem(id);
    }

    /** Picks an entry of a message's menu (the bottom sheet). */
    static void msgMenu(ForumTopicFragment f, int n, int entry) throws Exception {
        // The row's menu button opens a bottom sheet dialog with the entries.
        row(f, n).findViewById(R.id.cont_context_menu).performClick();
        View v = ShadowDialog.getLatestDialog().findViewById(entry);
        // A hidden entry may still be in the layout, so visibility is checked before clicking.
        assertTrue(v.getVisibility() == View.VISIBLE);
        v.performClick();
    }

    static <T extends Fragment> T dialog(ForumTopicFragment f, String tag) throws Exception {
        // Waits until the fragment is added under the tag and its view built, so callers can
        // search its views at once.
        assertTrue(waitFor(() -> f.getParentFragmentManager().findFragmentByTag(tag) != null
                && f.getParentFragmentManager().findFragmentByTag(tag).getView() != null));
        // The cast is unchecked; a wrong type argument fails only where the caller uses the
        // result.
        @SuppressWarnings("unchecked") T d = (T) f.getParentFragmentManager().findFragmentByTag(tag);
        return d;
    }

    /** The texts of a list's rows (their view with that id). */
    static List<String> rows(ListView lv, int id) {
        List<String> out = new ArrayList<>();
        // getView builds a fresh row for each position, so all rows are read whether laid out or
        // not.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(text(lv.getAdapter().getView(i, null, lv), id));
        return out;
    }

    /** Opens a reaction button's chooser and lifts the finger over a cell (0 = 👎 … 4 = ❤, 6 past the end). */
    static void react(View like, int cell) {
        // A click on the small reaction button opens the chooser row.
        like.findViewById(R.id.like_small_cont).performClick();
        // Puts the finger at the middle of a 42 dp cell: cell 4 gives 4.5 × 42 = 189 dp, cell 6
        // gives 273 dp, scaled by the display's density.
        float x = (cell + 0.5f) * 42 * Resources.getSystem().getDisplayMetrics().density;
        // Only a lift is sent; the chooser picks by where the finger comes up, at y 1.
        like.findViewById(R.id.like_choose_cont).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void t7_reactAndWhoReacted() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account bob = site.accounts.create("bob@mail.ru", "secret", "Борис");
        Forum.Topic t = topic(bob, 1);
        // The author's own reaction, stored on the site before the screen loads.
        t.msgs.get(1).likes.put(bob.uid, 3);
        ForumTopicFragment f = open(t);

        react(row(f, 1).findViewById(R.id.like_btn), 4);
        // Cell 4 is stored on the site as 1 for the user.
        assertTrue(waitFor(() -> Integer.valueOf(1).equals(t.msgs.get(1).likes.get(anna.uid))));
        // Two reactions, the author's and the user's, give a count of 2.
        assertTrue(shows(f, 1, R.id.like_ct_text, "2"));

        row(f, 1).findViewById(R.id.like_btn).findViewById(R.id.like_small_cont).performLongClick();
        ListView list = this.<LikeUserListDialog>dialog(f, "fragment_like_list").getView().findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        // The list shows the earlier reactor first.
        assertEquals(List.of("Борис", "Анна"), rows(list, R.id.nick));
        assertEquals(List.of("🤔", "❤"), rows(list, R.id.like));

        // lifted past the row's right end: nothing chosen, the reaction stays
        react(row(f, 1).findViewById(R.id.like_btn), 6);
        // The stored value must stay 1 through the whole 1000 ms wait.
        assertFalse(waitFor(() -> !Integer.valueOf(1).equals(t.msgs.get(1).likes.get(anna.uid)), 1000));
    }

    @Test
    public void t8_subscribersAndUnsubscribe() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account bob = site.accounts.create("bob@mail.ru", "secret", "Борис");
        Forum.Topic t = site.forum.create(anna, 2, "Наша тема", "Пишите");
        t.subscribers.add(bob.uid);
        ForumTopicFragment f = open(t);

        menuClick(f, R.id.action_subscribers);
        ListView list = this.<ForumSubscribersUserList>dialog(f, "fragment_subscribers_list").getView().findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        assertEquals(List.of("Анна", "Борис"), rows(list, R.id.nick));

        menuClick(f, R.id.action_unsubscribe);
        assertTrue(toast(f.getString(R.string.msg_topic_unsubscribed)));
        assertTrue(f.getActivity().isFinishing());
        // RESULT_TOPIC_CHANGED_SUBSCRIBE carries -1 after unsubscribing.
        assertEquals(-1, shadowOf(f.getActivity()).getResultIntent().getIntExtra(ForumTopicFragment.RESULT_TOPIC_CHANGED_SUBSCRIBE, 0));
        assertFalse(t.subscribers.contains(anna.uid));
    }

    @Test
    public void t9_bookmarks() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 2);
        ForumTopicFragment f = open(t);

        menuClick(f, R.id.action_bookmarks);
        assertTrue(toast(f.getString(R.string.msg_saved)));
        assertTrue(t.post().bookmarks.contains(anna.uid));

        // Clears the first toast so the next check proves the message bookmark showed its own.
        ShadowToast.reset();
        msgMenu(f, 2, R.id.ll_bookmark);
        assertTrue(toast(f.getString(R.string.msg_saved)));
        assertTrue(t.msgs.get(2).bookmarks.contains(anna.uid));
    }

    static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; throws if nothing was copied.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void t10_copyLinksAndText() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 2);
        ForumTopicFragment f = open(t);
        String link = UrlRequest.DOMAIN + "/forum/topic.php?id=" + t.id;

        menuClick(f, R.id.action_link_topic);
        assertTrue(toast(f.getString(R.string.msg_copied_biffer)));
        assertEquals(link, clip());
        msgMenu(f, 2, R.id.ll_copy_link);
        // A message link is the topic link plus "&anchor=" and its number.
        assertEquals(link + "&anchor=2", clip());
        msgMenu(f, 2, R.id.ll_copy_text);
        assertEquals("Ответ 2", clip());
    }

    @Test
    public void t11_searchInTopic() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 30);
        ForumTopicFragment f = open(t);
        RecyclerView rv = f.myRecyclerView;

        // The search item appears once the menu has been inflated.
        assertTrue(waitFor(() -> menu(f, R.id.action_search) != null));
        MenuItem search = menu(f, R.id.action_search);
        // Expanding the search shows the up and down arrows.
        search.expandActionView();
        assertTrue(menu(f, R.id.action_search_up).isVisible());
        ((SearchView) search.getActionView()).setQuery("5", false);
        // The first hit shown is answer 25, the one nearest the end.
        assertTrue(waitFor(() -> rv.findViewHolderForAdapterPosition(25) != null));
        menuClick(f, R.id.action_search_up);
        // Up steps back to answer 15.
        assertTrue(waitFor(() -> rv.findViewHolderForAdapterPosition(15) != null));
        menuClick(f, R.id.action_search_up);
        assertTrue(waitFor(() -> rv.findViewHolderForAdapterPosition(5) != null));
        CharSequence found = ((TextView) rv.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.message_text)).getText();
        // The hit is marked with exactly one background-colour span.
        assertEquals(1, ((Spanned) found).getSpans(0, found.length(), BackgroundColorSpan.class).length);
        menuClick(f, R.id.action_search_down);
        // Down returns from 5 to 15.
        assertTrue(waitFor(() -> rv.findViewHolderForAdapterPosition(15) != null));

        search.collapseActionView();
        // Collapsing hides the arrows and brings the usual items back.
        assertFalse(menu(f, R.id.action_search_up).isVisible());
        assertTrue(menu(f, R.id.action_bookmarks).isVisible());
    }

    /** A file another user's app uploads: its stored name. */
    static String upload(Account who, String kind, byte[] bytes) throws Exception {
        // Builds a multipart body by hand with one part named after kind, between "*****"
        // boundaries, as the upload URL expects.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(("--*****\r\nContent-Disposition: form-data; name=\"" + kind + "\";filename=\"f\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        b.write(bytes);
        b.write("\r\n--*****--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(UrlRequest.DOMAIN + "/api/action/upload_" + kind + ".php").openConnection();
        // newSession gives the uploading user a session cookie, so the file is uploaded as that
        // user.
        c.setRequestProperty("Cookie", "u=" + site.accounts.newSession(who));
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****");
        c.setDoOutput(true);
        c.getOutputStream().write(b.toByteArray());
        // The site's JSON answer carries the stored file's name under "name".
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("name");
    }

    /**
     * Clicks the positive button of the latest dialog; the cast fails if that dialog is not an
     * appcompat AlertDialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The screen comes back from another one it started: it was stopped meanwhile. */
    static void back(Runnable meanwhile) {
        // Stops the topic screen as a started screen covering it would.
        sScreen.pause().stop();
        meanwhile.run();
        // Restarting and resuming runs whatever the topic screen does on coming back.
        sScreen.start().resume();
    }

    @Test
    public void t12_editOwnMessage() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 0);
        site.topics.add(t, anna, "Было", 0, List.of("a.png", "b.png"), "", "");
        ForumTopicFragment f = open(t);

        msgMenu(f, 1, R.id.ll_edit);
        back(() -> {
            Intent started = shadowOf(f.getActivity()).getNextStartedActivity();
            ForumTopicMessageEditorActivity e = Robolectric.buildActivity(ForumTopicMessageEditorActivity.class, started).setup().get();
            ViewGroup attaches = e.findViewById(R.id.attach_cont);
            assertEquals(2, attaches.getChildCount());
            // Each removal shifts the next attach to index 0, so clicking index 0 twice removes
            // both.
            attaches.getChildAt(0).findViewById(R.id.btn_rem).performClick();
            attaches.getChildAt(0).findViewById(R.id.btn_rem).performClick();
            // A lone space counts as empty and is refused with a toast.
            type(e, R.id.emojicon_edit_text, " ");
            click(e, R.id.btn_submit);
            // uncheck is needed because a Runnable cannot throw the toast check's checked
            // exception.
            assertTrue(uncheck(() -> toast("Напишите сообщение")));
            type(e, R.id.emojicon_edit_text, "Стало");
            click(e, R.id.btn_submit);
            assertTrue(uncheck(() -> toast(e.getString(R.string.msg_saved))));
            assertTrue(e.isFinishing());
        });
        // The row is bound anew after back, so shows() waits for the new text.
        assertTrue(shows(f, 1, R.id.message_text, "Стало"));
        assertEquals(List.of(), t.msgs.get(1).attaches);
    }

    interface Check {
        /**
         * Like a Supplier of boolean but free to throw checked exceptions.
         */
        boolean get() throws Exception;
    }

    static boolean uncheck(Check c) {
        try {
            return c.get();
        } catch (Exception e) {
            // Wraps any checked failure so waitFor lambdas and Runnables can call throwing code.
            throw new AssertionError(e);
        }
    }

    @Test
    public void t13_editTopic() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = site.forum.create(anna, 2, "Прогулки", "Пишите");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sky.png", PNG);
        ForumTopicFragment f = open(t);

        menuClick(f, R.id.action_edit);
        back(() -> {
            Intent started = shadowOf(f.getActivity()).getNextStartedActivity();
            ForumTopicMainEditorActivity e = Robolectric.buildActivity(ForumTopicMainEditorActivity.class, started).setup().get();
            type(e, R.id.input_title, "Прогулки зимой");
            click(e, R.id.checkBoxWarning);
            // Opens the background editor, whose intent is read right away.
            click(e, R.id.btn_add_background);
            Intent bgStarted = shadowOf(e).getNextStartedActivity();
            ForumBackgroundEditorActivity bg = Robolectric.buildActivity(ForumBackgroundEditorActivity.class, bgStarted).setup().get();
            pickPicture(bg);
            click(bg, R.id.btn_submit);
            shadowOf(e).receiveResult(bgStarted, shadowOf(bg).getResultCode(), shadowOf(bg).getResultIntent());
            // the background editor opened again and left: the picked background stays
            click(e, R.id.background_preview);
            // Reopening the editor and cancelling must keep the background already picked.
            shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            assertTrue(e.findViewById(R.id.background_cont).isShown());
            click(e, R.id.btn_submit);
            assertTrue(uncheck(() -> toast(e.getString(R.string.msg_saved))));
            assertTrue(e.isFinishing());
        });
        // The new title reaches the screen's title once the topic reloads.
        assertTrue(waitFor(() -> "Прогулки зимой".equals(f.getActivity().getTitle().toString())));
        assertTrue(t.warning);
        assertTrue(t.background);
        // The site stores the background as the topic id followed by "_background.jpg".
        assertTrue(served(SiteServer.FILES + t.id + "_background.jpg").length > 0);
    }

    @Test
    public void t14_removeOwnMessageAndTopic() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = site.forum.create(anna, 2, "Прогулки", "Пишите");
        site.topics.add(t, anna, "Лишнее", 0, List.of(), "", "");
        ForumTopicFragment f = open(t);

        msgMenu(f, 1, R.id.ll_rem_msg);
        confirm();
        assertTrue(toast("Сообщение удалено"));
        // The removed message stays in the list with its bubble hidden.
        assertTrue(hidden(f, 1));
        assertEquals(1, t.msgs.get(1).rem);

        menuClick(f, R.id.action_remove_topic);
        confirm();
        assertTrue(toast("Тема удалена"));
        assertTrue(f.getActivity().isFinishing());
        // Finishing the screen also unregisters the fragment from EventBus.
        assertFalse(EventBus.getDefault().isRegistered(f));
        // RESULT_TOPIC_REMOVED carries the removed topic's id.
        assertEquals(t.id, shadowOf(f.getActivity()).getResultIntent().getIntExtra(ForumTopicFragment.RESULT_TOPIC_REMOVED, 0));
        assertEquals(1, t.rem);
    }

    @Test
    public void t15_blockUserInOwnTopic() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account bob = site.accounts.create("bob@mail.ru", "secret", "Борис");
        Forum.Topic t = site.forum.create(anna, 2, "Прогулки", "Пишите");
        site.topics.add(t, bob, "Спам", 0, List.of(), "", "");
        ForumTopicFragment f = open(t);

        msgMenu(f, 1, R.id.ll_block_user);
        confirm();
        assertTrue(toast("Пользователь заблокирован в теме"));
        // The message's entry in the list becomes locked.
        assertTrue(waitFor(() -> f.mMessageList.get(1).isLocked()));
        assertTrue(t.locked.contains(bob.uid));
        // The blocked user's own post is answered with result "error".
        assertEquals("error", new JSONObject(post(bob, "/api/forum/action/create_msg.php", "id=" + t.id + "&txt=Ещё")).getString("result"));

        msgMenu(f, 1, R.id.ll_unblock_user);
        confirm();
        assertTrue(toast("Пользователь разблокирован в теме"));
        assertFalse(t.locked.contains(bob.uid));
    }

    @Test
    public void t16_reportMessage() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = topic(site.accounts.create("bob@mail.ru", "secret", "Борис"), 1);
        ForumTopicFragment f = open(t);

        msgMenu(f, 1, R.id.ll_to_moder);
        assertTrue(toast("Жалоба отправлена модератору"));
        assertTrue(hidden(f, 1));
        assertEquals(List.of(anna.uid + ": " + t.id + "#1"), site.forum.reports);
    }

    @Test
    public void t17_makeAnonymousTopicPublic() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = site.forum.create(anna, 2, "Вопрос", "Не знаю, как быть");
        t.anonym = true;
        ForumTopicFragment f = open(t);
        assertEquals("Аноним", text(row(f, 0), R.id.user_nick));
        assertEquals(f.getString(R.string.hint_write_anonym_msg), f.emojiconEditText.getHint().toString());

        menuClick(f, R.id.action_anonym);
        confirm();
        assertTrue(toast("Теперь тема открыта от вашего имени"));
        assertFalse(menu(f, R.id.action_anonym).isVisible());
        assertEquals(f.getString(R.string.hint_write_msg), f.emojiconEditText.getHint().toString());
        // The opening post's row is bound anew with the author's name.
        assertTrue(shows(f, 0, R.id.user_nick, "Анна"));
        assertFalse(t.anonym);
    }

    static Forum.Topic voiceTopic(Account bob) throws Exception {
        // One answer with a record: 500 bytes uploaded as the author, stored under the name the
        // site returns.
        Forum.Topic t = topic(bob, 0);
        site.topics.add(t, bob, "Гуляем каждый день", 0, List.of(), "", upload(bob, "record", new byte[500]));
        return t;
    }

    @Test
    @Config(shadows = PmTest.ShadowPlayerSpeed.class)
    public void t18_playVoiceMessage() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Forum.Topic t = voiceTopic(site.accounts.create("bob@mail.ru", "secret", "Борис"));
        String url = UrlRequest.DOMAIN + SiteServer.FILES + t.msgs.get(1).record;
        // Registers a 60000 ms duration for the record's full URL, which is where the player reads
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ForumTopicFragment f = open(t);
        View msg = row(f, 1);
        View panel = f.getView().findViewById(R.id.audio_panel);

        // A voice message shows no text until asked.
        assertEquals("", text(msg, R.id.message_text));
        msg.findViewById(R.id.audio_speech_to_text).performClick();
        // Speech to text shows "Текст: " followed by the message's stored text.
        assertEquals("Текст: Гуляем каждый день", text(msg, R.id.message_text));

        msg.findViewById(R.id.audio_cont_play).performClick();
        assertTrue(waitFor(() -> panel.findViewById(R.id.audio_pause_btn).isShown()));
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(60000, ((SeekBar) panel.findViewById(R.id.audio_progress_bar)).getMax());
        String speed = text(panel, R.id.audio_speed_btn);
        panel.findViewById(R.id.audio_speed_btn).performClick();
        // One click moves to entry 1 of the speed list.
        assertEquals(f.getResources().getStringArray(R.array.audio_speed)[1], text(panel, R.id.audio_speed_btn));
        assertFalse(speed.equals(text(panel, R.id.audio_speed_btn)));
        SeekBar bar = panel.findViewById(R.id.audio_progress_bar);
        // Calls the listener directly, as a user drag to 30000 ms would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        panel.findViewById(R.id.audio_pause_btn).performClick();
        assertTrue(panel.findViewById(R.id.audio_play_btn).isShown());
        // Reads the private mPlayer by reflection, since the closed panel leaves no other handle
        // on the player.
        java.lang.reflect.Field player = ForumTopicFragment.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        MediaPlayer paused = (MediaPlayer) player.get(f);
        panel.findViewById(R.id.audio_close_btn).performClick();
        assertTrue(waitFor(() -> !panel.isShown()));
        // Closing the panel releases the player: END is the state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
    }

    @Test
    public void t18_guestPlaysVoiceMessage() throws Exception {
        Forum.Topic t = voiceTopic(site.accounts.create("bob@mail.ru", "secret", "Борис"));
        ForumTopicFragment f = open(t);

        row(f, 1).findViewById(R.id.audio_cont_play).performClick();
        assertFalse(f.getView().findViewById(R.id.audio_panel).isShown());
    }

    @Test
    public void t19_viewPhotosVideoDownload() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Account bob = site.accounts.create("bob@mail.ru", "secret", "Борис");
        Forum.Topic t = topic(bob, 0);
        String photo1 = upload(bob, "img", PNG);
        String photo2 = upload(bob, "img", PNG);
        String video = upload(bob, "video", new byte[3000]);
        site.topics.add(t, bob, "Наша прогулка", 0, List.of(photo1, photo2), video, "");
        ForumTopicFragment f = open(t);
        View msg = row(f, 1);

        msg.findViewById(R.id.image_preview).performClick();
        PhotoViewActivity photos = next(f.getActivity(), PhotoViewActivity.class);
        // PhotoViewActivity gets every photo's full URL under "fp", in order.
        assertArrayEquals(new String[]{UrlRequest.DOMAIN + SiteServer.FILES + photo1, UrlRequest.DOMAIN + SiteServer.FILES + photo2},
                photos.getIntent().getStringArrayExtra("fp"));
        assertEquals(2, ((ViewPager) photos.findViewById(R.id.view_pager)).getAdapter().getCount());

        msg.findViewById(R.id.video_cont).performClick();
        VideoViewActivity player = next(f.getActivity(), VideoViewActivity.class);
        // VideoViewActivity gets the path without the domain under "fp".
        assertEquals(SiteServer.FILES + video, player.getIntent().getStringExtra("fp"));
        assertTrue(player.findViewById(R.id.btn_download).isShown());

        msgMenu(f, 1, R.id.ll_download_video);
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download was queued.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request enqueued = null;
        // Request ids are not known in advance, so ids are tried from 0; the count above ensures
        // one exists.
        for (long id = 0; enqueued == null; id++) enqueued = shadowOf(dm).getRequest(id);
        ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
        assertEquals(Uri.parse(UrlRequest.DOMAIN + SiteServer.FILES + video), request.getUri());
        // The download is saved under the stored file's name.
        assertEquals(video, request.getDestination().getLastPathSegment());
    }

    @Test
    public void t19_videoPlayerGoesWithItsScreen() throws Exception {
        Intent video = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class).putExtra(VideoViewActivity.FILE_PATH, SiteServer.FILES + "v.mp4");
        // Counts playback threads before, so threads of other tests do not matter.
        long before = playbackThreads();
        ActivityController<VideoViewActivity> c = Robolectric.buildActivity(VideoViewActivity.class, video).setup();
        // a turn of the screen builds a new player, then back closes the screen
        c.recreate();
        c.get().onBackPressed();
        c.pause().stop().destroy();
        // Back to the earlier count means the players made by both builds of the screen have ended
        // their threads.
        assertTrue(waitFor(() -> playbackThreads() == before));
    }

    static long playbackThreads() {
        // Playback threads are found by their thread name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
    }

    @Test
    public void t20_mentionUser() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Account bob = site.accounts.create("bob@mail.ru", "secret", "Борис");
        Forum.Topic t = topic(site.accounts.create("olga@mail.ru", "secret", "Ольга"), 0);
        ForumTopicFragment f = open(t);

        f.emojiconEditText.setText("@");
        // The chips follow the cursor's position, so it is put after the "@".
        f.emojiconEditText.setSelection(1);
        RecyclerView chips = f.getView().findViewById(R.id.recycler_nick_view);
        assertTrue(chips.isShown());
        assertTrue(waitFor(() -> chips.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Поиск", text(chips.findViewHolderForAdapterPosition(0).itemView, R.id.nick));
        chips.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.el).performClick();

        Dialog search = ShadowDialog.getLatestDialog();
        ((TextView) search.findViewById(R.id.input_name)).setText("бор");
        RecyclerView found = search.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> found.findViewHolderForAdapterPosition(0) != null
                && "Борис".equals(text(found.findViewHolderForAdapterPosition(0).itemView, R.id.nick))));
        found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn).performClick();
        assertFalse(search.isShowing());
        // The pick replaces the "@" with "@", the name and a space.
        assertEquals("@Борис ", f.emojiconEditText.getText().toString());

        f.emojiconEditText.append("привет!");
        f.getView().findViewById(R.id.submit_btn).performClick();
        assertTrue(waitFor(() -> t.msgs.size() == 2));
        // The site's note type 7 is the one asserted for the mentioned user.
        assertEquals(7, lastNote(bob));
    }

    @Test
    public void t20_mentionSearchTypedWhileLoading() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        site.accounts.create("bob@mail.ru", "secret", "Борис");
        site.accounts.create("bella@mail.ru", "secret", "Белла");
        ForumTopicFragment f = open(topic(site.accounts.create("olga@mail.ru", "secret", "Ольга"), 0));
        f.emojiconEditText.setText("@");
        f.emojiconEditText.setSelection(1);
        RecyclerView chips = f.getView().findViewById(R.id.recycler_nick_view);
        assertTrue(waitFor(() -> chips.findViewHolderForAdapterPosition(0) != null));
        Dialog search;
        // The lock holds the site's answers, so the dialog opens and the query is typed while the
        // friends list is loading.
        synchronized (site) {
            // typed while the friends still load
            chips.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.el).performClick();
            search = ShadowDialog.getLatestDialog();
            ((TextView) search.findViewById(R.id.input_name)).setText("бор");
            // ProfileTest.debounced() is called after each query that must go out.
            ProfileTest.debounced();
        }
        RecyclerView found = search.findViewById(R.id.recycler_view);
        // Exactly one row, the user matching "бор", after the lock is released.
        assertTrue(waitFor(() -> found.getAdapter().getItemCount() == 1 && found.findViewHolderForAdapterPosition(0) != null
                && "Борис".equals(text(found.findViewHolderForAdapterPosition(0).itemView, R.id.nick))));

        // "бел" is sent while the lock holds it unanswered, then "бо" replaces it; only the later
        // query's single match may show.
        synchronized (site) {
            // changed while a search loads
            ((TextView) search.findViewById(R.id.input_name)).setText("бел");
            ProfileTest.debounced();
            ((TextView) search.findViewById(R.id.input_name)).setText("бо");
        }
        assertTrue(waitFor(() -> found.getAdapter().getItemCount() == 1 && found.findViewHolderForAdapterPosition(0) != null
                && "Борис".equals(text(found.findViewHolderForAdapterPosition(0).itemView, R.id.nick))));
    }

    /** A tap as a finger makes it (the quote pop-up's views take touches, not clicks). */
    static void tap(View v) {
        // A press at (1, 1) at time 0, then a lift 10 ms later at the same point.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void t21_quotePopUp() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account bob = site.accounts.create("bob@mail.ru", "secret", "Борис");
        Account olga = site.accounts.create("olga@mail.ru", "secret", "Ольга");
        Forum.Topic t = topic(bob, 1);
        t.anonym = true;
        // Message 2, by a third user, quotes message 1; message 3 quotes message 2.
        site.topics.add(t, olga, "Ответ на ответ", 1, List.of(), "", "");
        site.topics.add(t, bob, "И ещё", 2, List.of(), "", "");
        ForumTopicFragment f = open(t);

        row(f, 3).findViewById(R.id.message_cit_cont).performClick();
        Dialog pop = ShadowDialog.getLatestDialog();
        assertEquals("Ответ на ответ", text(pop.findViewById(R.id.background), R.id.message_text));
        tap(pop.findViewById(R.id.user_info_cont));
        // Tapping the author starts a screen with that author's uid under "uid".
        assertEquals(olga.uid, shadowOf(f.getActivity()).getNextStartedActivity().getIntExtra("uid", 0));

        // reacted, and the quote followed before the site answers: the topic marks the message reacted to
        react(pop.findViewById(R.id.like_btn), 0);
        // Following the quote before the site answers must not move the reaction to the message
        // shown next.
        tap(pop.findViewById(R.id.message_cit_cont));
        assertEquals("Ответ 1", text(pop.findViewById(R.id.background), R.id.message_text));
        // Cell 0 is stored on the site as 6, on message 2.
        assertTrue(waitFor(() -> Integer.valueOf(6).equals(t.msgs.get(2).likes.get(anna.uid))));
        assertTrue(shows(f, 2, R.id.like_ct_text, "1"));
        // Message 1's count must not take the reaction.
        assertFalse("1".equals(text(row(f, 1), R.id.like_ct_text)));
        // the anonymous author opens nothing
        tap(pop.findViewById(R.id.user_info_cont));
        // In an anonymous topic the opening post's author opens nothing.
        assertNull(shadowOf(f.getActivity()).getNextStartedActivity());

        tap(pop.findViewById(R.id.reply_btn));
        // Replying from the pop-up closes it and puts the quote in the form, with the author shown
        // as anonymous.
        assertFalse(pop.isShowing());
        assertEquals("Аноним", text(f.getView(), R.id.form_message_cit_text));
        send(f, "Понятно");
        assertTrue(waitFor(() -> t.msgs.size() == 5));
        // The reply quotes message 1, the one shown last.
        assertEquals(1, t.msgs.get(4).forN);
    }

    @Test
    public void t22_liveUpdatesByPush() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account bob = site.accounts.create("bob@mail.ru", "secret", "Борис");
        Forum.Topic t = topic(bob, 1);
        t.subscribers.add(anna.uid);
        sendToken(anna);
        ForumTopicFragment f = open(t);

        // The other user reports typing through the site's API; the push shows it on the screen.
        post(bob, "/api/forum/action/write.php", "id=" + t.id + "&uid=" + bob.uid);
        deliverPushes();
        assertEquals("Борис пишет…", text(f.getView(), R.id.writting_block));
        assertTrue(f.getView().findViewById(R.id.writting_block).isShown());

        post(bob, "/api/forum/action/create_msg.php", "id=" + t.id + "&txt=Новое");
        deliverPushes();
        // A new-message push adds the row without a reload.
        assertTrue(waitFor(() -> f.mMessageList.size() == 3));
        assertEquals("Новое", text(row(f, 2), R.id.message_text));

        post(bob, "/api/forum/action/edit_msg_v125.php", "id=" + t.id + "&n=1&txt=Исправлено");
        deliverPushes();
        // An edit push rebinds row 1 with the new text.
        assertTrue(shows(f, 1, R.id.message_text, "Исправлено"));
    }

    @Test
    public void t23_chooseUsers() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Account bob = site.accounts.create("bob@mail.ru", "secret", "Борис");
        Account olga = site.accounts.create("olga@mail.ru", "secret", "Ольга");
        ForumTopicChooseUserActivity a = Robolectric.buildActivity(ForumTopicChooseUserActivity.class,
                new Intent().putIntegerArrayListExtra("auid", new ArrayList<>(List.of(bob.uid)))).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // The title is the count put into btn_choosed_users_text.
        String chosen1 = a.getString(R.string.btn_choosed_users_text, 1);
        assertTrue(waitFor(() -> chosen1.equals(a.getTitle().toString()) && list.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Борис", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.nick));

        type(a, R.id.input_nick, "ольг");
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && "Ольга".equals(text(list.findViewHolderForAdapterPosition(0).itemView, R.id.nick))));
        // Adding the found user makes two chosen.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_add).performClick();
        assertEquals(a.getString(R.string.btn_choosed_users_text, 2), a.getTitle().toString());

        type(a, R.id.input_nick, "бор");
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && "Борис".equals(text(list.findViewHolderForAdapterPosition(0).itemView, R.id.nick))));
        // Removing the first user leaves one.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_rem).performClick();
        assertEquals(a.getString(R.string.btn_choosed_users_text, 1), a.getTitle().toString());

        click(a, R.id.btn_submit);
        // Submit returns the remaining uids under "auid".
        assertEquals(List.of(olga.uid), shadowOf(a).getResultIntent().getIntegerArrayListExtra("auid"));

        // the last chosen one removed: only the placeholder is left
        type(a, R.id.input_nick, "");
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(0) != null));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_rem).performClick();
        // Removing the last chosen one leaves no rows and shows the empty view.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(a.findViewById(R.id.empty_cont).isShown());
    }

    @Test
    public void t23_chooseUsersNoneGiven() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        ForumTopicChooseUserActivity a = Robolectric.buildActivity(ForumTopicChooseUserActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.empty_cont).isShown());
        click(a, R.id.btn_submit);
        assertEquals(List.of(), shadowOf(a).getResultIntent().getIntegerArrayListExtra("auid"));
    }
}
