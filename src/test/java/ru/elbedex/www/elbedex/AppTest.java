package ru.elbedex.www.elbedex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

/**
 * Base of the app's tests: each test starts with a fresh process state (the singletons the app
 * keeps in static fields), as a new app start would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshProcess() throws Exception {
        setStatic(Client.class, "sInstance", null);
        setStatic(ChangeTheme.class, "sThemeLoaded", false);
        setStatic(ChangeTheme.class, "sTheme", 0);
        setStatic(EventBus.class, "defaultInstance", null);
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
}
