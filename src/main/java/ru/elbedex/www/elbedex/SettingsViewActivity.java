/*
 * Groups the display settings. The switch that hides other users' backgrounds is saved as soon as
 * it changes. Turning on your own background first opens ForumBackgroundEditorActivity for a
 * result, and onActivityResult then turns the setting on or off. Turning it off saves at once
 * through backgroundEnable. A separate row opens SettingsThemeActivity.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import ru.elbedex.www.elbedex.user.Client;

@SuppressWarnings("deprecation")
public class SettingsViewActivity extends AppActivity {
    /**
     * Lets onActivityResult recognise the background editor's result.
     */
    private static final int REQUEST_CODE_BACKGROUND = 3;

    private SwitchCompat mCbMyBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_view);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Button cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(view -> finish());

        Client client = Client.getInstance(getApplicationContext());

        SwitchCompat switchButton = findViewById(R.id.disable_user_background);
        // The stored state is set before the listener is attached, so opening the screen does not
        // save anything or show a toast.
        switchButton.setChecked(client.getDisableUserBackground());
        switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Client.getInstance(getApplicationContext()).setDisableUserBackground(isChecked);
            String msg = getString(R.string.msg_saved);
            Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        mCbMyBackground = findViewById(R.id.my_background);
        mCbMyBackground.setChecked(client.getEnabledMyBackground());
        mCbMyBackground.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning the switch on saves nothing yet. The setting is stored only after the editor
            // returns, and the editor is given the file name my_background.jpg.
            if(isChecked) {
                Intent forumBackgroundEditActivity = new Intent(getApplicationContext(), ForumBackgroundEditorActivity.class);
                forumBackgroundEditActivity.putExtra("fname", "my_background.jpg");
                startActivityForResult(forumBackgroundEditActivity, REQUEST_CODE_BACKGROUND);
            } else {
                backgroundEnable(false);
            }
        });

        View buttonTheme = findViewById(R.id.tv_theme);
        buttonTheme.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), SettingsThemeActivity.class);
            startActivity(intent);
        });

        setTitle(getString(R.string.title_settings));
    }

    /**
     * Saves the flag, shows the saved message, and moves the switch to match. If the editor is
     * cancelled, the switch goes from on to off. That fires the listener, which runs this method
     * once more with false, and the second setChecked finds no change and stops.
     */
    private void backgroundEnable(boolean enabled) {
        Client.getInstance(getApplicationContext()).setEnabledMyBackground(enabled);
        String msg = getString(R.string.msg_saved);
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        mCbMyBackground.setChecked(enabled);
    }

    /*
      * Вызывается после редактора фона: при успехе включает свой фон, иначе выключает
      */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_BACKGROUND) {
            if(resultCode == RESULT_OK) {
                try {
                    backgroundEnable(true);
                } catch(NullPointerException ignore) {}
            } else {
                backgroundEnable(false);
            }
        } else {
            // Any other request code goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
