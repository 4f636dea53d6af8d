/*
 * Hosts ForumTopicListMyLikesFragment in bookmarks mode by passing TYPE_BOOKMARKS under the "type"
 * argument, then installs the toolbar as an action bar with up navigation and the bookmarks title.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ForumTopicListMyBookmarksActivity extends AppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_cont);

        FragmentManager fragManager = getSupportFragmentManager();
        // The container check stops a second fragment from being added when the activity is
        // recreated and the FragmentManager has already restored the first.
        if(fragManager.findFragmentById(R.id.frame_container) == null) {
            Fragment fragment = new ForumTopicListMyLikesFragment();
            Bundle args = new Bundle();
            args.putInt("type", ForumTopicListMyLikesFragment.TYPE_BOOKMARKS);
            fragment.setArguments(args);
            fragManager.beginTransaction()
                    .add(R.id.frame_container, fragment).commit();
        }
        // The toolbar must become the support action bar before getSupportActionBar can return it
        // for the up-button settings below.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        setTitle(getString(R.string.title_my_bookmarks));
    }
}
