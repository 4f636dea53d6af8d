package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTest {

    @Test
    public void a8_bugReport() throws Exception {
        BugReportActivity a = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        type(a, R.id.text, "Не открывается тема");
        type(a, R.id.email, "me@mail.ru");
        click(a, R.id.btn_submit);

        assertTrue(toast("Спасибо! Сообщение об ошибке отправлено"));
        assertTrue(a.isFinishing());
        assertEquals("me@mail.ru: Не открывается тема", site.accounts.bugReports.get(0));
    }

    @Test
    public void a8_bugReportEmptyText() throws Exception {
        BugReportActivity a = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        click(a, R.id.btn_submit);

        assertTrue(toast(a.getString(R.string.msg_error_empty)));
        assertTrue(site.accounts.bugReports.isEmpty());
    }

    @Test
    public void a9_rulesFromRegistration() {
        UserRegistrationActivity reg = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        click(reg, R.id.tv_appearance);

        RulesActivity rules = next(reg, RulesActivity.class);
        assertTrue(((TextView) rules.findViewById(R.id.text)).getText().toString().contains("уважением"));
        assertNull(org.robolectric.Shadows.shadowOf(rules).getNextStartedActivity());
    }
}
