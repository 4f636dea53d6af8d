/*
 * Robolectric tests of private messages. They cover the contact list on the main screen and the
 * dialog screen opened from a profile, where text, attachments, voice and stickers are sent. They
 * also cover quoting, mentions, actions on single messages and whole dialogs, voice playback and
 * pushes between two sessions. Accounts are made on the site object, and the app's session is
 * switched with as, so one JVM can act for both sides. Child activities are built from the intent
 * their parent started (started), and their results are passed back by hand (deliver). Docs serves
 * cache-dir files by content Uri, and media registers durations with ShadowMediaPlayer so chosen
 * audio can be prepared. Checks read both the views and the messages stored in site.pm.
 */
package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.esafirm.imagepicker.features.ImagePickerActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import site.Account;
import site.Pm;
import site.SiteServer;

/** Private messages between users the test makes: P1-P12. */
public class PmTest extends AppTest {
    /**
     * Both accounts are set in each test, either by annaAndBoris or by the test itself.
     */
    Account anna;
    Account boris;

    /** Anna logged in on the app, Boris on the site. */
    void annaAndBoris() {
        anna = loggedIn("anna@mail.ru", "Анна");
        boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row at i, scrolled into view. */
    static View row(RecyclerView rv, int i) throws InterruptedException {
        // Scrolls only when the holder is missing, so a bound row is returned without moving the
        // list. It then waits for the holder; that wait is not asserted.
        if (rv.findViewHolderForAdapterPosition(i) == null) rv.scrollToPosition(i);
        waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static boolean shown(View row, int id) {
        return row.findViewById(id).isShown();
    }

    /** MainActivity's messages page, its list loaded with n contacts. */
    static RecyclerView contacts(MainActivity main, int n) throws InterruptedException {
        // Opens the PM page and waits for exactly n contacts, which also shows that the list has
        // loaded.
        click(main, R.id.nav_pm);
        RecyclerView rv = MainActivityTest.pageView(main, MainActivity.PAGE_PM).findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == n));
        return rv;
    }

    /** The dialog with a user as their profile's message button opens it. */
    static PMDialogActivity dialogFromProfile(Account contact) throws InterruptedException {
        // Builds the profile from an intent that carries the contact's uid, waits for its message
        // button, and takes the dialog activity started by the click. The dialog counts as ready
        // once its title equals the contact's nick.
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("uid", contact.uid)).setup().get();
        assertTrue(waitFor(() -> info.findViewById(R.id.btn_send_pm).isShown()));
        click(info, R.id.btn_send_pm);
        PMDialogActivity d = next(info, PMDialogActivity.class);
        assertTrue(waitFor(() -> contact.nick.equals(String.valueOf(d.getTitle()))));
        return d;
    }

    static RecyclerView messages(PMDialogActivity d, int n) throws InterruptedException {
        RecyclerView rv = d.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == n));
        return rv;
    }

    /** A row's message sheet: one of its items. */
    static void sheet(RecyclerView rv, int i, int itemId) throws InterruptedException {
        // Each row's context control opens a sheet in a dialog, and the item is clicked in the
        // newest dialog.
        row(rv, i).findViewById(R.id.cont_context_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(itemId).performClick();
    }

    static String clipboard() {
        ClipboardManager cm = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // The text of the first item of the primary clip; it fails if nothing was copied.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Presses the positive button of the newest dialog, which must be an androidx AlertDialog for
     * the cast to hold.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The activity the given one started last, built with the intent it was started by. */
    static <T extends Activity> T started(Activity from, Class<T> cls, Intent[] intent) {
        // The intent goes back through a one-element array so the caller can later deliver the
        // child's result against that exact request.
        intent[0] = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent[0]).setup().get();
    }

    /** Hands a finished activity's result back to the one that started it. */
    static void deliver(Activity to, Intent started, Activity child) {
        // The child must already be finishing, so its result code and intent are final when they
        // are handed over.
        assertTrue(child.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The dialog's attachment sheet: one of its rows. */
    static void attach(PMDialogActivity d, int rowId) {
        // Read permission is granted before the sheet opens, so choosers that list files meet no
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(d, R.id.btn_camera);
        ShadowDialog.getLatestDialog().findViewById(rowId).performClick();
    }

    /** The system picker a chooser screen started answers with the picked file. */
    static void pick(Activity chooser, Uri picked) {
        // Answers the chooser's newest started intent with RESULT_OK and the Uri as data.
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** What the platform's decoder would know of a media file (duration in ms). */
    static void media(DataSource source, int duration) {
        // Registers the duration for that source, with no delay as the second value, so the shadow
        // player can prepare it and report that length.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** A documents provider as the system picker's: files of the cache dir by name, with their size. */
    public static class Docs extends ContentProvider {
        static final String AUTHORITY = "pm.test.docs";

        static Uri put(String name, byte[] bytes) throws IOException {
            // Registers the provider under AUTHORITY on every put. It then writes the bytes to a
            // cache file named by the Uri's last path segment, which is how file() finds it again.
            Robolectric.setupContentProvider(Docs.class, AUTHORITY);
            Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(), bytes);
            return Uri.parse("content://" + AUTHORITY + "/" + name);
        }

        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Answers any query with one row holding the display name and the file's current size,
            // read at query time.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens a read-only descriptor on the cache file; a missing file raises
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as audio/mpeg, whatever its name or content.
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** The player's speed, which the JVM's MediaPlayer (native there) lacks. */
    @Implements(MediaPlayer.class)
    public static class ShadowPlayerSpeed extends ShadowMediaPlayer {
        /**
         * Starts at speed 1, so the first read by the player UI gets a value. setPlaybackParams
         * only stores what the app sets.
         */
        private PlaybackParams mParams = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return mParams;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            mParams = params;
        }
    }

    /** The app's session switched to another user. */
    static void as(Account a) {
        // Gives the app a new site session for the account, so the requests that follow act as
        // that user.
        Client.getInstance(RuntimeEnvironment.getApplication()).setClientData(site.accounts.newSession(a), a.uid);
    }

    static String type(SiteServer.Push p) {
        try {
            // A body without a type field, or one that is not JSON, is rethrown unchecked so type
            // can be called inside a lambda.
            return new JSONObject(p.json).getString("type");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the site to push that type to the user, then hands the new pushes to the app. */
    static void push(Account to, String type) throws InterruptedException {
        // Scans a copy of site.pushes rather than the live collection, matching both the
        // receiver's uid and the push type; the pushes are delivered only once such a push exists.
        assertTrue(waitFor(() -> new ArrayList<>(site.pushes).stream().anyMatch(p -> p.uid == to.uid && type.equals(type(p)))));
        deliverPushes();
    }

    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Test
    public void p1_contactList() throws Exception {
        annaAndBoris();
        Account vera = site.accounts.create("vera@mail.ru", "secret", "Вера");
        // Written to anna in order by boris, gleb and vera. gleb's profile is then deleted, so two
        // contacts remain, the newest first.
        site.pm.send(boris, anna, "Привет");
        Account gleb = site.accounts.create("gleb@mail.ru", "secret", "Глеб");
        site.pm.send(gleb, anna, "Пока");
        post(gleb, "/api/user/action/profile_delete.php", ""); // gone from the list
        site.pm.send(vera, anna, "Как дела?");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView rv = contacts(main, 2);
        assertEquals("Вера", text(row(rv, 0), R.id.title));
        assertEquals("Как дела?", text(row(rv, 0), R.id.text));
        // vera's one unread message gives the counter the value 1.
        assertEquals("1", text(row(rv, 0), R.id.note_new));
        assertEquals("Борис", text(row(rv, 1), R.id.title));

        // read from the list, then Up: the row's count is gone
        row(rv, 0).performClick();
        Intent[] dialogIntent = new Intent[1];
        // Opening the row starts PMDialogActivity. Up finishes it, and handing its result to main
        // leaves the row without a counter.
        PMDialogActivity d = started(main, PMDialogActivity.class, dialogIntent);
        messages(d, 1);
        shadowOf(d).clickMenuItem(android.R.id.home);
        deliver(main, dialogIntent[0], d);
        assertFalse(shown(row(rv, 0), R.id.note_new));

        // the row's menu: remove the dialog, confirmed
        row(rv, 1).performLongClick();
        // Item 0 of the long-press menu is the remove entry, which asks for confirmation.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        confirm();
        assertTrue(toast(main.getString(R.string.msg_contact_removed)));
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Вера", text(row(rv, 0), R.id.title));
        // Removal is one-sided: anna's side is empty while boris keeps his one message.
        assertTrue(site.pm.dialog(anna.uid, boris.uid).isEmpty());
        assertEquals(1, site.pm.dialog(boris.uid, anna.uid).size());
    }

    @Test
    public void p2_openDialogLoadOlder() throws Exception {
        annaAndBoris();
        // 22 messages from anna and then 3 from boris, 25 in all; the dialog first loads the
        // newest 20.
        for (int i = 1; i <= 22; i++) site.pm.send(anna, boris, "Анна " + i);
        for (int i = 1; i <= 3; i++) site.pm.send(boris, anna, "Борис " + i);

        PMDialogActivity d = dialogFromProfile(boris);
        RecyclerView rv = messages(d, 20);
        // the first unread message is marked, and the shown one is read
        assertEquals("Борис 1", text(row(rv, 17), R.id.message_text));
        assertTrue(shown(row(rv, 17), R.id.new_msg_block));
        // Index 22 of site.pm.msgs is boris's first message, the one in view, and it is marked
        // read. Index 24, his last, must stay unread.
        assertTrue(waitFor(() -> site.pm.msgs.get(22).readed));
        assertFalse(site.pm.msgs.get(24).readed);

        // scrolled up to the top: the older ones; the mark stays on its message
        rv.scrollToPosition(0);
        // Reaching the top loads the five older messages, 25 in all. The mark moves with its
        // message from row 17 to row 22.
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == 25));
        assertEquals("Анна 1", text(row(rv, 0), R.id.message_text));
        assertEquals("Борис 1", text(row(rv, 22), R.id.message_text));
        assertTrue(shown(row(rv, 22), R.id.new_msg_block));
    }

    @Test
    public void p2_allLoadedNew() throws Exception {
        annaAndBoris();
        for (int i = 1; i <= 3; i++) site.pm.send(boris, anna, "Борис " + i);
        RecyclerView rv = messages(dialogFromProfile(boris), 3);
        // All three messages are unread and loaded, and the mark sits on the first one only.
        assertTrue(shown(row(rv, 0), R.id.new_msg_block));
        assertFalse(shown(row(rv, 1), R.id.new_msg_block));
    }

    @Test
    public void p3_sendMessage() throws Exception {
        annaAndBoris();
        PMDialogActivity d = dialogFromProfile(boris);

        type(d, R.id.emojicon_edit_text, "Привет, Борис");
        click(d, R.id.submit_btn);
        RecyclerView rv = messages(d, 1);
        assertEquals("Привет, Борис", text(row(rv, 0), R.id.message_text));
        assertEquals("Анна", text(row(rv, 0), R.id.user_nick));
        // The sent row shows the sent state and the input is cleared. The message is stored in
        // boris's side of the dialog.
        assertTrue(shown(row(rv, 0), R.id.sended));
        assertEquals("", text(d.getWindow().getDecorView(), R.id.emojicon_edit_text));
        assertEquals("Привет, Борис", site.pm.dialog(boris.uid, anna.uid).get(0).txt);
    }

    @Test
    public void p3_sendEmpty() throws Exception {
        annaAndBoris();
        PMDialogActivity d = dialogFromProfile(boris);

        // An empty input is refused in the app with a toast, and nothing reaches the site.
        click(d, R.id.submit_btn);
        assertTrue(toast(d.getString(R.string.msg_error_empty)));
        assertTrue(site.pm.msgs.isEmpty());
    }

    @Test
    public void p3_sendToWhoBlackListed() throws Exception {
        annaAndBoris();
        // Because boris ignores anna, sending is refused with this fixed toast text and no message
        // is stored.
        boris.ignored.add(anna.uid);
        PMDialogActivity d = dialogFromProfile(boris);

        type(d, R.id.emojicon_edit_text, "Привет");
        click(d, R.id.submit_btn);
        assertTrue(toast("Пользователь ограничил круг лиц, которые могут ему писать"));
        assertTrue(site.pm.msgs.isEmpty());
    }

    @Test
    public void p4_attachPhoto() throws Exception {
        annaAndBoris();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // The PNG goes into the public pictures folder for the image picker to list.
        Files.write(new File(pictures, "cat.png").toPath(), PNG);
        PMDialogActivity d = dialogFromProfile(boris);

        type(d, R.id.emojicon_edit_text, "Смотри");
        attach(d, R.id.ll_photo);
        Intent[] photoIntent = new Intent[1];
        // The chooser chain runs by hand: the dialog starts ChoosePhotoActivity, which starts the
        // image picker. Each result is then delivered to the activity that started it, innermost
        // first.
        ChoosePhotoActivity photo = started(d, ChoosePhotoActivity.class, photoIntent);
        Intent[] pickerIntent = new Intent[1];
        ImagePickerActivity picker = started(photo, ImagePickerActivity.class, pickerIntent);
        // Same picker layout as in NewTopicTest, but here the first item is checked with
        // setItemChecked instead of an item click.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) root.getChildAt(0)).setItemChecked(0, true);
        root.getChildAt(1).performClick();
        deliver(photo, pickerIntent[0], picker);
        click(photo, R.id.btn_submit);
        deliver(d, photoIntent[0], photo);

        RecyclerView rv = messages(d, 1);
        assertEquals("Смотри", text(row(rv, 0), R.id.message_text));
        assertTrue(shown(row(rv, 0), R.id.image_cont));
        Pm.Msg m = site.pm.dialog(boris.uid, anna.uid).get(0);
        assertEquals("Смотри", m.txt);
        String p = m.attaches.get(0);
        // the preview the row loads: a size folder after the 22-character folder
        assertTrue(site.fileExists(p.substring(0, 22) + "-x600/" + p.substring(22)));
    }

    @Test
    public void p4_attachVideoAndAudio() throws Exception {
        annaAndBoris();
        Uri clip = Docs.put("clip.mp4", new byte[2048]);
        Uri song = Docs.put("song.mp3", new byte[4096]);
        PMDialogActivity d = dialogFromProfile(boris);

        attach(d, R.id.ll_video);
        Intent[] videoIntent = new Intent[1];
        ChooseVideoActivity video = started(d, ChooseVideoActivity.class, videoIntent);
        // The video is picked as a file Uri of the cache file, not as the content Uri, and the
        // site records its size of 2048 bytes.
        pick(video, Uri.fromFile(Docs.file(clip)));
        click(video, R.id.btn_submit);
        deliver(d, videoIntent[0], video);
        RecyclerView rv = messages(d, 1);
        assertTrue(shown(row(rv, 0), R.id.video_cont));
        Pm.Msg m = site.pm.dialog(boris.uid, anna.uid).get(0);
        assertEquals(2048, m.videoSize);
        // the thumbnail the row loads
        assertTrue(site.fileExists(m.video.substring(0, 22) + "-x600/" + m.video.substring(22) + ".jpg"));

        attach(d, R.id.ll_audio);
        Intent[] audioIntent = new Intent[1];
        ChooseAudioActivity audio = started(d, ChooseAudioActivity.class, audioIntent);
        // The duration is registered for the content Uri the chooser will open, before the pick,
        // so playback can be prepared.
        media(DataSource.toDataSource(audio, song), 3000);
        pick(audio, song);
        click(audio, R.id.btn_submit);
        deliver(d, audioIntent[0], audio);
        messages(d, 2);
        // rv is the same dialog list, now two rows long. Row 1 is the audio message, which carries
        // the label for chosen audio.
        assertEquals(d.getString(R.string.btn_audio_text), text(row(rv, 1), R.id.audio_text));
        assertTrue(site.pm.dialog(boris.uid, anna.uid).get(1).record.endsWith(".mp3"));
    }

    @Test
    public void p4_secondAudioPickStopsTheFirst() throws Exception {
        annaAndBoris();
        PMDialogActivity d = dialogFromProfile(boris);
        attach(d, R.id.ll_audio);
        ChooseAudioActivity audio = started(d, ChooseAudioActivity.class, new Intent[1]);
        // Reads the private mPlayer field by reflection so each player's state can be checked
        // after it is replaced.
        java.lang.reflect.Field player = ChooseAudioActivity.class.getDeclaredField("mPlayer");
        player.setAccessible(true);

        Uri one = Docs.put("one.mp3", new byte[4096]);
        media(DataSource.toDataSource(audio, one), 3000);
        pick(audio, one);
        MediaPlayer first = (MediaPlayer) player.get(audio);
        assertTrue(first.isPlaying());
        Uri two = Docs.put("two.mp3", new byte[4096]);
        media(DataSource.toDataSource(audio, two), 3000);
        // btn_change starts the system picker again. The new pick must start a new player and take
        // the first one out of STARTED.
        click(audio, R.id.btn_change);
        pick(audio, two);
        assertTrue(((MediaPlayer) player.get(audio)).isPlaying());
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
    }

    @Test
    public void p5_voiceMessage() throws Exception {
        annaAndBoris();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PMDialogActivity d = dialogFromProfile(boris);
        // Both recordings use this path in the files dir, and the test writes their bytes itself.
        File record = new File(d.getFilesDir(), "audiorecord");

        // a recording cancelled is thrown away
        click(d, R.id.record_btn);
        Files.write(record.toPath(), new byte[512]); // what the recorder writes
        click(d, R.id.btn_record_cancel);
        // Cancel hides the record controls and deletes the file.
        assertFalse(d.findViewById(R.id.btn_record_cancel).isShown());
        assertFalse(record.exists());

        click(d, R.id.record_btn);
        assertTrue(d.findViewById(R.id.record_status).isShown());
        Files.write(record.toPath(), new byte[1024]);
        // Submitting while recording sends the 1024-byte file as an .aac record, and exactly one
        // message is stored.
        click(d, R.id.submit_btn);
        RecyclerView rv = messages(d, 1);
        assertEquals(d.getString(R.string.btn_record_text), text(row(rv, 0), R.id.audio_text));
        assertTrue(site.pm.dialog(boris.uid, anna.uid).get(0).record.endsWith(".aac"));
        assertEquals(1, site.pm.msgs.size());
    }

    @Test
    public void p6_sticker() throws Exception {
        annaAndBoris();
        Uri gif = Docs.put("smile.gif", "GIF89a".getBytes());
        PMDialogActivity d = dialogFromProfile(boris);

        // the keyboard commits a GIF
        EditText edit = d.findViewById(R.id.emojicon_edit_text);
        EditorInfo info = new EditorInfo();
        // commitContent passes the GIF Uri through the input connection of the edit field, as a
        // keyboard would. The app sends it at once as a message with empty text and a .gif
        // attachment.
        InputConnectionCompat.commitContent(edit.onCreateInputConnection(info), info,
                new InputContentInfoCompat(gif, new ClipDescription("smile", new String[]{"image/gif"}), null), 0, null);

        RecyclerView rv = messages(d, 1);
        assertNotNull(row(rv, 0).findViewById(R.id.imageViewGif));
        Pm.Msg m = site.pm.dialog(boris.uid, anna.uid).get(0);
        assertEquals("", m.txt);
        assertTrue(m.attaches.get(0).endsWith(".gif"));
    }

    @Test
    public void p7_quoteAndMention() throws Exception {
        annaAndBoris();
        site.pm.send(boris, anna, "Как дела?");
        PMDialogActivity d = dialogFromProfile(boris);
        RecyclerView rv = messages(d, 1);

        // a row swiped to the right is quoted
        float y = row(rv, 0).getTop() + row(rv, 0).getHeight() / 2f;
        float dp = d.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 9; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 10 * dp, y, 0));
            // A draw after each move lets any swipe handling that works during drawing see each
            // offset.
            rv.draw(new Canvas(Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + 90 * dp, y, 0));
        assertTrue(d.findViewById(R.id.form_message_cit_cont).isShown());
        // The quote panel shows the nick of the quoted message's author.
        assertEquals("Борис", text(d.getWindow().getDecorView(), R.id.form_message_cit_text));

        // "@" offers the nick search; the nick chosen there goes in at the caret
        EditText edit = d.findViewById(R.id.emojicon_edit_text);
        edit.getText().append("Отлично, ");
        // Typing @ shows the nick list, and its first row opens a search dialog. The found user's
        // button inserts "@Борис " at the caret, after the text already typed.
        edit.getText().append("@");
        RecyclerView nicks = d.findViewById(R.id.recycler_nick_view);
        assertTrue(nicks.isShown());
        row(nicks, 0).performClick();
        android.app.Dialog search = ShadowDialog.getLatestDialog();
        ((TextView) search.findViewById(R.id.input_name)).setText("Бор");
        RecyclerView found = search.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> found.getAdapter().getItemCount() == 1));
        row(found, 0).findViewById(R.id.btn).performClick();
        assertEquals("Отлично, @Борис ", edit.getText().toString());

        click(d, R.id.submit_btn);
        messages(d, 2);
        // The sent row shows the quote as nick, colon and text. The stored text loses its trailing
        // space, and answerForId points at the quoted message, index 0.
        assertEquals("Борис: Как дела?", text(row(rv, 1), R.id.message_cit_text));
        Pm.Msg m = site.pm.dialog(anna.uid, boris.uid).get(1);
        assertEquals("Отлично, @Борис", m.txt);
        assertEquals(site.pm.msgs.get(0).id, m.answerForId);
    }

    @Test
    public void p8_writingAndRead() throws Exception {
        anna = site.accounts.create("anna@mail.ru", "secret", "Анна");
        boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        // Each side's dialog is built while that side's session is active. Each side sends a token
        // so the site can push to it.
        as(boris);
        sendToken(boris);
        PMDialogActivity borisDialog = dialogFromProfile(anna);
        as(anna);
        sendToken(anna);
        PMDialogActivity annaDialog = dialogFromProfile(boris);

        // Anna types: Boris sees her writing
        type(annaDialog, R.id.emojicon_edit_text, "Привет");
        // The session is switched to the receiver before each push is awaited and delivered, and
        // back to the sender before it acts.
        as(boris);
        push(boris, "pm_write");
        assertTrue(borisDialog.findViewById(R.id.writting_block).isShown());

        // Anna sends; Boris's open dialog shows it and reads it; Anna sees it read
        as(anna);
        click(annaDialog, R.id.submit_btn);
        RecyclerView sent = messages(annaDialog, 1);
        assertTrue(shown(row(sent, 0), R.id.sended));
        as(boris);
        push(boris, "pm_new");
        assertEquals("Привет", text(row(messages(borisDialog, 1), 0), R.id.message_text));
        assertFalse(borisDialog.findViewById(R.id.writting_block).isShown());
        // boris's open dialog marks the message read on the site. That produces a pm_read push to
        // anna, whose row then shows read instead of sent.
        assertTrue(waitFor(() -> site.pm.msgs.get(0).readed));
        as(anna);
        push(anna, "pm_read");
        assertTrue(shown(row(sent, 0), R.id.readed));
        assertFalse(shown(row(sent, 0), R.id.sended));
    }

    @Test
    public void p9_messageActions() throws Exception {
        annaAndBoris();
        // Three rows: row 0 is a read message from boris, row 1 is anna's message, and row 2 is an
        // unread message from boris with a record path.
        site.pm.send(boris, anna, "Раз").readed = true;
        site.pm.send(anna, boris, "Два");
        site.pm.send(boris, anna, "Песня").record = Pm.FILES + "song.mp3";
        PMDialogActivity d = dialogFromProfile(boris);
        RecyclerView rv = messages(d, 3);

        sheet(rv, 0, R.id.ll_copy_text);
        assertTrue(toast(d.getString(R.string.msg_copied_biffer)));
        assertEquals("Раз", clipboard());

        sheet(rv, 0, R.id.ll_spam);
        assertTrue(toast(d.getString(R.string.msg_send_to_moder)));
        // The single-message report is stored as anna's uid, a colon, boris's uid and 1.
        assertTrue(waitFor(() -> site.pm.spam.contains(anna.uid + ": " + boris.uid + " 1")));

        sheet(rv, 2, R.id.ll_download_file);
        DownloadManager dm = d.getSystemService(DownloadManager.class);
        // The download request points at the site's domain followed by the record path.
        assertEquals(Uri.parse(UrlRequest.DOMAIN + Pm.FILES + "song.mp3"), shadowOf(shadowOf(dm).getRequest(0)).getUri());

        // Removing anna's row 1 leaves two rows, and the record message moves up to row 1.
        sheet(rv, 1, R.id.ll_rem);
        assertTrue(toast(d.getString(R.string.remove_complete)));
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Песня", text(row(rv, 1), R.id.message_text));
        // rows bound anew, as a scroll would: the mark stays on its message
        rv.getAdapter().notifyDataSetChanged();
        assertTrue(waitFor(() -> TopicTest.uncheck(() -> shown(row(rv, 1), R.id.new_msg_block))));
        // Removal is one-sided: anna's side keeps 2 messages and boris's side keeps all 3.
        assertEquals(2, site.pm.dialog(anna.uid, boris.uid).size());
        assertEquals(3, site.pm.dialog(boris.uid, anna.uid).size());
    }

    @Test
    public void p9_selectSeveral() throws Exception {
        annaAndBoris();
        site.pm.send(boris, anna, "Раз").readed = true;
        site.pm.send(anna, boris, "Два");
        site.pm.send(boris, anna, "Три").readed = true;
        site.pm.send(boris, anna, "Четыре");
        PMDialogActivity d = dialogFromProfile(boris);
        RecyclerView rv = messages(d, 4);

        // Choosing select from the sheet starts selection mode with row 0 selected and the title
        // set to the cancel text. Row 2 is then added to the selection.
        sheet(rv, 0, R.id.ll_select);
        assertEquals(d.getString(R.string.cancel_btn_text), String.valueOf(d.getTitle()));
        row(rv, 2).findViewById(R.id.select_box).performClick();
        shadowOf(d).clickMenuItem(R.id.action_dialog_copy);
        // Copy writes each selected message on its own line as the nick, a part in parentheses, a
        // colon and the text, in list order; the unselected message is left out.
        assertTrue(clipboard().startsWith("Борис ("));
        assertTrue(clipboard().contains("): Раз\n") && clipboard().endsWith("): Три\n") && !clipboard().contains("Два"));

        shadowOf(d).clickMenuItem(R.id.action_dialog_remove_selected);
        confirm();
        // Deleting the two selected rows leaves Два and Четыре. The unread mark stays on Четыре,
        // and the title goes back to the contact's nick.
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == 2));
        assertEquals("Два", text(row(rv, 0), R.id.message_text));
        assertTrue(shown(row(rv, 1), R.id.new_msg_block));
        assertEquals("Борис", String.valueOf(d.getTitle()));
        assertEquals(2, site.pm.dialog(anna.uid, boris.uid).size());
    }

    @Test
    public void p10_dialogMenu() throws Exception {
        annaAndBoris();
        site.pm.send(boris, anna, "Купи слона");
        PMDialogActivity d = dialogFromProfile(boris);
        messages(d, 1);

        shadowOf(d).clickMenuItem(R.id.action_dialog_spam);
        assertTrue(toast(d.getString(R.string.msg_send_to_moder)));
        // The report from the dialog menu ends with 0, where the single-message report in p9 ended
        // with 1.
        assertTrue(waitFor(() -> site.pm.spam.contains(anna.uid + ": " + boris.uid + " 0")));

        shadowOf(d).clickMenuItem(R.id.action_dialog_remove);
        confirm();
        assertTrue(toast(d.getString(R.string.msg_contact_removed)));
        // Removing the whole dialog finishes the screen and clears only anna's side.
        assertTrue(d.isFinishing());
        assertTrue(site.pm.dialog(anna.uid, boris.uid).isEmpty());
        assertEquals(1, site.pm.dialog(boris.uid, anna.uid).size());
    }

    @Test
    @Config(shadows = ShadowPlayerSpeed.class)
    public void p11_playVoice() throws Exception {
        // ShadowPlayerSpeed is installed for this test so the speed button can read and set
        // playback parameters.
        annaAndBoris();
        site.pm.send(boris, anna, "").record = Pm.FILES + "voice.aac";
        // A duration of 65000 ms is registered for the record's full URL, and the panel shows it
        // as 1:05.
        media(DataSource.toDataSource(UrlRequest.DOMAIN + Pm.FILES + "voice.aac"), 65000);
        PMDialogActivity d = dialogFromProfile(boris);
        RecyclerView rv = messages(d, 1);

        row(rv, 0).findViewById(R.id.audio_cont).performClick();
        View panel = d.findViewById(R.id.audio_panel);
        assertTrue(waitFor(() -> shown(panel, R.id.audio_pause_btn)));
        assertEquals("1:05", text(panel, R.id.audio_label));

        // One press moves the speed from 1x to 1.25x and stores it in Client.
        panel.findViewById(R.id.audio_speed_btn).performClick();
        assertEquals("1.25x", text(panel, R.id.audio_speed_btn));
        assertEquals(1.25f, Client.getInstance(d).getAudioSpeed(), 0);

        panel.findViewById(R.id.audio_pause_btn).performClick();
        assertTrue(shown(panel, R.id.audio_play_btn));
    }

    @Test
    @Config(shadows = ShadowPlayerSpeed.class)
    public void p11_playVoiceAfterRemove() throws Exception {
        annaAndBoris();
        site.pm.send(anna, boris, "Раз");
        site.pm.send(boris, anna, "").record = Pm.FILES + "voice.aac";
        media(DataSource.toDataSource(UrlRequest.DOMAIN + Pm.FILES + "voice.aac"), 65000);
        PMDialogActivity d = dialogFromProfile(boris);
        RecyclerView rv = messages(d, 2);
        // Binds the voice row at position 1 before the removal, so afterwards it moves up without
        // a new bind.
        row(rv, 1);

        // the voice row moves up without a new bind, and plays its own record
        sheet(rv, 0, R.id.ll_rem);
        assertTrue(toast(d.getString(R.string.remove_complete)));
        // Tapping the moved row at its new position 0 must still play its own record.
        row(rv, 0).findViewById(R.id.audio_cont).performClick();
        assertTrue(waitFor(() -> shown(d.findViewById(R.id.audio_panel), R.id.audio_pause_btn)));
    }

    @Test
    public void p12_newMessageByPush() throws Exception {
        boris = loggedIn("boris@mail.ru", "Борис");
        anna = site.accounts.create("anna@mail.ru", "secret", "Анна");
        Account vera = site.accounts.create("vera@mail.ru", "secret", "Вера");
        site.pm.send(vera, boris, "Привет от Веры"); // before the app had a token: no push
        sendToken(boris);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At the start only vera's dialog is listed.
        RecyclerView rv = contacts(main, 1);

        // a new contact comes on top; a known one counts up and moves up
        site.pm.send(anna, boris, "Привет от Анны");
        // The push for a new contact puts anna's row on top with a count of 1. vera's later
        // message then moves her to the top with a count of 2 and her newest text.
        push(boris, "pm_new");
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Анна", text(row(rv, 0), R.id.title));
        assertEquals("1", text(row(rv, 0), R.id.note_new));
        site.pm.send(vera, boris, "Ответь!");
        push(boris, "pm_new");
        assertEquals("Вера", text(row(rv, 0), R.id.title));
        assertEquals("Ответь!", text(row(rv, 0), R.id.text));
        assertEquals("2", text(row(rv, 0), R.id.note_new));

        // on another page: a notification, whose tap opens the dialog
        click(main, R.id.nav_forum);
        site.pm.send(anna, boris, "Ты где?");
        push(boris, "pm_new");
        // With the forum page shown, the PM push raises a notification, read here by its id. A
        // dialog built from its content intent shows both of anna's messages, the newest last.
        Notification n = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(326598);
        assertEquals("Анна", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        PMDialogActivity d = Robolectric.buildActivity(PMDialogActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Ты где?", text(row(messages(d, 2), 1), R.id.message_text));
    }
}
