package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * About the app: its name, version and what it is for.
 */
public class AboutActivity extends AppActivity
{
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_text_page);
        setTitle (getString (R.string.title_about));
        ((TextView) findViewById (R.id.text)).setText (getString (R.string.about_text, BuildConfig.VERSION_NAME));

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
