package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.elbedex.www.elbedex.utils.ChangeTheme;

/**
 * Base of the app's activities: applies the chosen theme before super.onCreate builds the window,
 * so every screen is drawn in it. The toolbar's Up arrow does what Back does.
 */
public class AppActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ChangeTheme.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The layout's toolbar_actionbar as the action bar, with the Up arrow. */
    protected void setUpToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar_actionbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * A screen of one fragment under the toolbar. After a recreation the fragment manager has
     * already put the old fragment back, so the new one is added only to an empty container.
     */
    protected void setContentFragment(Fragment fragment) {
        setContentView(R.layout.activity_fragment_cont);
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.frame_container) == null) {
            fm.beginTransaction().add(R.id.frame_container, fragment).commit();
        }
        setUpToolbar();
    }
}
