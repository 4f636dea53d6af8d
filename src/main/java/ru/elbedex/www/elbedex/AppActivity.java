package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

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
}
