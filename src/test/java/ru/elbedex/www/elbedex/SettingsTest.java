/*
 * Tests the settings list, its sub-screens and the main menu under Robolectric, driving views
 * through the AppTest helpers and checking the results in three places: the Client preferences,
 * the fields of the test site's accounts, and the notifications or intents the app posts. The
 * Client singleton is the shared state between the app and the assertions. Several tests clear its
 * static instance so the next client() call builds a new one and reads only what was persisted.
 * Notification tests follow one order: sendToken, then site.notes.add, then deliverPushes. Child
 * screens don't return results on their own, so the tests forward finished activities' results
 * with receiveResult.
 */
package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.esafirm.imagepicker.features.ImagePickerActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;
import site.Account;
import site.Notes;

public class SettingsTest extends AppTest {
    /**
     * Runs before each test because ShadowMediaPlayer needs media info for every source it
     * prepares. The second MediaInfo argument of 0 makes preparation complete with no delay, so
     * sound previews start playing at once.
     */
    @Before
    public void freshNotifications() throws Exception {
        // the device's decoder: every sound plays half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * Bound to the application context. After setStatic clears sInstance, this builds a fresh
     * Client, which is how tests tell saved preferences from in-memory ones.
     */
    static Client client() {
        return Client.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Taps the bottom menu tab and returns the menu page's view; the tests look up menu rows
     * inside this view, not in the activity.
     */
    static View openMenu(MainActivity main) throws InterruptedException {
        click(main, R.id.nav_menu);
        return MainActivityTest.pageView(main, MainActivity.PAGE_MENU);
    }

    /** The settings list as the menu opens it. */
    static SettingsActivity openSettings() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenu(main).findViewById(R.id.settings_cont).performClick();
        return next(main, SettingsActivity.class);
    }

    /**
     * Uses the position as both the row position and the id. getChildAt(position) returns a view
     * only for rows currently laid out, so this works while the first row is at the top and the
     * target row is on screen.
     */
    static void clickRow(SettingsActivity settings, int position) {
        ListView lv = settings.findViewById(R.id.lv_settings);
        lv.performItemClick(lv.getChildAt(position), position, position);
    }

    /**
     * Clicks a settings row and returns the activity of the given class that the click started.
     */
    static <T extends Activity> T row(SettingsActivity settings, int position, Class<T> expected) {
        clickRow(settings, position);
        return next(settings, expected);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * resolveRefs is true, so tv.data holds the final colour int, not a reference to a colour
     * resource; this lets it be compared directly with ContextCompat.getColor.
     */
    static int colorPrimary(Activity a) {
        TypedValue tv = new TypedValue();
        a.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, tv, true);
        return tv.data;
    }

    /** The site's answer to a call with that session cookie. */
    static JSONObject call(String path, String cookie) throws Exception {
        // Plain HTTP to the local site on port 443, with the session passed as cookie u.
        // getInputStream throws on an HTTP error status, so the tests rely on the site reporting a
        // failed call inside a JSON body with result set to error.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:443" + path).openConnection();
        c.setRequestProperty("Cookie", "u=" + cookie);
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void e1_settingsList() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        SettingsActivity settings = openSettings();
        // The array order must match the row order of the list; the count check below fails if a
        // row is added or removed.
        Class<?>[] screens = {UserInfoEditorActivity.class, SettingsNotificationActivity.class, SettingsForumActivity.class,
                SettingsViewActivity.class, SettingsPrivateActivity.class, SettingsChangePasswordActivity.class, SettingsChangeEmailActivity.class};
        ListView lv = settings.findViewById(R.id.lv_settings);
        assertEquals(screens.length, lv.getCount());
        for (int i = 0; i < screens.length; i++) {
            clickRow(settings, i);
            // getNextStartedActivity removes the intent it returns, so each loop step sees only
            // the intent started by its own click.
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void e2_notificationSettings() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account olga = site.accounts.create("olga@mail.ru", "secret", "Ольга");
        // Row 1 is the notification screen, following the order checked in e1_settingsList.
        SettingsNotificationActivity screen = row(openSettings(), 1, SettingsNotificationActivity.class);
        // Waits for the reply switch to exist, because the screen's content isn't present right
        // after start.
        assertTrue(waitFor(() -> screen.findViewById(R.id.notice_response_enabled) != null));

        click(screen, R.id.notice_response_enabled);
        assertTrue(toast(screen.getString(R.string.msg_saved)));
        // One click is expected to give false, so the test relies on reply notices starting
        // enabled.
        assertFalse(client().getNoticeResponseEnabled());

        click(screen, R.id.notice_sound_num_cont);
        SettingsSoundActivity sound = next(screen, SettingsSoundActivity.class);
        // Sound rows use their sound number as view id; id 3 selects sound 3.
        sound.findViewById(3).performClick();
        assertEquals(3, client().getNoticeSoundNum());
        click(sound, R.id.btn_back);
        assertTrue(sound.isFinishing());
        // Robolectric doesn't pass the finished sound screen back on its own, so RESULT_CANCELED
        // is delivered by hand. The label must still update to Звук 3, which means the screen
        // rereads the number and doesn't depend on the result code.
        shadowOf(screen).receiveResult(sound.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(waitFor(() -> "Звук 3".equals(((TextView) screen.findViewById(R.id.notice_sound_num_text)).getText().toString())));

        // the site pushes an answer and then a mention: only the mention is shown, with sound 3
        sendToken(anna);
        // Replies were switched off above, so this push must produce no notification.
        site.notes.add(anna.uid, Notes.FORUM_RESPONSE, "Первая тема", "Ответ Ольги", olga, 1, 2);
        deliverPushes();
        assertEquals(0, shadowOf(notifications()).size());
        site.notes.add(anna.uid, Notes.FORUM_MENTION, "Первая тема", "Ольга упомянула вас", olga, 1, 3);
        deliverPushes();
        assertEquals(1, shadowOf(notifications()).size());
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Первая тема", n.extras.getString(Notification.EXTRA_TITLE));
        // The channel sound is a resource URI that ends in the raw resource id of notify_3, so
        // matching the id suffix is enough.
        assertTrue(notifications().getNotificationChannel(n.getChannelId()).getSound().toString().endsWith("/" + R.raw.notify_3));
    }

    @Test
    public void e2_systemSound() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account olga = site.accounts.create("olga@mail.ru", "secret", "Ольга");
        // Opened directly, not through the menu, since only the sound choice matters here.
        SettingsSoundActivity sound = Robolectric.buildActivity(SettingsSoundActivity.class).setup().get();
        // Row id 0 picks the system sound; the channel must then use
        // Settings.System.DEFAULT_NOTIFICATION_URI, not a raw resource.
        sound.findViewById(0).performClick();
        assertEquals(0, client().getNoticeSoundNum());

        sendToken(anna);
        site.notes.add(anna.uid, Notes.FORUM_MENTION, "Первая тема", "Ольга упомянула вас", olga, 1, 3);
        deliverPushes();
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications().getNotificationChannel(n.getChannelId()).getSound());
    }

    @Test
    public void e2_soundPreviewsReleased() throws Exception {
        ActivityController<SettingsSoundActivity> c = Robolectric.buildActivity(SettingsSoundActivity.class).setup();
        // Reads the private mMp field that holds the current preview player; renaming that field
        // breaks this test.
        java.lang.reflect.Field player = SettingsSoundActivity.class.getDeclaredField("mMp");
        player.setAccessible(true);
        c.get().findViewById(3).performClick();
        MediaPlayer first = (MediaPlayer) player.get(c.get());
        c.get().findViewById(4).performClick();
        MediaPlayer second = (MediaPlayer) player.get(c.get());
        // Picking a second sound must release the first player (END state) while the new one
        // plays, so at most one preview is alive.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(second.isPlaying());
        // leaving the screen frees the last preview
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void e3_forumSettings() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        // Ольга is put on Anna's ignore list on the site before the screen opens; the black list
        // must later show her as its first row.
        anna.ignored.add(site.accounts.create("olga@mail.ru", "secret", "Ольга").uid);
        SettingsForumActivity forum = row(openSettings(), 2, SettingsForumActivity.class);
        // The current values are saved, not assumed, and each switch is clicked once, so every
        // flag is expected to be inverted.
        boolean subscribe = client().getAutoSubscribe();
        boolean anonym = client().getAnonymDisable();
        boolean voice = client().getAutoShowVoiceMessageText();
        click(forum, R.id.auto_subscribe);
        click(forum, R.id.always_anonym_disable);
        click(forum, R.id.auto_show_voice_message_text);
        assertTrue(toast(forum.getString(R.string.msg_saved)));

        // the preferences a new start reads
        setStatic(Client.class, "sInstance", null);
        assertEquals(!subscribe, client().getAutoSubscribe());
        assertEquals(!anonym, client().getAnonymDisable());
        assertEquals(!voice, client().getAutoShowVoiceMessageText());

        click(forum, R.id.tv_hidden_autors);
        // Hidden authors are opened with type 3. getIntExtra defaults to 0, so a missing extra
        // fails the check, and the same holds for types 4 and 2 below.
        assertEquals(3, shadowOf(forum).getNextStartedActivity().getIntExtra("type", 0));
        click(forum, R.id.tv_hidden_topics);
        Intent hidden = shadowOf(forum).getNextStartedActivity();
        assertEquals(ForumTopicListActivity.class.getName(), hidden.getComponent().getClassName());
        assertEquals(4, hidden.getIntExtra("type", 0));
        click(forum, R.id.tv_black_list);
        UserListActivity black = next(forum, UserListActivity.class);
        assertEquals(2, black.getIntent().getIntExtra("type", 0));
        RecyclerView rv = black.findViewById(R.id.recycler_view);
        // The black list loads asynchronously, so the test waits for row 0's view holder before
        // reading its nick.
        assertTrue(waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Ольга", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nick)).getText().toString());
    }

    @Test
    public void e4_myBackground() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        // The permission lets the image picker list the picture written below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Writes a blank 40 by 30 PNG into the public Pictures folder for the picker to offer as
        // its first row.
        try (FileOutputStream os = new FileOutputStream(new File(pictures, "sea.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        SettingsViewActivity view = row(openSettings(), 3, SettingsViewActivity.class);
        click(view, R.id.disable_user_background);
        assertTrue(client().getDisableUserBackground());

        click(view, R.id.my_background);
        ForumBackgroundEditorActivity editor = next(view, ForumBackgroundEditorActivity.class);
        // The editor is told to write the chosen image to ChangeTheme.BACKGROUND_PATH.
        assertEquals(ChangeTheme.BACKGROUND_PATH, editor.getIntent().getStringExtra(ForumBackgroundEditorActivity.FNAME));
        // The editor starts the picker by itself when it opens.
        ImagePickerActivity picker = next(editor, ImagePickerActivity.class);
        // Reaches the picker's views by position: the first child of the content root holds the
        // file list at index 0 and the confirm button at index 1, so a change to the picker layout
        // breaks these lines.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView files = (ListView) root.getChildAt(0);
        files.performItemClick(files.getChildAt(0), 0, 0);
        root.getChildAt(1).performClick();
        // Both results are forwarded by hand, first from picker to editor and then from editor to
        // the view settings screen.
        shadowOf(editor).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        click(editor, R.id.btn_submit);
        assertTrue(editor.isFinishing());
        shadowOf(view).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        assertTrue(client().getEnabledMyBackground());
        assertTrue(((SwitchCompat) view.findViewById(R.id.my_background)).isChecked());
        // the file the topic screen shows
        byte[] jpeg = Files.readAllBytes(ChangeTheme.getBackgroundFile(view).toPath());
        // The length check guards the two reads. The first two bytes must equal the fixed header,
        // which differs from the PNG's, so the editor writes a re-encoded image, not a copy of the
        // picked file.
        assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
    }

    @Test
    public void e4_theme() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        SettingsViewActivity view = row(openSettings(), 3, SettingsViewActivity.class);
        click(view, R.id.tv_theme);
        SettingsThemeActivity theme = next(view, SettingsThemeActivity.class);
        // Choosing a theme finishes this screen and starts a new one in the picked theme as a
        // preview; the stored theme stays 0 until submit.
        click(theme, R.id.theme_teal);

        // the pick restarts the screen in it, saving nothing yet
        assertTrue(theme.isFinishing());
        SettingsThemeActivity preview = next(theme, SettingsThemeActivity.class);
        assertEquals(ContextCompat.getColor(preview, R.color.colorPrimaryTeal), colorPrimary(preview));
        assertEquals(0, client().getTheme());
        // Submit saves the theme and restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so the
        // settings screens above it are removed.
        click(preview, R.id.btn_submit);

        assertTrue(toast(preview.getString(R.string.msg_saved)));
        Intent restart = shadowOf(preview).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Builds main from the restart intent to check that the teal theme is applied.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimaryTeal), colorPrimary(main));
        setStatic(Client.class, "sInstance", null);
        assertEquals(ChangeTheme.THEME_TEAL, client().getTheme());
    }

    @Test
    public void e5_privacy() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        // Set on the site before the screen loads; a showPhotos of 1 must appear as Друзья, while
        // the untouched PM setting appears as Все.
        anna.showPhotos = 1;
        SettingsPrivateActivity screen = row(openSettings(), 4, SettingsPrivateActivity.class);
        assertTrue(waitFor(() -> screen.findViewById(R.id.show_photos_text) != null
                && "Друзья".equals(((TextView) screen.findViewById(R.id.show_photos_text)).getText().toString())));
        assertEquals("Все", ((TextView) screen.findViewById(R.id.allow_pm_text)).getText().toString());

        click(screen, R.id.allow_pm_cont);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // The PM sheet hides the Только я choice, so messages can't be limited to the user alone.
        assertEquals(View.GONE, sheet.findViewById(R.id.ll_me).getVisibility());
        sheet.findViewById(R.id.ll_friends).performClick();
        assertTrue(toast(screen.getString(R.string.msg_saved)));
        assertEquals("Друзья", ((TextView) screen.findViewById(R.id.allow_pm_text)).getText().toString());
        // Choosing friends for PMs must set allowPmUnfriend to false on the site account.
        assertFalse(anna.allowPmUnfriend);

        click(screen, R.id.show_friends_cont);
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.ll_me).performClick();
        assertTrue(waitFor(() -> "Только я".equals(((TextView) screen.findViewById(R.id.show_friends_text)).getText().toString())));
        // Choosing Только я for the friends list must store 2 on the site.
        assertEquals(2, anna.showFriends);
    }

    @Test
    public void a6_changePassword() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        // Kept so the test can confirm later that the old session no longer works.
        String oldCookie = client().getAuthCookie();
        SettingsChangePasswordActivity screen = row(openSettings(), 5, SettingsChangePasswordActivity.class);
        type(screen, R.id.input_password, "wrong");
        type(screen, R.id.input_password_new, "newpass");
        click(screen, R.id.btn_submit);
        // On a wrong current password, the site's message is shown and the password is left
        // unchanged.
        assertTrue(toast("Неверный пароль"));
        assertEquals("secret", anna.password);

        type(screen, R.id.input_password, "secret");
        click(screen, R.id.btn_submit);
        assertTrue(toast(screen.getString(R.string.msg_saved)));
        assertTrue(screen.isFinishing());
        assertEquals("newpass", anna.password);
        // After the change the app stays logged in as the same uid with a new cookie. The site
        // accepts that cookie and rejects the old one, so the two must differ.
        assertEquals(anna.uid, client().getUid());
        assertEquals("ok", call("/api/user/settings_private.php", client().getAuthCookie()).getString("result"));
        assertEquals("error", call("/api/user/settings_private.php", oldCookie).getString("result"));
    }

    @Test
    public void a7_changeEmail() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        site.accounts.create("olga@mail.ru", "secret", "Ольга");
        SettingsChangeEmailActivity screen = row(openSettings(), 6, SettingsChangeEmailActivity.class);
        // An address without @ is rejected with msg_incorrect_email.
        type(screen, R.id.input_email, "anna.mail.ru");
        click(screen, R.id.btn_submit);
        assertTrue(toast(screen.getString(R.string.msg_incorrect_email)));
        type(screen, R.id.input_email, "olga@mail.ru");
        click(screen, R.id.btn_submit);
        // An address that belongs to another account is rejected as busy.
        assertTrue(toast(screen.getString(R.string.msg_email_busy)));

        type(screen, R.id.input_email, "anna@yandex.ru");
        click(screen, R.id.btn_submit);
        // A valid new address swaps the email field for the code field.
        assertTrue(waitFor(() -> AccountTest.shown(screen, R.id.input_code)));
        assertFalse(AccountTest.shown(screen, R.id.input_email));
        // The code is the text after the last space in the mail sent to the new address.
        String mail = site.lastMail("anna@yandex.ru");
        // A wrong code shows msg_incorrect_code and leaves the email unchanged.
        type(screen, R.id.input_code, "000000");
        click(screen, R.id.btn_submit);
        assertTrue(toast(screen.getString(R.string.msg_incorrect_code)));
        assertEquals("anna@mail.ru", anna.email);

        type(screen, R.id.input_code, mail.substring(mail.lastIndexOf(' ') + 1));
        click(screen, R.id.btn_submit);
        assertTrue(toast(screen.getString(R.string.msg_saved_email)));
        assertTrue(screen.isFinishing());
        assertEquals("anna@yandex.ru", anna.email);
    }

    @Test
    public void e6_nightMode() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View menu = openMenu(main);
        assertTrue(menu.findViewById(R.id.btn_night).isShown());
        // The night button shows only in day mode; the click must finish main and start it again
        // in the dark theme.
        menu.findViewById(R.id.btn_night).performClick();

        assertTrue(main.isFinishing());
        MainActivity night = next(main, MainActivity.class);
        assertEquals(ContextCompat.getColor(night, R.color.dtcolorPrimary), colorPrimary(night));
        assertEquals(ChangeTheme.THEME_DARK, client().getTheme());
        View nightMenu = openMenu(night);
        assertFalse(nightMenu.findViewById(R.id.btn_night).isShown());
        // In night mode the day button replaces the night one, and the click returns to
        // THEME_DEFAULT.
        nightMenu.findViewById(R.id.btn_day).performClick();

        MainActivity day = next(night, MainActivity.class);
        assertEquals(ContextCompat.getColor(day, R.color.colorPrimary), colorPrimary(day));
        assertEquals(ChangeTheme.THEME_DEFAULT, client().getTheme());
    }

    @Test
    public void e6_soundAndRows() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account olga = site.accounts.create("olga@mail.ru", "secret", "Ольга");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View menu = openMenu(main);
        // btn_sound_on shows that sound is on. Clicking it turns sound off and swaps in
        // btn_sound_off.
        menu.findViewById(R.id.btn_sound_on).performClick();
        assertTrue(toast(main.getString(R.string.msg_sound_off)));
        assertFalse(client().getNoticeSoundEnabled());
        assertTrue(menu.findViewById(R.id.btn_sound_off).isShown());

        // a note now comes without a sound
        sendToken(anna);
        site.notes.add(anna.uid, Notes.FORUM_MENTION, "Первая тема", "Ольга упомянула вас", olga, 1, 3);
        deliverPushes();
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        // With sound off, the notification channel must have no sound at all.
        assertNull(notifications().getNotificationChannel(n.getChannelId()).getSound());

        menu.findViewById(R.id.friends_cont).performClick();
        Intent friends = shadowOf(main).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), friends.getComponent().getClassName());
        // The friends list is opened as type 1 with Anna's uid.
        assertEquals(1, friends.getIntExtra("type", 0));
        assertEquals(anna.uid, friends.getIntExtra("uid", 0));
        menu.findViewById(R.id.my_likes_cont).performClick();
        assertEquals(ForumTopicListMyLikesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.my_bookmarks_cont).performClick();
        assertEquals(ForumTopicListMyBookmarksActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.user_search_cont).performClick();
        assertEquals(UserSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a9_aboutRulesShareFromMenu() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View menu = openMenu(main);
        menu.findViewById(R.id.about_cont).performClick();
        AboutActivity about = next(main, AboutActivity.class);
        // The About text must include BuildConfig.VERSION_NAME.
        assertTrue(((TextView) about.findViewById(R.id.text)).getText().toString().contains(BuildConfig.VERSION_NAME));
        menu.findViewById(R.id.rules_cont).performClick();
        RulesActivity rules = next(main, RulesActivity.class);
        assertTrue(((TextView) rules.findViewById(R.id.text)).getText().toString().contains("уважением"));

        menu.findViewById(R.id.sharre_cont).performClick();
        // Sharing wraps an ACTION_SEND text intent in a chooser titled msg_share; the text holds
        // the app's package id.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.msg_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=ru.elbedex.www.elbedex"));
    }
}
