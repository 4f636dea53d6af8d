/*
 * Shows the site's rules from a single string resource in the shared text-page layout, under the
 * rules title with the toolbar set up.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.widget.TextView;


/**
 * The site's rules, opened from the registration and the menu.
 */
public class RulesActivity extends AppActivity
{
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_text_page);
        setTitle (getString (R.string.title_rules));
        ((TextView) findViewById (R.id.text)).setText (getString (R.string.rules_text));

        // Runs last, after setContentView, once the layout's views exist.
        setUpToolbar ();
    }
}
