/*
 * Opens the access-recovery screen: sets its title, then hands the whole content to a new
 * UserRecoveryFragment.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;

/**
 * Access recovery: hosts UserRecoveryFragment.
 */
public class UserRecoveryActivity extends AppActivity
{
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setTitle (getString (R.string.title_recovery));
        setContentFragment (new UserRecoveryFragment());
    }
}
