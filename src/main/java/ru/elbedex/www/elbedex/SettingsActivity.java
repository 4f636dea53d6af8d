/*
 * Shows the settings menu as a plain list loaded from a string-array resource and opens one
 * settings screen for each tapped row. A switch maps the tap position to a target activity, so the
 * order of entries in that array and the case numbers must stay in step. The cancel button and the
 * toolbar's up arrow both leave the screen.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

public class SettingsActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ListView lv = findViewById(R.id.lv_settings);
        // Each array entry becomes one row in the padded item layout. Entry i of the array is
        // position i in the click handler below.
        ArrayAdapter<CharSequence> settingsAdapter = ArrayAdapter.createFromResource(this, R.array.settings_list, R.layout.my_simple_list_item_padding);
        lv.setAdapter(settingsAdapter);
        lv.deferNotifyDataSetChanged();

        lv.setOnItemClickListener((parent, view, position, id) -> {
            // Positions 0 to 6 each open their own activity. Any other position, such as an eighth
            // entry added to the array, falls into default and does nothing.
            switch (position) {
                case 0:
                    Intent i = new Intent(getApplicationContext(), UserInfoEditorActivity.class);
                    startActivity(i);
                    break;
                case 1:
                    Intent i1 = new Intent(getApplicationContext(), SettingsNotificationActivity.class);
                    startActivity(i1);
                    break;
                case 2:
                    Intent i2 = new Intent(getApplicationContext(), SettingsForumActivity.class);
                    startActivity(i2);
                    break;
                case 3:
                    Intent i3 = new Intent(getApplicationContext(), SettingsViewActivity.class);
                    startActivity(i3);
                    break;
                case 4:
                    Intent i4 = new Intent(getApplicationContext(), SettingsPrivateActivity.class);
                    startActivity(i4);
                    break;
                case 5:
                    Intent i5 = new Intent(getApplicationContext(), SettingsChangePasswordActivity.class);
                    startActivity(i5);
                    break;
                case 6:
                    Intent i6 = new Intent(getApplicationContext(), SettingsChangeEmailActivity.class);
                    startActivity(i6);
                    break;
                default:
                    break;
            }
        });

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            finish();
        });

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the up-arrow flags are set only when a bar was
        // installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle(getString(R.string.title_settings));
    }

    /**
     * Inflates an empty menu resource and returns true, so the options menu is created but has no
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home and is handled like the system back
        // button. Other ids go to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
