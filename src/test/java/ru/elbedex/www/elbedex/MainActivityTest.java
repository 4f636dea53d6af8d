package ru.elbedex.www.elbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.elbedex.www.elbedex.user.Client;

public class MainActivityTest extends AppTest {

    @Test
    public void startsLoggedOutWithPageNavigation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(Client.getInstance(activity).isAuthed());
        assertEquals("Форум", ((TextView) activity.findViewById(R.id.nav_forum)).getText().toString());
        assertEquals("Сообщения", ((TextView) activity.findViewById(R.id.nav_pm)).getText().toString());
        assertEquals("Уведомления", ((TextView) activity.findViewById(R.id.nav_notes)).getText().toString());
        assertEquals("Меню", ((TextView) activity.findViewById(R.id.nav_menu)).getText().toString());
        assertTrue(activity.findViewById(R.id.nav_forum).isSelected());

        activity.findViewById(R.id.nav_menu).performClick();
        assertTrue(activity.findViewById(R.id.nav_menu).isSelected());
        assertFalse(activity.findViewById(R.id.nav_forum).isSelected());
    }
}
