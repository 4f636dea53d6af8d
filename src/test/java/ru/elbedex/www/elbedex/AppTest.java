package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;
import site.Account;
import site.SiteServer;

/**
 * Base of the app's tests: the site's replacement runs on 127.0.0.1:443 with fresh data, and each
 * test starts with a fresh process state (the singletons the app keeps in static fields), as a new
 * app start would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static SiteServer site;

    @Before
    public void freshProcess() throws Exception {
        if (site == null) site = startSite();
        site.reset();
        setStatic(Client.class, "sInstance", null);
        setStatic(ChangeTheme.class, "sThemeLoaded", false);
        setStatic(ChangeTheme.class, "sTheme", 0);
        setStatic(EventBus.class, "defaultInstance", null);
        // the notification singleton of an earlier test listens on an EventBus that is gone
        setStatic(MyNotification.class, "sInstance", null);
        setStatic(MyFirebaseInstanceIDService.class, "last_update", 0L);
        setStatic(RemoteMsgHandler.class, "mLastUpdatePM", 0);
        mDelivered = 0;
    }

    private static int mDelivered;

    /** A call another user's app makes to the site, with that user's session: the answer. */
    static String post(Account as, String path, String params) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:443" + path).openConnection();
        c.setRequestProperty("Cookie", "u=" + site.accounts.newSession(as));
        c.setDoOutput(true);
        c.getOutputStream().write(params.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The push token the user's app registers while logged in, as FCM hands it over. */
    static void sendToken(Account a) throws InterruptedException {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-" + a.uid);
        assertTrue(waitFor(() -> ("token-" + a.uid).equals(a.pushToken)));
    }

    /** Hands the site's new pushes to the app as FCM would: data messages with "data". */
    static void deliverPushes() {
        MyFirebaseMessagingService fms = Robolectric.setupService(MyFirebaseMessagingService.class);
        while (mDelivered < site.pushes.size()) {
            Bundle b = new Bundle();
            b.putString("data", site.pushes.get(mDelivered++).json);
            fms.onMessageReceived(new RemoteMessage(b));
        }
    }

    /** The site's replacement on 127.0.0.1:443; waits while another test run holds the port. */
    static SiteServer startSite() throws Exception {
        for (int i = 0; ; i++) {
            try {
                SiteServer s = new SiteServer(443);
                s.start();
                return s;
            } catch (java.net.BindException e) {
                if (i > 900) throw e;
                Thread.sleep(1000);
            }
        }
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until done holds or the time is up; background work is real. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        return waitFor(done, 10000);
    }

    static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Waits for a toast with exactly that text. */
    static boolean toast(String text) throws InterruptedException {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A user made on the site, logged in on the app as the login screen would. */
    static Account loggedIn(String email, String nick) {
        Account a = site.accounts.create(email, "secret", nick);
        Client.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .setClientData(site.accounts.newSession(a), a.uid);
        return a;
    }

    /** Starts the activity the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return (T) Robolectric.buildActivity(expected, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
    }
}
