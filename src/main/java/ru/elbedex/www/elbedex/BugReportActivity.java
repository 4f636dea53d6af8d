/*
 * Shows the bug report screen: the base class sets the theme first, then the fragment is placed
 * under a toolbar with the bug report title.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;

/**
 * Bug report form: hosts BugReportFragment.
 */
public class BugReportActivity extends AppActivity
{
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setTitle (getString (R.string.title_bug_report));
        setContentFragment (new BugReportFragment());
    }
}
