package ru.elbedex.www.elbedex;

import android.os.Bundle;

/**
 * Hosts UserInfoEditorFragment, the editor of the signed-in user's own profile. The fragment
 * starts each field editor with its own startActivityForResult and reloads on RESULT_OK; the
 * activity's inherited onActivityResult hands those results to it, so it is not overridden here.
 */
public class UserInfoEditorActivity extends AppActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setTitle (getString (R.string.title_editing));
        setContentFragment (new UserInfoEditorFragment());
    }
}
