package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Hosts UserInfoEditorFragment, the editor of the signed-in user's own profile. The fragment
 * starts each field editor with its own startActivityForResult and reloads on RESULT_OK; the
 * activity's inherited onActivityResult hands those results to it, so it is not overridden here.
 */
public class UserInfoEditorActivity extends AppActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_fragment_cont);
        setTitle (getString (R.string.title_editing));

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById (R.id.frame_container);

        // After recreation the fragment manager puts the old fragment back into the container;
        // adding only when it is empty avoids a second copy.
        if (fragment == null)
        {
            fragment = new UserInfoEditorFragment();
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
        if (id == android.R.id.home) { onBackPressed(); return true; }
        return super.onOptionsItemSelected (item);
    }
}
