/*
 * Hosts one forum-topic-list fragment chosen by the "type" extra and titled from the "title"
 * extra. On first creation it builds the hidden, subscription, user or category fragment and
 * passes it the uid or category from the intent. A recreated activity finds its fragment already
 * in the container and adds nothing. The toolbar's up button behaves like back.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 *
 * Список тем
 */
public class ForumTopicListActivity extends AppActivity {

    /**
     * Intent extra keys read in onCreate.
     */
    public static final String TYPE = "type",
            UID = "uid",
            CAT = "cat",
            TITLE = "title";
    /**
     * Values of the TYPE extra. Any other value, including the default 0 when the extra is
     * missing, leaves fragmentBody null so nothing is added.
     */
    public static final int TYPE_USER = 1,
            TYPE_SUBSCRIBE = 2,
            TYPE_CAT = 3,
            TYPE_HIDDEN_TOPICS = 4;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_cont);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentBody = fragmentManager.findFragmentById(R.id.frame_container);
        setTitle(getIntent().getStringExtra(TITLE));

        // A null fragment means first creation; after recreation the fragment manager has already
        // restored the fragment.
        if (fragmentBody == null) {
            final int type = getIntent().getIntExtra(TYPE, 0);

            switch (type) {
                case TYPE_HIDDEN_TOPICS: {
                    fragmentBody = new ForumTopicListHiddenFragment();
                    break;
                }
                case TYPE_SUBSCRIBE: {
                    final int uid = getIntent().getIntExtra(UID, 0);
                    // A missing uid reads as 0 and finish() is requested; the switch still goes on
                    // to build the fragment.
                    if (uid == 0) finish();

                    fragmentBody = new ForumTopicListSubscribesFragment();

                    final Bundle data = new Bundle();
                    data.putInt("uid", uid);
                    data.putBoolean("selected", true);
                    fragmentBody.setArguments(data);

                    break;
                }
                case TYPE_USER: {
                    final int uid = getIntent().getIntExtra(UID, 0);
                    if (uid == 0) finish();

                    fragmentBody = new ForumTopicListUserFragment();

                    final Bundle data = new Bundle();
                    data.putInt("uid", uid);
                    data.putBoolean("selected", true);
                    fragmentBody.setArguments(data);

                    break;
                }
                case TYPE_CAT: {
                    final int cat = getIntent().getIntExtra(CAT, 0);
                    if (cat == 0) finish();

                    fragmentBody = new ForumTopicListCatFragment();

                    final Bundle data = new Bundle();
                    // Uses the category fragment's own CAT constant as the key.
                    data.putInt(ForumTopicListCatFragment.CAT, cat);
                    fragmentBody.setArguments(data);
                    break;
                }
            }

            if (fragmentBody != null) fragmentManager.beginTransaction()
                .add(R.id.frame_container, fragmentBody)
                .commit();
        }

        final Toolbar myToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates menu_empty before returning true.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Toolbar home (up) is handled as a back press.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
