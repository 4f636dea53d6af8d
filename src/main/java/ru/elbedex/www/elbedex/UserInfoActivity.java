package ru.elbedex.www.elbedex;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosts UserInfoFragment for one profile, given by uid or, failing that, by nick. Opened from a
 * notification ("notice" extra) it clears the shown notifications, like the topic and dialog
 * screens do. The fragment reloads the profile in its onStart, so results of the screens it opens
 * need no handling here.
 */
public class UserInfoActivity extends AppActivity
{
    public static final String UID = "uid";
    public static final String NICK = "nick";
    public static final String NOTICE = "notice";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // 0 when absent; the fragment then looks the user up by nick, or shows the anonymous
        // placeholder when there is no nick either.
        int uid = getIntent().getIntExtra (UID, 0);
        String nick = getIntent().getStringExtra (NICK);
        if (nick == null) nick = "";

        if (getIntent().getBooleanExtra (NOTICE, false))
        {
            EventBus.getDefault().post (new NotificationClearEvent());
        }

        Fragment fragment = new UserInfoFragment();
        Bundle args = new Bundle();
        args.putInt (UserInfoFragment.UID, uid);
        args.putString (UserInfoFragment.NICK, nick);
        fragment.setArguments (args);
        setContentFragment (fragment);
    }
}
