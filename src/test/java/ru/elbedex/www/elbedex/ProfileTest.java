/*
 * Drives the app's profile screens end to end under Robolectric against the site object that
 * AppTest provides. Each test logs a user in, sets fields on Account objects, opens a screen
 * through the same taps or intents the app uses, and then checks both the views and the accounts
 * on the site. Static helpers build screens (myProfileScreen, profile, editor, open) and wait
 * until they have loaded (loaded, row). save and back deliver a finished sub-screen's result to
 * the screen that started it, which Robolectric needs done by hand. Dialog answers go through yes,
 * and asynchronous site work is awaited through waitFor before anything is asserted.
 */
package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.esafirm.imagepicker.features.ImagePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import ru.elbedex.www.elbedex.net.UrlRequest;

import ru.elbedex.www.elbedex.user.Client;
import site.Account;

public class ProfileTest extends AppTest {

    /** The menu page of a fresh start. */
    static View menu(MainActivity main) throws Exception {
        // Switching MainActivity to its menu page first means pageView returns that page's
        // inflated view, so callers can click its rows directly.
        click(main, R.id.nav_menu);
        return MainActivityTest.pageView(main, MainActivity.PAGE_MENU);
    }

    /** The own profile as the menu's header opens it. */
    static ActivityController<UserInfoActivity> myProfileScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main).findViewById(R.id.profile_btn).performClick();
        return Robolectric.buildActivity(UserInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Callers get the own profile only after loaded has seen it finish loading.
     */
    static UserInfoActivity myProfile() throws Exception {
        return loaded(myProfileScreen().get());
    }

    /** A profile as a list row, a topic's author or a notification opens it: by uid. */
    static UserInfoActivity profile(Account of) throws Exception {
        // Only the uid extra is set; u5 builds the same kind of intent with 9999, a uid that no
        // account in that test has.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("uid", of.uid);
        return loaded(Robolectric.buildActivity(UserInfoActivity.class, i).setup().get());
    }

    static UserInfoActivity loaded(UserInfoActivity a) throws Exception {
        // Loaded means three things at once: the progress bar exists, it is no longer shown, and
        // the avatar container is shown. The null check stops the lambda from throwing while the
        // bar cannot be found yet. assertTrue fails the test if waitFor gives up.
        assertTrue(waitFor(() -> a.findViewById(R.id.progress_bar) != null && !a.findViewById(R.id.progress_bar).isShown()
                && a.findViewById(R.id.ava_cont).isShown()));
        return a;
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the activity has no such view.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The positive button of the dialog shown last. */
    static void yes() {
        // The platform AlertDialog and the AppCompat AlertDialog are unrelated classes that each
        // declare getButton, so the latest dialog is cast to whichever it is; any other Dialog
        // type fails the cast. Idling the main looper afterwards runs whatever the click posted,
        // before the caller asserts.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void u1_viewOwnProfile() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        anna.name = "Анна Петрова";
        anna.caption = "Мама двоих";
        anna.ps = "Всем привет";
        anna.cityId = 3;
        // Setting the birth date to 30 years and 2 days ago makes the age exactly 30 whatever
        // today is. The age text must therefore start with that date in dd.MM.yyyy form followed
        // by " (30 ". These fields are set after login and before the screen opens, so the screen
        // must read them on load.
        anna.dtb = LocalDate.now().minusYears(30).minusDays(2);
        UserInfoActivity p = myProfile();

        assertEquals("Анна", p.getTitle().toString());
        assertEquals("Анна Петрова", text(p, R.id.nick));
        assertEquals("Мама двоих", text(p, R.id.caption));
        assertEquals("Всем привет", text(p, R.id.ps));
        assertEquals("Казань", text(p, R.id.input_geo));
        assertTrue(text(p, R.id.age).startsWith(anna.dtb.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " (30 "));
        // The own profile shows the edit button and hides the container of actions meant for other
        // people's profiles.
        assertTrue(AccountTest.shown(p, R.id.btn_profile_edit));
        assertFalse(AccountTest.shown(p, R.id.btn_action_cont));
    }

    @Test
    public void u2_friendRequestAcceptedFromTheNote() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        UserInfoActivity p = profile(boris);
        // Anna's tap relabels the button with the sent text and adds her uid to Boris's
        // friendRequests. A second screen opened while the request is pending gets a button that
        // cannot be clicked.
        click(p, R.id.btn_profile_friend);
        assertTrue(waitFor(() -> AccountTest.shown(p, R.id.add_friend_result)));
        assertEquals(p.getString(R.string.content_sended_text), text(p, R.id.btn_profile_friend));
        assertTrue(boris.friendRequests.contains(anna.uid));
        // opened again while the request waits, the button stays off
        assertFalse(profile(boris).findViewById(R.id.btn_profile_friend).isClickable());

        // Boris opens the note about it and accepts by asking back
        Client.getInstance(p).setClientData(site.accounts.newSession(boris), boris.uid);
        // After the Client session is switched to Boris, a new MainActivity is built so the notes
        // page loads under his session. Its first note opens Anna's profile, and tapping friend
        // there makes the friendship mutual on both accounts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.nav_notes);
        RecyclerView notes = MainActivityTest.pageView(main, MainActivity.PAGE_NOTES).findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> notes.findViewHolderForAdapterPosition(0) != null));
        notes.findViewHolderForAdapterPosition(0).itemView.performClick();
        UserInfoActivity q = loaded(next(main, UserInfoActivity.class));
        assertEquals("Анна", q.getTitle().toString());
        click(q, R.id.btn_profile_friend);
        assertTrue(toast(q.getString(R.string.msg_added_to_friends)));
        assertTrue(anna.friends.contains(boris.uid) && boris.friends.contains(anna.uid));

        // removal asks first
        click(q, R.id.btn_profile_friend);
        // The friend button now removes the friendship and asks first, so yes confirms it. Both
        // friend sets end empty and the button goes back to the add text.
        yes();
        assertTrue(toast(q.getString(R.string.msg_remover_from_friends)));
        assertEquals(q.getString(R.string.btn_add_friend_text), text(q, R.id.btn_profile_friend));
        assertTrue(anna.friends.isEmpty() && boris.friends.isEmpty());
    }

    @Test
    public void u3_ignoreAndUnignore() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        UserInfoActivity p = profile(boris);
        click(p, R.id.btn_profile_ignore);
        // Ignoring asks for confirmation. Once it is saved, the friend button is hidden and the
        // ignore button reads as un-ignore.
        yes();
        assertTrue(toast(p.getString(R.string.msg_saved)));
        assertTrue(anna.ignored.contains(boris.uid));
        assertEquals(p.getString(R.string.btn_add_unignor_text), text(p, R.id.btn_profile_ignore));
        assertFalse(AccountTest.shown(p, R.id.btn_profile_friend));

        // taking it back asks nothing
        ShadowDialog.reset();
        // ShadowDialog.reset clears the last dialog, so the null at the end proves the un-ignore
        // click showed none. waitFor is needed because the change on the site lands
        // asynchronously, and the friend button comes back.
        click(p, R.id.btn_profile_ignore);
        assertTrue(waitFor(() -> !anna.ignored.contains(boris.uid)));
        assertTrue(waitFor(() -> AccountTest.shown(p, R.id.btn_profile_friend)));
        assertEquals(p.getString(R.string.btn_add_ignor_text), text(p, R.id.btn_profile_ignore));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    static boolean menuShows(Activity a, int id) {
        // findItem returns null for an id the toolbar menu lacks, which would throw here instead
        // of returning false.
        return ((Toolbar) a.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(id).isVisible();
    }

    @Test
    public void u4_followAndUnfollow() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        UserInfoActivity p = profile(boris);
        // The follow item is awaited because it becomes visible only after the profile loads. Each
        // toggle swaps which of the two items, enable or disable, is visible, and updates Anna's
        // follows.
        assertTrue(waitFor(() -> menuShows(p, R.id.action_profile_follow_enb)));
        shadowOf(p).clickMenuItem(R.id.action_profile_follow_enb);
        assertTrue(toast(p.getString(R.string.msg_follow_enable_saved)));
        assertTrue(anna.follows.contains(boris.uid));
        assertTrue(menuShows(p, R.id.action_profile_follow_dsb) && !menuShows(p, R.id.action_profile_follow_enb));

        shadowOf(p).clickMenuItem(R.id.action_profile_follow_dsb);
        assertTrue(toast(p.getString(R.string.msg_follow_disable_saved)));
        assertTrue(anna.follows.isEmpty());
        assertTrue(menuShows(p, R.id.action_profile_follow_enb));
    }

    @Test
    public void u5_copyNickLink() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        UserInfoActivity p = profile(site.accounts.create("boris@mail.ru", "secret", "Борис"));
        assertTrue(waitFor(() -> menuShows(p, R.id.action_profile_link)));
        // Copying puts "@" plus the nick on the system clipboard and toasts.
        shadowOf(p).clickMenuItem(R.id.action_profile_link);
        assertTrue(toast(p.getString(R.string.msg_nick_copied_biffer)));
        ClipboardManager cb = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("@Борис", cb.getPrimaryClip().getItemAt(0).getText().toString());

        // a profile the site no longer has copies nothing
        Intent i = new Intent(p, UserInfoActivity.class).putExtra("uid", 9999);
        UserInfoActivity gone = Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
        // uid 9999 has no account, so the test waits only for the progress bar to hide; loaded
        // would wait forever for the avatar. The clipboard still holding the earlier "@Борис"
        // afterwards is how "copied nothing" is observed.
        assertTrue(waitFor(() -> !gone.findViewById(R.id.progress_bar).isShown()));
        shadowOf(gone).clickMenuItem(R.id.action_profile_link);
        assertEquals("@Борис", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void u6_reportUser() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        UserInfoActivity p = profile(boris);
        click(p, R.id.btn_to_moder);
        // Reporting is confirmed through yes, toasts a fixed text, finishes the profile and
        // records one entry of the form reporter uid, colon, reported uid. For example, uids 1 and
        // 2 give "1: 2".
        yes();
        assertTrue(toast("Жалоба отправлена модератору"));
        assertTrue(p.isFinishing());
        assertEquals(List.of(anna.uid + ": " + boris.uid), site.profiles.reports);
    }

    @Test
    public void u7_fromProfileToPmFriendsTopicsSubscriptions() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        // The friendship is set in both directions directly on the accounts, and one topic is
        // created for Boris, so each counter block on his profile has something to open.
        boris.friends.add(anna.uid);
        anna.friends.add(boris.uid);
        site.forum.create(boris, 2, "Первый зуб", "Когда?");
        UserInfoActivity p = profile(boris);

        click(p, R.id.btn_send_pm);
        // The PM button starts a screen whose contact_uid is Boris's uid; the default 0 would fail
        // the comparison.
        assertEquals(boris.uid, shadowOf(p).getNextStartedActivity().getIntExtra("contact_uid", 0));
        click(p, R.id.friends_cont);
        // The friends list title is "Друзья " plus the nick, and its first row is Anna, the only
        // friend.
        UserListActivity friends = next(p, UserListActivity.class);
        assertEquals("Друзья Борис", friends.getTitle().toString());
        RecyclerView rv = friends.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Анна", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nick)).getText().toString());
        click(p, R.id.topics_cont);
        assertEquals("Темы - Борис", next(p, ForumTopicListActivity.class).getTitle().toString());
        click(p, R.id.subscribes_cont);
        // Only the extras of the subscriptions intent are checked: type 2 and Boris's uid.
        Intent subs = shadowOf(p).getNextStartedActivity();
        assertEquals(2, subs.getIntExtra("type", 0));
        assertEquals(boris.uid, subs.getIntExtra("uid", 0));
        click(p, R.id.ava);
        assertTrue(shadowOf(p).getNextStartedActivity().getStringArrayExtra("fp")[0].endsWith("/static/ava/800x800/" + boris.uid + ".jpg?t=0"));

        // kept to Boris alone, or to his friends (Anna is one)
        boris.showFriends = 2;
        boris.showTopics = 1;
        // A fresh screen is built because the visibility settings are read when it loads. With
        // Anna a friend, showFriends 2 must hide the friends block while showTopics 1 keeps the
        // topics block shown.
        UserInfoActivity again = profile(boris);
        assertFalse(again.findViewById(R.id.friends_cont).isShown());
        assertTrue(again.findViewById(R.id.topics_cont).isShown());
    }

    /** The own profile's editor as the profile's edit button opens it, loaded. */
    static UserInfoEditorActivity editor() throws Exception {
        UserInfoActivity p = myProfile();
        // The editor is reached the way a user reaches it, from a loaded own profile. Its
        // readiness is judged by its progress bar alone.
        click(p, R.id.btn_profile_edit);
        UserInfoEditorActivity e = next(p, UserInfoEditorActivity.class);
        assertTrue(waitFor(() -> e.findViewById(R.id.progress_bar) != null && !e.findViewById(R.id.progress_bar).isShown()));
        return e;
    }

    /** The screen a row of the editor opens. */
    static <T extends Activity> T open(Activity from, int row, Class<T> screen) {
        // The row click starts the sub-screen, and next builds the started activity of the
        // expected class. Filling it in and saving is left to the caller.
        click(from, row);
        return next(from, screen);
    }

    /** Hands a finished screen's result back to the one that started it. */
    static void back(Activity to, Activity done) throws Exception {
        // Waiting until done is finishing ensures its setResult has already run. receiveResult
        // needs the intent that `to` started, and done.getIntent() is exactly that intent, so
        // Robolectric can match the request code and call onActivityResult on `to`.
        assertTrue(waitFor(done::isFinishing));
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static void save(Activity to, Activity screen) throws Exception {
        // Toasts raised on submit are checked by callers on the sub-screen after this returns.
        click(screen, R.id.btn_submit);
        back(to, screen);
    }

    @Test
    public void u8_nickColour() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        anna.nickColor = 0x0288D1;
        UserInfoEditorActivity e = editor();
        UserInfoEditorNickActivity n = open(e, R.id.nick_cont, UserInfoEditorNickActivity.class);
        // the picker kept as it opened keeps the colour
        click(n, R.id.nick_color_cont);
        yes();
        click(n, R.id.nick_color_cont);
        ArrayList<View> swatch = new ArrayList<>();
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches swatches by their content description rather
        // than visible text. get(0) throws if the dialog has no swatch with that label.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(swatch, "#d32f2f", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatch.get(0).performClick();
        yes();
        save(e, n);
        assertTrue(toast(n.getString(R.string.msg_nick_saved)));
        assertEquals(0xd32f2f, anna.nickColor);
    }

    @Test
    public void u8_nameCaptionPsAbout() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        UserInfoEditorActivity e = editor();
        UserInfoEditorNameActivity name = open(e, R.id.name_cont, UserInfoEditorNameActivity.class);
        // Submitting an empty name toasts "Введите имя" and keeps the screen open, so no result
        // goes back; only the save after typing closes it.
        click(name, R.id.btn_submit);
        assertTrue(toast("Введите имя"));
        assertFalse(name.isFinishing());
        type(name, R.id.name, "Анна Петрова");
        save(e, name);
        // Each editor row is checked after its save to show onActivityResult refreshed it. The
        // account fields are compared once at the end, in the order name, caption, ps, about.
        assertTrue(waitFor(() -> text(e, R.id.name).equals("Анна Петрова")));

        UserInfoEditorCaptionActivity caption = open(e, R.id.caption_cont, UserInfoEditorCaptionActivity.class);
        type(caption, R.id.caption, "Мама двоих");
        save(e, caption);
        UserInfoEditorPsActivity ps = open(e, R.id.ps_cont, UserInfoEditorPsActivity.class);
        type(ps, R.id.ps, "Всем привет");
        save(e, ps);
        assertTrue(toast(ps.getString(R.string.msg_ps_saved)));
        UserInfoEditorAboutActivity about = open(e, R.id.about_cont, UserInfoEditorAboutActivity.class);
        type(about, R.id.about, "Люблю вязать");
        save(e, about);
        assertTrue(waitFor(() -> text(e, R.id.about).equals("Люблю вязать")));
        assertEquals("Мама двоих", text(e, R.id.caption));
        assertEquals("Всем привет", text(e, R.id.ps));
        assertEquals(List.of("Анна Петрова", "Мама двоих", "Всем привет", "Люблю вязать"), List.of(anna.name, anna.caption, anna.ps, anna.about));
    }

    @Test
    public void u8_birthDateAndPregnancy() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        UserInfoEditorActivity e = editor();
        UserInfoEditorDtbActivity dtb = open(e, R.id.dtb_cont, UserInfoEditorDtbActivity.class);
        ((DatePicker) dtb.findViewById(R.id.datePicker)).updateDate(1990, 4, 3);
        save(e, dtb);
        assertTrue(waitFor(() -> text(e, R.id.dtb).startsWith("03.05.1990 (36 ")));
        assertEquals(LocalDate.of(1990, 5, 3), anna.dtb);

        LocalDate began = LocalDate.now().minusDays(20);
        UserInfoEditorPregnancyActivity preg = open(e, R.id.pregnancy_cont, UserInfoEditorPregnancyActivity.class);
        click(preg, R.id.checkbox_pregnancy);
        ((DatePicker) preg.findViewById(R.id.datePicker)).updateDate(began.getYear(), began.getMonthValue() - 1, began.getDayOfMonth());
        save(e, preg);
        assertTrue(waitFor(() -> text(e, R.id.pregnancy).equals("3 неделя")));
        assertEquals(began, anna.dtPreg);
    }

    @Test
    public void u8_addAndEditChild() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        UserInfoEditorActivity e = editor();
        UserInfoEditorKidsEditActivity kid = open(e, R.id.add_kids, UserInfoEditorKidsEditActivity.class);
        type(kid, R.id.kids_name, "Маша");
        click(kid, R.id.radio_gender_2);
        ((DatePicker) kid.findViewById(R.id.datePicker)).updateDate(2024, 2, 5);
        save(e, kid);
        ViewGroup kids = e.findViewById(R.id.kids_cont);
        assertTrue(waitFor(() -> kids.getChildCount() == 1));
        assertTrue(((TextView) kids.getChildAt(0).findViewById(R.id.title)).getText().toString().startsWith("Маша, 2 "));
        assertTrue(kids.getChildAt(0).findViewById(R.id.image_gender_girl).getVisibility() == View.VISIBLE);

        // Tapping the kid's row reopens the same editor prefilled with the name. Saving the rename
        // replaces the entry rather than adding one, so the account still has exactly one kid.
        kids.getChildAt(0).performClick();
        UserInfoEditorKidsEditActivity edit = next(e, UserInfoEditorKidsEditActivity.class);
        assertEquals("Маша", text(edit, R.id.kids_name));
        type(edit, R.id.kids_name, "Мария");
        save(e, edit);
        assertTrue(waitFor(() -> ((TextView) kids.getChildAt(0).findViewById(R.id.title)).getText().toString().startsWith("Мария, ")));
        assertEquals(1, anna.kids.size());
        assertEquals(LocalDate.of(2024, 3, 5), anna.kids.get(0).dtb);
        assertEquals(2, anna.kids.get(0).gender);
    }

    /** A small picture in the device's Pictures folder, where the picker looks. */
    static File picture(String name, Color colour) throws Exception {
        // mkdirs covers a fresh test file system. Only one pixel gets the given colour, enough for
        // pictures of different colours to differ in bytes, so u9 can tell a.png from b.png by
        // content.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, colour.getRGB());
        File f = new File(dir, name);
        ImageIO.write(img, "png", f);
        return f;
    }

    /** Ticks the first n pictures in the picker the activity opened and hands them back. */
    static void pick(Activity from, int n) throws Exception {
        // The picker's layout is walked by position: the content root's first child holds a
        // ListView at index 0 and the confirm control at index 1. Checking items 0 to n-1 selects
        // the first n pictures, and back delivers the selection to `from`.
        ImagePickerActivity picker = next(from, ImagePickerActivity.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < n; i++) ((ListView) root.getChildAt(0)).setItemChecked(i, true);
        root.getChildAt(1).performClick();
        back(from, picker);
    }

    static byte[] get(String path) throws Exception {
        // The path is appended to the app's own domain constant, so the bytes come from the server
        // the app uploaded to. try-with-resources closes the stream even if the read fails.
        try (InputStream in = new URL(UrlRequest.DOMAIN + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void u8_avatar() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        // The picture is written before the editor opens, so the picker can list it. After saving,
        // avaTime must be above zero and the stored file's bytes must equal the uploaded PNG's
        // bytes.
        File png = picture("me.png", Color.RED);
        UserInfoEditorActivity e = editor();
        UserInfoEditorAvaActivity ava = open(e, R.id.ava_cont, UserInfoEditorAvaActivity.class);
        pick(ava, 1);
        save(e, ava);
        assertTrue(toast(ava.getString(R.string.msg_saved)));
        assertTrue(anna.avaTime > 0);
        assertTrue(Arrays.equals(Files.readAllBytes(png.toPath()), get("/static/ava/800xc800/" + anna.uid + ".jpg")));
    }

    @Test
    public void a4_logOutFromTheEditor() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        UserInfoEditorActivity e = editor();
        // Logging out must start a screen with FLAG_ACTIVITY_CLEAR_TOP and drop the Client
        // session. Building MainActivity from that very intent then shows the not-authorised text
        // in the menu header.
        click(e, R.id.btn_profile_logout);
        Intent start = shadowOf(e).getNextStartedActivity();
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(Client.getInstance(e).isAuthed());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertEquals(main.getString(R.string.msg_you_no_auth), ((TextView) menu(main).findViewById(R.id.nick)).getText().toString());
    }

    @Test
    public void a5_deleteTheAccount() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        UserInfoEditorActivity e = editor();
        // The delete row opens a confirmation screen with its own delete button. After it, the
        // site has no account for the email, the session is gone, and MainActivity is started with
        // CLEAR_TOP.
        UserProfileDeleteActivity d = open(e, R.id.btn_profile_delete, UserProfileDeleteActivity.class);
        click(d, R.id.btn_profile_delete);
        assertTrue(toast(d.getString(R.string.msg_profile_delete_complete)));
        Intent start = shadowOf(d).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(Client.getInstance(d).isAuthed());
        assertEquals(null, site.accounts.byEmail("anna@mail.ru"));
    }

    @Test
    public void u9_addPhotosAndDeleteOne() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        picture("a.png", Color.RED);
        File b = picture("b.png", Color.BLUE);
        // The controller is kept so the profile can be cycled through restart later. Both pictures
        // exist before the picker opens, and pick(add, 2) ticks both.
        ActivityController<UserInfoActivity> screen = myProfileScreen();
        UserInfoActivity p = loaded(screen.get());
        UserProfileAddPhotoActivity add = open(p, R.id.btn_add_photo, UserProfileAddPhotoActivity.class);
        pick(add, 2);
        click(add, R.id.btn_submit);
        assertTrue(toast(add.getString(R.string.loading_complete)));
        assertTrue(add.isFinishing());
        assertEquals(2, anna.photos.size());

        // back on the profile: it reloads with the photos
        screen.pause().stop().restart().resume();
        // The profile is reloaded by the restart cycle, since no result from the add screen is
        // delivered here; the counter must read "Фото: 2".
        assertTrue(waitFor(() -> text(p, R.id.tv_photo_ct).equals("Фото: 2")));
        RecyclerView strip = p.findViewById(R.id.horizontal_recycler_view);
        assertTrue(waitFor(() -> strip.findViewHolderForAdapterPosition(1) != null));
        // Tapping the second thumbnail opens the viewer with n = 1 and the full URL list. The part
        // from "/static/" on is fetched and must match b.png's bytes, so the second photo is the
        // second picture picked.
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img).performClick();
        Intent view = shadowOf(p).getNextStartedActivity();
        assertEquals(1, view.getIntExtra("n", 0));
        String url = view.getStringArrayExtra("fp")[1];
        assertTrue(Arrays.equals(Files.readAllBytes(b.toPath()), get(url.substring(url.indexOf("/static/")))));

        UserProfileEditPhotoActivity edit = open(p, R.id.btn_edit_photo, UserProfileEditPhotoActivity.class);
        ViewGroup photos = edit.findViewById(R.id.attach_cont);
        assertEquals(2, photos.getChildCount());
        // Removing the first photo updates the editor's views and the account together. The photo
        // left is the one whose fname the viewer URL ended with.
        photos.getChildAt(0).findViewById(R.id.btn_rem).performClick();
        assertTrue(toast(edit.getString(R.string.remove_complete)));
        assertEquals(1, photos.getChildCount());
        assertEquals(1, anna.photos.size());
        assertTrue(url.endsWith(anna.photos.get(0).fname));
    }

    static RecyclerView.ViewHolder row(Activity a, int i) throws Exception {
        // findViewHolderForAdapterPosition returns null until position i is bound and laid out,
        // hence the wait; calling this again for the same row is fine.
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null));
        return rv.findViewHolderForAdapterPosition(i);
    }

    static String nick(RecyclerView.ViewHolder row) {
        // Reads the nick shown in a user row, the field the list tests compare.
        return ((TextView) row.itemView.findViewById(R.id.nick)).getText().toString();
    }

    @Test
    public void u10_friendsFromTheMenu() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        for (String nick : new String[]{"Вера", "Борис"}) {
            Account a = site.accounts.create(nick + "@mail.ru", "secret", nick);
            a.friends.add(anna.uid);
            anna.friends.add(a.uid);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main).findViewById(R.id.friends_cont).performClick();
        UserListActivity list = next(main, UserListActivity.class);
        // Вера is created before Борис, yet Борис comes first, so the list does not follow
        // creation order.
        assertEquals("Борис", nick(row(list, 0)));
        assertEquals("Вера", nick(row(list, 1)));
        // On a friends list opened from the menu, the row's button is hidden, and tapping the Вера
        // row opens her profile.
        assertFalse(row(list, 0).itemView.findViewById(R.id.btn).isShown());
        row(list, 1).itemView.performClick();
        assertEquals("Вера", loaded(next(list, UserInfoActivity.class)).getTitle().toString());
    }

    @Test
    public void u10_removeFromBlackAndHiddenLists() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        anna.ignored.add(boris.uid);
        anna.hiddenAuthors.add(boris.uid);
        SettingsForumActivity settings = Robolectric.buildActivity(SettingsForumActivity.class).setup().get();

        UserListActivity black = open(settings, R.id.tv_black_list, UserListActivity.class);
        // The row view is kept before its removal button is pressed. After the adapter empties,
        // clicking that detached view must start nothing, and Anna's ignored set is empty.
        View gone = row(black, 0).itemView;
        gone.findViewById(R.id.btn).performClick();
        assertTrue(waitFor(() -> ((RecyclerView) black.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 0));
        assertTrue(anna.ignored.isEmpty());
        // a tap on the row as it goes opens nothing
        gone.performClick();
        assertEquals(null, shadowOf(black).getNextStartedActivity());

        UserListActivity hidden = open(settings, R.id.tv_hidden_autors, UserListActivity.class);
        // The hidden-authors list works the same way. Here the account and the adapter are each
        // awaited, as both change asynchronously.
        assertEquals("Борис", nick(row(hidden, 0)));
        row(hidden, 0).itemView.findViewById(R.id.btn).performClick();
        assertTrue(waitFor(() -> anna.hiddenAuthors.isEmpty()));
        assertTrue(waitFor(() -> ((RecyclerView) hidden.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 0));

        // an empty list says so
        UserListActivity again = open(settings, R.id.tv_black_list, UserListActivity.class);
        // Reopening the emptied black list shows the no-users container rather than an empty
        // recycler.
        assertTrue(waitFor(() -> AccountTest.shown(again, R.id.no_user_cont)));
    }

    @Test
    public void u10_blackListEmptiedMeanwhile() throws Exception {
        Account anna = loggedIn("anna@mail.ru", "Анна");
        anna.ignored.add(site.accounts.create("boris@mail.ru", "secret", "Борис").uid);
        // The list screen is built straight from an intent with type 2, not through settings, so
        // the controller can be kept for the restart below.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class).putExtra("type", 2);
        ActivityController<UserListActivity> black = Robolectric.buildActivity(UserListActivity.class, i).setup();
        assertEquals("Борис", nick(row(black.get(), 0)));

        // unblocked from his profile meanwhile: back on the list, it is empty
        anna.ignored.clear();
        // The ignored set is cleared outside the UI, so only the reload on restart can notice it.
        // Both the empty-state view and an adapter count of 0 are required.
        black.pause().stop().restart().resume();
        assertTrue(waitFor(() -> AccountTest.shown(black.get(), R.id.no_user_cont)));
        assertEquals(0, ((RecyclerView) black.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** Lets a search typed 1 s before fire. */
    static void debounced() throws InterruptedException {
        // 1100 ms is 100 ms past the one-second wait named in the doc comment. Idling the main
        // looper afterwards runs whatever was posted to it meanwhile, before the caller continues.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void u11_searchUsersByNick() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        Account boris = site.accounts.create("boris@mail.ru", "secret", "Борис");
        site.accounts.create("bella@mail.ru", "secret", "Белла");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main).findViewById(R.id.user_search_cont).performClick();
        UserSearchActivity search = next(main, UserSearchActivity.class);
        // everyone at first, by nick
        assertEquals("Анна", nick(row(search, 0)));
        assertEquals("Борис", nick(row(search, 2)));

        // The first row is kept before typing, and a tap on it while the list refreshes must start
        // nothing.
        View first = row(search, 0).itemView;
        type(search, R.id.input_name, "бор");
        // a tap on a row as the list empties opens nothing
        first.performClick();
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        RecyclerView rv = search.findViewById(R.id.recycler_view);
        // The test waits until the adapter holds exactly the one match and it is laid out. The
        // profile then opened must carry Boris's uid.
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == 1 && rv.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Борис", nick(row(search, 0)));
        row(search, 0).itemView.performClick();
        assertEquals(boris.uid, loaded(next(search, UserInfoActivity.class)).getIntent().getIntExtra("uid", 0));
    }

    @Test
    public void u11_searchRetypedWhileLoading() throws Exception {
        loggedIn("anna@mail.ru", "Анна");
        site.accounts.create("boris@mail.ru", "secret", "Борис");
        site.accounts.create("bella@mail.ru", "secret", "Белла");
        UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
        assertEquals("Анна", nick(row(search, 0)));
        // The block spans both typed queries, so both searches are issued before the site is
        // released. The assertion after it then requires the list to end on the later query's
        // single match, Белла, not Борис.
        synchronized (site) {
            type(search, R.id.input_name, "бор");
            debounced(); // its search waits for the site
            type(search, R.id.input_name, "бел");
            debounced();
        }
        RecyclerView rv = search.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == 1 && rv.findViewHolderForAdapterPosition(0) != null
                && nick(rv.findViewHolderForAdapterPosition(0)).equals("Белла")));
    }
}
