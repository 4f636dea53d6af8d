/*
 * Hosts PMDialogFragment for one contact and reports that conversation's state back when Back
 * closes it. The contact uid comes from the launching intent and is passed to the fragment under
 * the key topic_id. On Back the fragment can refuse to close. Otherwise the uid, unread count,
 * last message time and text go into the result that PMContactListFragment.onActivityResult reads.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.greenrobot.eventbus.EventBus;

public class PMDialogActivity extends AppActivity {
    private PMDialogFragment mPMDialogFragment;
    private int mContactUid = 0;

    public static final String CONTACT_UID = "contact_uid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_cont);

        Toolbar bar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(bar);

        mContactUid = getIntent().getIntExtra(CONTACT_UID, 0);

        // This flag is set when the activity is opened from a notification; the posted
        // NotificationClearEvent is handled by its subscribers.
        if (getIntent().getBooleanExtra("notice", false)) {
            EventBus.getDefault().post(new NotificationClearEvent());
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.frame_container);
        // After recreation the fragment already exists and is taken back, so Back still sets the
        // result.
        if (fragment == null) {
            mPMDialogFragment = new PMDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("topic_id", mContactUid);
            mPMDialogFragment.setArguments(bundle);
            fm.beginTransaction().add(R.id.frame_container, mPMDialogFragment).commit();
        } else {
            mPMDialogFragment = (PMDialogFragment) fragment;
        }

        // Показываем кнопку навигации вверху.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // This key must stay identical to the one PMContactListFragment.onActivityResult reads.
        intent.putExtra("contatc_uid", mContactUid);
        if (mPMDialogFragment != null) {
            // If onBack returns false, the activity stays open and no result is set.
            if (!mPMDialogFragment.onBack()) {
                return;
            }
            intent.putExtra("cm_new", mPMDialogFragment.getCmNew());
            intent.putExtra("t", mPMDialogFragment.getLastTime());
            intent.putExtra("txt", mPMDialogFragment.getLastTxt());
            // Only this path sets RESULT_OK; finishing any other way leaves the caller's row
            // unchanged.
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }
}
