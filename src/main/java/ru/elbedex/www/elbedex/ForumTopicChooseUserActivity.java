/*
 * Hosts a ForumTopicChooseUserFragment, created without arguments, in the frame container, with an
 * Up-enabled toolbar and a menu inflated from menu_empty. Back and the toolbar Up button are
 * passed to the fragment's onBackPress instead of finishing the activity directly.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

@SuppressWarnings("WeakerAccess")
public class ForumTopicChooseUserActivity extends AppActivity {
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_cont);

        FragmentManager fm = getSupportFragmentManager();
        mFragment = fm.findFragmentById(R.id.frame_container);
        // The fragment is added only when the container is empty, so recreation reuses the
        // restored one.
        if (mFragment == null) {
            mFragment = new ForumTopicChooseUserFragment();

            fm.beginTransaction().add(R.id.frame_container, mFragment).commit();
        }

        setSupportActionBar(findViewById(R.id.toolbar_actionbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_empty, menu);

        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mFragment == null) {
                onBackPressed();
            } else {
                ((ForumTopicChooseUserFragment) mFragment).onBackPress();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Default Back handling runs only when no fragment is held; otherwise leaving the screen
        // is up to the fragment, and the cast requires it to be a ForumTopicChooseUserFragment.
        if (mFragment == null) {
            super.onBackPressed();
        } else {
            ((ForumTopicChooseUserFragment) mFragment).onBackPress();
        }

    }
}
