package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

/**
 * Bug report form: hosts BugReportFragment.
 */
public class BugReportActivity extends AppActivity
{
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_fragment_cont);
        setTitle (getString (R.string.title_bug_report));

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already put the old fragment back.
        if (fm.findFragmentById (R.id.frame_container) == null)
        {
            fm.beginTransaction().add (R.id.frame_container, new BugReportFragment()).commit();
        }
        Toolbar toolbar_actionbar = findViewById (R.id.toolbar_actionbar);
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
        if (item.getItemId() == android.R.id.home) { onBackPressed(); return true; }
        return super.onOptionsItemSelected (item);
    }
}
