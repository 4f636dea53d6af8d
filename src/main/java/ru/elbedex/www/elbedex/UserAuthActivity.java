/*
 * Login screen that sets its title and hands the whole content area to a new UserAuthFragment
 * through setContentFragment.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;

/**
 * Login screen: hosts UserAuthFragment.
 */
public class UserAuthActivity extends AppActivity
{
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setTitle (getString (R.string.title_auth));
        setContentFragment (new UserAuthFragment());
    }
}
