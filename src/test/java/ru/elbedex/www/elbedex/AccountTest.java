/*
 * Drives the account screens end to end against the site server: login, the multi-page
 * registration wizard, access recovery, bug reports and the rules page. Each test builds real
 * activities under Robolectric, types into fields and clicks buttons through the AppTest helpers.
 * It then checks the toasts, which activity was started next, and the accounts and mails the site
 * now holds. Some tests reach a screen as a guest would, starting from MainActivity. Others build
 * the screen directly to get to one step quickly.
 */
package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.elbedex.www.elbedex.user.Client;
import site.Account;

/**
 * Every test runs after AppTest.freshProcess, so no account, session or mail carries over from
 * another test.
 */
public class AccountTest extends AppTest {

    /** The login screen as a guest reaches it: the messages page asks to log in. */
    static UserAuthActivity openLogin() throws Exception {
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // can be clicked at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.nav_pm);
        // The messages page is looked up after the tab click, because the guest's login prompt is
        // inside that page.
        View pm = MainActivityTest.pageView(main, MainActivity.PAGE_PM);
        pm.findViewById(R.id.button_go_to_auth).performClick();
        // next() fails unless the last started intent targets UserAuthActivity, and builds that
        // activity from the same intent.
        return next(main, UserAuthActivity.class);
    }

    static boolean shown(android.app.Activity a, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as not shown; an id missing from
        // the layout throws instead.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The wizard's e-mail page, then its code page with the code the site mailed. */
    static void toNickPage(UserRegistrationActivity reg) throws Exception {
        type(reg, R.id.input_email, "olga@mail.ru");
        click(reg, R.id.btn_next);
        assertTrue(waitFor(() -> shown(reg, R.id.step2)));
        // The code is taken as the text after the mail's last space, so this relies on the mail
        // ending with the code.
        String mail = site.lastMail("olga@mail.ru");
        type(reg, R.id.input_email_code, mail.substring(mail.lastIndexOf(' ') + 1));
        click(reg, R.id.btn_next);
        assertTrue(waitFor(() -> shown(reg, R.id.step3)));
    }

    @Test
    public void a1_logIn() throws Exception {
        Account anna = site.accounts.create("anna@mail.ru", "secret", "Анна");
        UserAuthActivity auth = openLogin();
        // The address is typed with a capital letter while the account was created in lower case,
        // so login must match it regardless of case.
        type(auth, R.id.input_email, "Anna@mail.ru");
        type(auth, R.id.input_password, "secret");
        click(auth, R.id.auth_submit);

        assertTrue(toast(auth.getString(R.string.msg_lucky_auth)));
        Intent main = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP means the main screen replaces whatever sits above it instead of
        // stacking on the login screen.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // freshProcess cleared the Client singleton, so the uid and cookie found here can only
        // come from this login.
        assertEquals(anna.uid, Client.getInstance(auth).getUid());
        assertNotNull(Client.getInstance(auth).getAuthCookie());
    }

    @Test
    public void a1_logInWrongPassword() throws Exception {
        site.accounts.create("anna@mail.ru", "secret", "Анна");
        UserAuthActivity auth = openLogin();
        type(auth, R.id.input_email, "anna@mail.ru");
        type(auth, R.id.input_password, "wrong");
        click(auth, R.id.auth_submit);

        assertTrue(toast("Неверный e-mail или пароль"));
        assertFalse(Client.getInstance(auth).isAuthed());
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void a2_register() throws Exception {
        UserAuthActivity auth = openLogin();
        click(auth, R.id.btn_go_to_registration);
        UserRegistrationActivity reg = next(auth, UserRegistrationActivity.class);

        toNickPage(reg);
        type(reg, R.id.input_nick, "Ольга");
        click(reg, R.id.btn_next);
        // Each wizard page is a step view; every waitFor polls until the next step turns visible
        // after the site's answer is handled.
        assertTrue(waitFor(() -> shown(reg, R.id.step4)));
        type(reg, R.id.input_password, "pass1");
        click(reg, R.id.btn_next);
        assertTrue(waitFor(() -> shown(reg, R.id.step5)));
        // The user is already logged in once the password page is done, before the city and final
        // pages.
        assertTrue(Client.getInstance(reg).isAuthed());

        type(reg, R.id.input_city, "Каз");
        RecyclerView cities = reg.findViewById(R.id.recycler_view);
        // City suggestions arrive from the site after typing, so the first row's holder is awaited
        // before its text is read.
        assertTrue(waitFor(() -> cities.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Казань, Татарстан", ((TextView) cities.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.city_text)).getText().toString());
        cities.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(waitFor(() -> shown(reg, R.id.step6)));
        click(reg, R.id.btn_registration_next);

        assertEquals(MainActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        Account olga = site.accounts.byNick("Ольга");
        assertEquals("olga@mail.ru", olga.email);
        assertEquals("pass1", olga.password);
        // The city is saved in the background, so both the site's account and the client's own
        // copy are polled until they hold id 3.
        assertTrue(waitFor(() -> olga.cityId == 3));
        assertTrue(waitFor(() -> Client.getInstance(reg).getCityId() == 3));
        assertEquals(olga.uid, Client.getInstance(reg).getUid());
    }

    @Test
    public void a2_registerShortNick() throws Exception {
        UserRegistrationActivity reg = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        toNickPage(reg);

        // A one-letter nick is refused with the length message, and the wizard stays on the nick
        // page.
        type(reg, R.id.input_nick, "О");
        click(reg, R.id.btn_next);
        assertTrue(toast(reg.getString(R.string.msg_error_nick_length)));
        assertFalse(shown(reg, R.id.step4));
    }

    @Test
    public void a2_registerNextTappedTwice() throws Exception {
        UserRegistrationActivity reg = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        type(reg, R.id.input_email, "olga@mail.ru");
        click(reg, R.id.btn_next);
        // Both taps happen before the looper runs, so the first request is still pending when the
        // second click arrives.
        click(reg, R.id.btn_next);
        assertTrue(waitFor(() -> shown(reg, R.id.step2)));
        // one check went, and the code page stays
        assertFalse(waitFor(() -> shown(reg, R.id.step3), 1000));
        assertEquals(1, site.mails.size());
    }

    @Test
    public void a3_recover() throws Exception {
        site.accounts.create("anna@mail.ru", "secret", "Анна");
        UserAuthActivity auth = openLogin();
        click(auth, R.id.btn_go_to_recovery);
        UserRecoveryActivity rec = next(auth, UserRecoveryActivity.class);
        type(rec, R.id.input_email, "anna@mail.ru");
        click(rec, R.id.btn_registration_next);

        // On success the form is replaced by the completion view.
        assertTrue(waitFor(() -> shown(rec, R.id.recovery_complete)));
        assertFalse(shown(rec, R.id.recovery_form));
        String mail = site.lastMail("anna@mail.ru");
        // The new password is the last word of the recovery mail and must equal what the site
        // stored for the account.
        String password = mail.substring(mail.lastIndexOf(' ') + 1);
        assertEquals(password, site.accounts.byEmail("anna@mail.ru").password);
        click(rec, R.id.btn_close);
        // isFinishing turns true as soon as finish() is called, so no looper run is needed here.
        assertTrue(rec.isFinishing());
    }

    @Test
    public void a3_recoverUnknownEmail() throws Exception {
        UserRecoveryActivity rec = Robolectric.buildActivity(UserRecoveryActivity.class).setup().get();
        type(rec, R.id.input_email, "nobody@mail.ru");
        click(rec, R.id.btn_registration_next);

        assertTrue(toast(rec.getString(R.string.msg_email_not_registered)));
        // An unknown address keeps the form on screen and sends no mail at all.
        assertTrue(shown(rec, R.id.recovery_form));
        assertTrue(site.mails.isEmpty());
    }

    @Test
    public void a8_bugReport() throws Exception {
        BugReportActivity a = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        type(a, R.id.text, "Не открывается тема");
        type(a, R.id.email, "me@mail.ru");
        click(a, R.id.btn_submit);

        assertTrue(toast("Спасибо! Сообщение об ошибке отправлено"));
        assertTrue(a.isFinishing());
        // The site stores a report as the address, a colon and the text, so this one string shows
        // that both fields were sent.
        assertEquals("me@mail.ru: Не открывается тема", site.accounts.bugReports.get(0));
    }

    @Test
    public void a8_bugReportEmptyText() throws Exception {
        BugReportActivity a = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        // Submitting with nothing typed is refused before any request, which leaves the site's
        // report list empty.
        click(a, R.id.btn_submit);

        assertTrue(toast(a.getString(R.string.msg_error_empty)));
        assertTrue(site.accounts.bugReports.isEmpty());
    }

    @Test
    public void a9_rulesFromRegistration() throws Exception {
        UserAuthActivity auth = openLogin();
        click(auth, R.id.btn_go_to_registration);
        UserRegistrationActivity reg = next(auth, UserRegistrationActivity.class);
        // On the registration screen it is tv_appearance that opens the rules page.
        click(reg, R.id.tv_appearance);

        RulesActivity rules = next(reg, RulesActivity.class);
        // Only one word of the rules text is checked, so other wording changes do not break the
        // test.
        assertTrue(((TextView) rules.findViewById(R.id.text)).getText().toString().contains("уважением"));
    }
}
