package ru.elbedex.www.elbedex;

import android.os.Bundle;

/**
 * Hosts SettingsPrivateFragment, opened from the settings menu. The fragment loads and saves the
 * privacy options itself.
 */
public class SettingsPrivateActivity extends AppActivity
{
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setTitle (getString (R.string.title_settings_private));
        setContentFragment (new SettingsPrivateFragment());
    }
}
