package ru.elbedex.www.elbedex;

import android.os.Bundle;

/**
 * Hosts UserSearchFragment, the paged search of users by nick (opened from the menu tab).
 */
public class UserSearchActivity extends AppActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setTitle (getString (R.string.title_user_search));
        setContentFragment (new UserSearchFragment());
    }
}
