package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.widget.TextView;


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

        setUpToolbar ();
    }
}
