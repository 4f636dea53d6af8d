package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import site.Account;

public class PmTest extends AppTest {

    /** Statics that live as long as the process: a new app start has them fresh. */
    @Before
    public void freshPmState() throws Exception {
        setStatic(RemoteMsgHandler.class, "mLastUpdatePM", 0);
        setStatic(MyNotification.class, "sInstance", null);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row at i, scrolled into view. */
    static View row(RecyclerView rv, int i) throws InterruptedException {
        if (rv.findViewHolderForAdapterPosition(i) == null) rv.scrollToPosition(i);
        waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** MainActivity's messages page, its list loaded with n contacts. */
    static RecyclerView contacts(MainActivity main, int n) throws InterruptedException {
        click(main, R.id.nav_pm);
        RecyclerView rv = MainActivityTest.pageView(main, MainActivity.PAGE_PM).findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == n));
        return rv;
    }

    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The dialog with a user as their profile's message button opens it. */
    static PMDialogActivity dialogFromProfile(Account contact) throws InterruptedException {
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

    /** A 1x1 PNG. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /** The activity the given one started last, built with the intent it was started by. */
    static <T extends android.app.Activity> T started(android.app.Activity from, Class<T> cls, Intent[] intent) {
        intent[0] = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent[0]).setup().get();
    }

    /** Hands a finished activity's result back to the one that started it. */
    static void deliver(android.app.Activity to, Intent started, android.app.Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The attachment sheet of the dialog: one of its rows. */
    static void attach(PMDialogActivity d, int rowId) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        click(d, R.id.btn_camera);
        ShadowDialog.getLatestDialog().findViewById(rowId).performClick();
    }

    /** A documents provider as the system picker's: files of the cache dir by name, with their size. */
    public static class Docs extends android.content.ContentProvider {
        static final String AUTHORITY = "pm.test.docs";

        static Uri put(String name, byte[] bytes) throws java.io.IOException {
            java.nio.file.Files.write(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(), bytes);
            return Uri.parse("content://" + AUTHORITY + "/" + name);
        }

        static java.io.File file(Uri uri) {
            return new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{
                    android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            c.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
            return c;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** The system picker a chooser screen started answers with the picked file. */
    static void pick(android.app.Activity chooser, Uri picked) {
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void p1_contactList() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        Account vera = site.accounts.create("vera@mail.ru", "secret", "Вера");
        site.pm.send(boris, anna, "Привет");
        site.pm.send(vera, anna, "Как дела?");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView rv = contacts(main, 2);
        assertEquals("Вера", text(row(rv, 0), R.id.title));
        assertEquals("Как дела?", text(row(rv, 0), R.id.text));
        assertEquals("1", text(row(rv, 0), R.id.note_new));
        assertEquals("Борис", text(row(rv, 1), R.id.title));

        // the row's menu: remove the dialog, confirmed
        row(rv, 1).performLongClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        confirm();
        assertTrue(toast(main.getString(R.string.msg_contact_removed)));
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Вера", text(row(rv, 0), R.id.title));
        assertTrue(site.pm.dialog(anna.uid, boris.uid).isEmpty());
        assertEquals(1, site.pm.dialog(boris.uid, anna.uid).size());
    }

    @Test
    public void p2_openDialogLoadOlder() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        for (int i = 1; i <= 22; i++) site.pm.send(anna, boris, "Анна " + i);
        for (int i = 1; i <= 3; i++) site.pm.send(boris, anna, "Борис " + i);

        PMDialogActivity d = dialogFromProfile(boris);
        RecyclerView rv = messages(d, 20);
        // the first unread message is marked, and the shown one is read
        assertEquals("Борис 1", text(row(rv, 17), R.id.message_text));
        assertTrue(row(rv, 17).findViewById(R.id.new_msg_block).isShown());
        assertTrue(waitFor(() -> site.pm.msgs.get(22).readed));
        assertFalse(site.pm.msgs.get(24).readed);

        // scrolled up to the top: the older ones
        rv.scrollToPosition(0);
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == 25));
        assertEquals("Анна 1", text(row(rv, 0), R.id.message_text));
        assertEquals("Борис 1", text(row(rv, 22), R.id.message_text));
        assertTrue(row(rv, 22).findViewById(R.id.new_msg_block).isShown());
    }

    @Test
    public void p3_sendMessage() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        PMDialogActivity d = dialogFromProfile(boris);

        type(d, R.id.emojicon_edit_text, "Привет, Борис");
        click(d, R.id.submit_btn);
        RecyclerView rv = messages(d, 1);
        assertEquals("Привет, Борис", text(row(rv, 0), R.id.message_text));
        assertEquals("Анна", text(row(rv, 0), R.id.user_nick));
        assertTrue(row(rv, 0).findViewById(R.id.sended).isShown());
        assertEquals("", ((TextView) d.findViewById(R.id.emojicon_edit_text)).getText().toString());
        assertEquals("Привет, Борис", site.pm.dialog(boris.uid, anna.uid).get(0).txt);
    }

    @Test
    public void p3_sendEmpty() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        PMDialogActivity d = dialogFromProfile(boris);

        click(d, R.id.submit_btn);
        assertTrue(toast(d.getString(R.string.msg_error_empty)));
        assertTrue(site.pm.msgs.isEmpty());
    }

    @Test
    public void p4_attachPhoto() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        java.io.File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        java.nio.file.Files.write(new java.io.File(pictures, "cat.png").toPath(), PNG);
        PMDialogActivity d = dialogFromProfile(boris);

        type(d, R.id.emojicon_edit_text, "Смотри");
        attach(d, R.id.ll_photo);
        Intent[] photoIntent = new Intent[1];
        ChoosePhotoActivity photo = started(d, ChoosePhotoActivity.class, photoIntent);
        Intent[] pickerIntent = new Intent[1];
        com.esafirm.imagepicker.features.ImagePickerActivity picker = started(photo, com.esafirm.imagepicker.features.ImagePickerActivity.class, pickerIntent);
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((android.widget.ListView) root.getChildAt(0)).setItemChecked(0, true);
        root.getChildAt(1).performClick();
        deliver(photo, pickerIntent[0], picker);
        click(photo, R.id.btn_submit);
        deliver(d, photoIntent[0], photo);

        RecyclerView rv = messages(d, 1);
        assertEquals("Смотри", text(row(rv, 0), R.id.message_text));
        assertTrue(row(rv, 0).findViewById(R.id.image_cont).isShown());
        site.Pm.Msg m = site.pm.dialog(boris.uid, anna.uid).get(0);
        assertEquals("Смотри", m.txt);
        String p = m.attaches.get(0);
        // the preview the row loads: a size folder after the 22-character folder
        assertTrue(site.fileExists(p.substring(0, 22) + "-x600/" + p.substring(22)));
    }

    @Test
    public void p4_attachVideoAndAudio() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        Robolectric.setupContentProvider(Docs.class, Docs.AUTHORITY);
        Uri clip = Docs.put("clip.mp4", new byte[2048]);
        Uri song = Docs.put("song.mp3", new byte[4096]);
        PMDialogActivity d = dialogFromProfile(boris);

        attach(d, R.id.ll_video);
        Intent[] videoIntent = new Intent[1];
        ChooseVideoActivity video = started(d, ChooseVideoActivity.class, videoIntent);
        pick(video, Uri.fromFile(Docs.file(clip)));
        click(video, R.id.btn_submit);
        deliver(d, videoIntent[0], video);
        RecyclerView rv = messages(d, 1);
        assertTrue(row(rv, 0).findViewById(R.id.video_cont).isShown());
        site.Pm.Msg m = site.pm.dialog(boris.uid, anna.uid).get(0);
        assertEquals(2048, m.videoSize);
        // the thumbnail the row loads
        assertTrue(site.fileExists(m.video.substring(0, 22) + "-x600/" + m.video.substring(22) + ".jpg"));

        attach(d, R.id.ll_audio);
        Intent[] audioIntent = new Intent[1];
        ChooseAudioActivity audio = started(d, ChooseAudioActivity.class, audioIntent);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(audio, song),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        pick(audio, song);
        click(audio, R.id.btn_submit);
        deliver(d, audioIntent[0], audio);
        messages(d, 2);
        assertEquals(d.getString(R.string.btn_audio_text), text(row(rv, 1), R.id.audio_text));
        assertTrue(site.pm.dialog(boris.uid, anna.uid).get(1).record.endsWith(".mp3"));
    }

    @Test
    public void p4_secondAudioPickStopsTheFirst() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        Robolectric.setupContentProvider(Docs.class, Docs.AUTHORITY);
        PMDialogActivity d = dialogFromProfile(boris);
        attach(d, R.id.ll_audio);
        ChooseAudioActivity audio = started(d, ChooseAudioActivity.class, new Intent[1]);

        android.media.MediaPlayer first = null;
        for (String name : new String[]{"one.mp3", "two.mp3"}) {
            Uri song = Docs.put(name, new byte[4096]);
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(audio, song),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
            if (first != null) click(audio, R.id.btn_change);
            pick(audio, song);
            java.lang.reflect.Field player = ChooseAudioActivity.class.getDeclaredField("mPlayer");
            player.setAccessible(true);
            if (first == null) first = (android.media.MediaPlayer) player.get(audio);
            assertTrue(((android.media.MediaPlayer) player.get(audio)).isPlaying());
        }
        assertFalse(shadowOf(first).getState() == org.robolectric.shadows.ShadowMediaPlayer.State.STARTED);
    }
}
