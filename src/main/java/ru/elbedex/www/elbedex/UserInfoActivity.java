package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosts UserInfoFragment for one profile, given by uid or, failing that, by nick. Opened from a
 * notification ("notice" extra) it clears the shown notifications, like the topic and dialog
 * screens do. The fragment reloads the profile in its onStart, so results of the screens it opens
 * need no handling here.
 */
public class UserInfoActivity extends AppActivity
{
    public static final String UID = "uid";
    public static final String NICK = "nick";
    public static final String NOTICE = "notice";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_fragment_cont);

        // 0 when absent; the fragment then looks the user up by nick, or shows the anonymous
        // placeholder when there is no nick either.
        int uid = getIntent().getIntExtra (UID, 0);
        String nick = getIntent().getStringExtra (NICK);
        if (nick == null) nick = "";

        if (getIntent().getBooleanExtra (NOTICE, false))
        {
            EventBus.getDefault().post (new NotificationClearEvent());
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById (R.id.frame_container);

        // After recreation the fragment manager puts the old fragment back into the container;
        // adding only when it is empty avoids a second copy.
        if (fragment == null)
        {
            fragment = new UserInfoFragment();
            Bundle args = new Bundle();
            args.putInt (UserInfoFragment.UID, uid);
            args.putString (UserInfoFragment.NICK, nick);
            fragment.setArguments (args);
            fm.beginTransaction().add (R.id.frame_container, fragment).commit();
        }
        Toolbar toolbar_actionbar = (Toolbar) findViewById (R.id.toolbar_actionbar);
        setSupportActionBar (toolbar_actionbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled (true);
            getSupportActionBar().setDisplayShowHomeEnabled (true);
        }
    }

    @Override public boolean onCreateOptionsMenu (Menu menu)
    {
        // The fragment adds the profile items (follow, link) to this menu itself.
        getMenuInflater().inflate (R.menu.menu_empty, menu);
        return true;
    }
    @Override public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId(); // Handle action bar item clicks here
        if (id == android.R.id.home) { onBackPressed(); return true; }
        return super.onOptionsItemSelected (item);
    }
}
