/*
 * Opens one forum topic. The topic id and an optional message number come from a deep-link URI or,
 * without a URI, from intent extras, and a ForumTopicFragment receives them as "topic_id" and
 * "msg_n". An intent flagged "notice" also posts a NotificationClearEvent on the default EventBus.
 * Back and the toolbar Up button are both handed to the fragment's onBackPress.
 */
package ru.elbedex.www.elbedex;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("WeakerAccess")
public class ForumTopicActivity extends AppActivity {
    public static final String TOPIC_ID = "id";
    public static final String MSG_N = "n";

    private int mTopicId = 0;
    /**
     * -1 means no message to jump to; it stays -1 when the anchor is absent or not a number.
     */
    private int mMsgN = -1;
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_cont);

        setSupportActionBar(findViewById(R.id.toolbar_actionbar));

        Uri data = getIntent().getData();

        if (data != null) {
            String s = data.getQueryParameter("id");
            if (s != null) {
                try {
                    // Non-digits are stripped before parsing, so "12abc" gives 12. A value with no
                    // digits becomes an empty string, parseInt throws, and the id falls back to 0.
                    mTopicId = Integer.parseInt(s.replaceAll("[^0-9]", ""));
                } catch (Exception e) {
                    mTopicId = 0;
                }
            }

            s = data.getQueryParameter("anchor");

            if (s != null) {
                try {
                    mMsgN = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    mMsgN = -1;
                }
            }

        } else {
            mTopicId = getIntent().getIntExtra(TOPIC_ID, 0);
            mMsgN = getIntent().getIntExtra(MSG_N, -1);
        }

        // Read regardless of whether the ids came from the URI or the extras.
        boolean notice = getIntent().getBooleanExtra("notice", false);

        if(notice) {
            EventBus.getDefault().post(new NotificationClearEvent());
        }

        FragmentManager fm = getSupportFragmentManager();
        mFragment = fm.findFragmentById(R.id.frame_container);
        if (mFragment == null) {
            mFragment = new ForumTopicFragment();

            Bundle args = new Bundle();
            args.putInt("topic_id", mTopicId);
            args.putInt("msg_n", mMsgN);
            mFragment.setArguments(args);

            fm.beginTransaction().add(R.id.frame_container, mFragment).commit();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When a fragment is held, Up goes to its onBackPress and the activity does not finish
            // itself; the cast requires that fragment to be a ForumTopicFragment.
            if (mFragment == null) {
                onBackPressed();
            } else {
                ((ForumTopicFragment) mFragment).onBackPress();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Default Back handling runs only when no fragment is held; otherwise leaving the screen
        // is up to the fragment.
        if (mFragment == null) {
            super.onBackPressed();
        } else {
            ((ForumTopicFragment) mFragment).onBackPress();
        }
    }
}
