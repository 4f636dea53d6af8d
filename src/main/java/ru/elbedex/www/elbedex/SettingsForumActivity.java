/*
 * Shows forum preferences as switches. Each switch reads its starting state from the Client
 * instance, writes every change straight back to it and confirms with a short toast. Three rows
 * open list screens for the black list, hidden authors and hidden topics, each by passing a type
 * constant in the intent. onActivityResult handles request code 3 by saving the background flag
 * through backgroundEnable; other codes go to the superclass.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import ru.elbedex.www.elbedex.user.Client;

public class SettingsForumActivity extends AppActivity {
    /**
     * Compared against requestCode in onActivityResult; only this value routes a result to
     * backgroundEnable.
     */
    private static final int REQUEST_CODE_BACKGROUND = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_forum);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            finish();
        });

        // This one Client instance supplies the initial switch states; the listeners fetch the
        // instance again on each change.
        Client client = Client.getInstance(getApplicationContext());

        SwitchCompat autoSubscribeSwitch = findViewById(R.id.auto_subscribe);
        // Each switch is set checked before its listener is attached, so loading the saved value
        // does not write it back or show a toast.
        autoSubscribeSwitch.setChecked(client.getAutoSubscribe());
        // Fires on every toggle and saves the new state b at once; this screen has no separate
        // save button.
        autoSubscribeSwitch.setOnCheckedChangeListener((buttonView, b) -> {
            Client client_local = Client.getInstance(getApplicationContext());
            client_local.setAutoSubscribe(b);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        SwitchCompat alwaysAnonymDisable = findViewById(R.id.always_anonym_disable);
        alwaysAnonymDisable.setChecked(client.getAnonymDisable());
        alwaysAnonymDisable.setOnCheckedChangeListener((buttonView, b) -> {
            Client client_local = Client.getInstance(getApplicationContext());
            client_local.setAnonymDisable(b);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        SwitchCompat auto_show_voice_message_text = findViewById(R.id.auto_show_voice_message_text);
        auto_show_voice_message_text.setChecked(client.getAutoShowVoiceMessageText());
        auto_show_voice_message_text.setOnCheckedChangeListener((buttonView, b) -> {
            Client client_local = Client.getInstance(getApplicationContext());
            client_local.setAutoShowVoiceMessageText(b);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        // The type extra selects which list UserListActivity shows, so the same activity serves
        // both the black-list row and the hidden-authors row.
        View black_list = findViewById(R.id.tv_black_list);
        black_list.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), UserListActivity.class);
            i.putExtra("type", UserListActivity.TYPE_BLACK_LIST);
            startActivity(i);
        });

        View hidden_autors = findViewById(R.id.tv_hidden_autors);
        hidden_autors.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), UserListActivity.class);
            i.putExtra("type", UserListActivity.TYPE_HIDDEN_LIST);
            startActivity(i);
        });

        View hidden_topics = findViewById(R.id.tv_hidden_topics);
        hidden_topics.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), ForumTopicListActivity.class);
            i.putExtra("type", ForumTopicListActivity.TYPE_HIDDEN_TOPICS);
            // The title is passed as a fixed string literal, unlike the screen titles here, which
            // come from string resources.
            i.putExtra("title", "Скрытые темы");
            startActivity(i);
        });


        setTitle(getString(R.string.title_settings));
    }

    /**
     * Stores whether the user's own background is enabled and shows the same saved toast as the
     * switches.
     */
    private void backgroundEnable(boolean value) {
        Client client_local = Client.getInstance(getApplicationContext());
        client_local.setEnabledMyBackground(value);
        String msg = getString(R.string.msg_saved);
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK enables the background; any other result, including a cancel, disables it.
        if (requestCode == REQUEST_CODE_BACKGROUND) {
            if (resultCode == RESULT_OK) {
                try {
                    backgroundEnable(true);
                } catch (NullPointerException ignored) { }
            } else {
                backgroundEnable(false);
            }
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Inflates an empty menu resource, so the toolbar carries no action items.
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
        // The toolbar's up arrow is handled like the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
