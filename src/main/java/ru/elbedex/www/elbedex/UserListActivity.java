/*
 * Hosts a UserListFragment for one user's friends, the black list or the hidden authors list,
 * chosen by the TYPE extra. onCreate sets the title for that type and adds the fragment with UID
 * and TYPE as arguments. It does this only when the container is empty, so a recreated activity
 * keeps the fragment the FragmentManager restored. The toolbar's up arrow acts as back.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.elbedex.www.elbedex.user.Client;

public class UserListActivity extends AppActivity
{
    public static final String UID = "uid";
    public static final String TYPE = "type";
    public static final String NICK = "nick";

    /**
     * Values for the TYPE extra; any other value, including the default 0, leaves the title
     * unchanged.
     */
    public static final int TYPE_FRIENDS = 1;
    public static final int TYPE_BLACK_LIST = 2;
    public static final int TYPE_HIDDEN_LIST = 3;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_fragment_cont);

        int uid = getIntent().getIntExtra (UID, 0);
        int type = getIntent().getIntExtra (TYPE, 0);
        String user_nick = getIntent().getStringExtra (NICK);

        if (type == TYPE_FRIENDS)
        {
            // Viewing one's own uid gives the "my friends" title; otherwise the nick is appended
            // to a prefix, e.g. the prefix plus "Anna".
            if (Client.getInstance (getApplicationContext()).getUid() == uid)
                setTitle (getString (R.string.title_friends_my));
            else
                setTitle (getString (R.string.title_friends_for) + user_nick);
        }
        else if (type == TYPE_BLACK_LIST)
        {
            setTitle (getString (R.string.title_black_list));
        }
        else if (type == TYPE_HIDDEN_LIST)
        {
            setTitle (getString (R.string.title_hidden_autors_list));
        }
        Log.d ("---123---", ": "+type);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById (R.id.frame_container);

        // Only the first creation adds the fragment; after recreation the restored one is found
        // here, so no second copy is stacked.
        if (fragment == null)
        {
            fragment = new UserListFragment();
            Bundle args = new Bundle();
            // The nick is not passed on; the fragment receives only the uid and list type.
            args.putInt (UID, uid); args.putInt (TYPE, type);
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
        getMenuInflater().inflate (R.menu.menu_empty, menu);
        return true;
    }
    @Override public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId(); // Handle action bar item clicks here
        // The toolbar up arrow is handled as a back press; other items go to the superclass.
        if (id == android.R.id.home) { onBackPressed(); return true; }
        return super.onOptionsItemSelected (item);
    }
}
