/*
 * Hosts ForumTopicListMyLikesFragment without an arguments bundle, unlike the bookmarks activity,
 * and configures the toolbar as an action bar with up navigation and the likes title.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

public class ForumTopicListMyLikesActivity extends AppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_cont);

        FragmentManager fragManager = getSupportFragmentManager();
        // Adding only when the container is empty keeps a fragment restored after recreation from
        // being duplicated.
        if(fragManager.findFragmentById(R.id.frame_container) == null) {
            ForumTopicListMyLikesFragment fragment = new ForumTopicListMyLikesFragment();
            fragManager.beginTransaction()
                    .add(R.id.frame_container, fragment).commit();
        }
        // Installed as the support action bar first so that the null-checked calls below act on
        // this toolbar.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        setTitle(getString(R.string.title_my_likes));
    }
}
