/*
 * Lets the user pick the notification sound from the sound_list array and plays a preview of each
 * choice. Each radio button's id is its position in the array, and that position is the sound
 * number stored in Client. A change stores the number, deletes the notification channel named
 * after it on Android O and later, then plays a preview. mMp is the single preview player shared
 * by playSound, the back and home handlers, and onDestroy.
 */
package ru.elbedex.www.elbedex;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.NotifySound;

public class SettingsSoundActivity extends AppActivity {

    /**
     * Holds the current preview player. It is null before the first preview and after the player
     * has been released.
     */
    private MediaPlayer mMp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_sound);
        setTitle(getString(R.string.title_sound));

        RadioGroup radioGroup = findViewById(R.id.radioGroupSetectSound);
        String[] sounds = getResources().getStringArray(R.array.sound_list);

        // i serves as both the view id and the sound number. For example, the third entry gets id
        // 2, so checking it stores sound 2.
        int i = 0;
        for (String data : sounds) {
            RadioButton rdbtn = new RadioButton(this);
            rdbtn.setId(i);
            rdbtn.setText(data);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 10);
            radioGroup.addView(rdbtn, params);
            // The saved number is checked before the change listener is set, so pre-selecting it
            // neither stores anything nor plays a sound.
            if(i == Client.getInstance(getApplicationContext()).getNoticeSoundNum()) rdbtn.setChecked(true);
            i ++;
        }

        Button back = findViewById(R.id.btn_back);
        // Stops any preview that is still playing before leaving.
        back.setOnClickListener(view -> {
            if(mMp != null && mMp.isPlaying()) {
                mMp.stop();
            }
            finish();
        });

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            Client client = Client.getInstance(getApplicationContext());
            client.setNoticeSoundNum(checkedId);

            // Notification channels exist only from Android O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // setNoticeSoundNum has already run, so the channel deleted is the one named after
                // the newly chosen number. For example, choosing 3 deletes
                // "elbedex_channel_note3".
                if(notificationManager != null) notificationManager.deleteNotificationChannel("elbedex_channel_note" + client.getNoticeSoundNum());
            }
            playSound();
            String msg = getString(R.string.msg_saved);
            Toast message = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            message.show();
        });

        Toolbar mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Stops and releases the previous preview. Numbers outside 1 to 11 play nothing, so index 0 is
     * silent here.
     */
    private void playSound() {
        if(mMp != null && mMp.isPlaying()) {
            mMp.stop();
        }
        if(mMp != null) {
            mMp.release();
            mMp = null;
        }
        Client client = Client.getInstance(getApplicationContext());
        int sound = client.getNoticeSoundNum();
        if(sound < 1 || sound > 11) return;

        mMp = MediaPlayer.create(this, NotifySound.get(sound));
        mMp.setLooping(false);
        mMp.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the preview player if one still exists when the screen is destroyed.
        if(mMp != null) mMp.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow stops the preview and then behaves like the back button.
        if (id == android.R.id.home) {
            if(mMp != null && mMp.isPlaying()) {
                mMp.stop();
            }
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
