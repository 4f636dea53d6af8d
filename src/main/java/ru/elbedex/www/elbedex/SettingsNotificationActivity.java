package ru.elbedex.www.elbedex;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Hosts SettingsNotificationFragment, opened from the settings menu.
 * The fragment starts SettingsSoundActivity itself with Fragment.startActivityForResult, so the
 * sound picker's result reaches the fragment's onActivityResult through the activity's result
 * registry; this activity does not forward it again.
 */
public class SettingsNotificationActivity extends AppActivity
{
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setTitle (getString (R.string.title_settings_notification));
        setContentFragment (new SettingsNotificationFragment());
    }
}
