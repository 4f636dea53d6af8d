/*
 * Binds notification preferences to switches, reading each starting state from the Client instance
 * and saving each toggle back with a short toast. updateView does all the binding against the
 * inflated root held in mV, so onCreateView must have run first. The sound row opens a sound
 * picker for a result, and onActivityResult simply reruns updateView so the shown sound name is
 * refreshed. Turning vibration on or off also deletes the notification channel for the current
 * sound on newer Android versions.
 */
package ru.elbedex.www.elbedex;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import ru.elbedex.www.elbedex.user.Client;

public class SettingsNotificationFragment extends Fragment {

    /**
     * Root view returned from onCreateView. updateView and every lookup in it read from this
     * field, so it is null until the fragment's view is created.
     */
    private View mV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mV = inflater.inflate(R.layout.fragment_settings_notification, container, false);

        // Binding runs right after inflating, so the switches show the saved values on first
        // display.
        updateView();

        return mV;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        updateView();
    }

    private void updateView() {
        // Without an attached activity there is no context for Client or the resources, so the
        // whole rebind is skipped.
        if (getActivity() == null) return;

        Client client = Client.getInstance(getActivity());

        SwitchCompat notice_enabled = mV.findViewById(R.id.notice_enabled);
        // Each setChecked runs before this pass attaches its listener, so restoring the saved
        // state does not save or toast. On a later rebind the listener from the previous pass is
        // still attached during setChecked, but it fires only if the stored value differs from
        // what the switch shows.
        notice_enabled.setChecked(client.getNoticeEnabled());
        notice_enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            // The client captured in this pass is reused in the listener rather than fetched
            // again.
            client.setNoticeEnabled(checked);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        SwitchCompat notice_pm_enabled = mV.findViewById(R.id.notice_pm_enabled);
        notice_pm_enabled.setChecked(client.getNoticePMEnabled());
        notice_pm_enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            client.setNoticePMEnabled(checked);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        SwitchCompat notice_friend_enabled = mV.findViewById(R.id.notice_friend_enabled);
        notice_friend_enabled.setChecked(client.getNoticeFriendEnabled());
        notice_friend_enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            client.setNoticeFriendEnabled(checked);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        SwitchCompat notice_birthdays_enabled = mV.findViewById(R.id.notice_birthdays_enabled);
        notice_birthdays_enabled.setChecked(client.getNoticeBirthdaysEnabled());
        notice_birthdays_enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            client.setNoticeBirthdaysEnabled(checked);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        SwitchCompat notice_response_enabled = mV.findViewById(R.id.notice_response_enabled);
        notice_response_enabled.setChecked(client.getNoticeResponseEnabled());
        notice_response_enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            client.setNoticeResponseEnabled(checked);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        SwitchCompat notice_subscribe_enabled = mV.findViewById(R.id.notice_subscribe_enabled);
        notice_subscribe_enabled.setChecked(client.getNoticeSubscribeEnabled());
        notice_subscribe_enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            client.setNoticeSubscribeEnabled(checked);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        SwitchCompat notice_new_topics_enabled = mV.findViewById(R.id.notice_new_topics_enabled);
        notice_new_topics_enabled.setChecked(client.getNoticeNewTopicsEnabled());
        notice_new_topics_enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            client.setNoticeNewTopicsEnabled(checked);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        SwitchCompat notice_mention_enabled = mV.findViewById(R.id.notice_mention_enabled);
        notice_mention_enabled.setChecked(client.getNoticeMentionEnabled());
        notice_mention_enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            client.setNoticeMentionEnabled(checked);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        // Holds the sound-number row. Its visibility follows the sound switch, and it is also the
        // tap target for choosing a sound.
        LinearLayout notice_sound_num_cont = mV.findViewById(R.id.notice_sound_num_cont);

        SwitchCompat notice_sound_enabled = mV.findViewById(R.id.notice_sound_enabled);
        notice_sound_enabled.setChecked(client.getNoticeSoundEnabled());
        notice_sound_enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            client.setNoticeSoundEnabled(checked);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // The sound-number row is visible only while sound is on. This line keeps it in step
            // on each toggle, and the check below sets it once on bind.
            if (checked) notice_sound_num_cont.setVisibility(View.VISIBLE);
            else notice_sound_num_cont.setVisibility(View.GONE);
        });

        if (client.getNoticeSoundEnabled()) notice_sound_num_cont.setVisibility(View.VISIBLE);
        else notice_sound_num_cont.setVisibility(View.GONE);

        TextView notice_sound_num_text = mV.findViewById(R.id.notice_sound_num_text);
        String[] sound_list = getResources().getStringArray(R.array.sound_list);

        // The stored sound number indexes sound_list only when it is within range. With four
        // entries, numbers 0 to 3 show their name, while 4 or more leave the layout's default
        // text.
        if (sound_list.length-1 >= client.getNoticeSoundNum()) {
          notice_sound_num_text.setText(sound_list[client.getNoticeSoundNum()]);
        }

        notice_sound_num_cont.setOnClickListener(view -> {
            if (getActivity() == null) return;
            Intent i = new Intent(getActivity(), SettingsSoundActivity.class);
            // Started for a result with request code 1, so onActivityResult runs on return and
            // updateView shows whatever sound number Client then holds.
            startActivityForResult(i, 1);
        });

        SwitchCompat notice_vibr_enabled = mV.findViewById(R.id.notice_vibr_enabled);
        notice_vibr_enabled.setChecked(client.getNoticeVibrEnabled());
        notice_vibr_enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            // Returns early when detached, because the channel deletion and the toast need a
            // context; in that case the setting is not saved either.
            if (getContext() == null) return;
            client.setNoticeVibrEnabled(checked);

            // From Android 8.0, a channel's vibration is fixed once the channel is created. So the
            // channel for the current sound number is deleted, letting it be created afresh with
            // the new setting. For sound 2 the id is elbedex_channel_note2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mnm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                if (mnm != null) {
                    // The id is built from the sound number in force at the moment of the toggle,
                    // so only that sound's channel is removed.
                    mnm.deleteNotificationChannel("elbedex_channel_note"+client.getNoticeSoundNum());
                }
            }

            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        SwitchCompat notice_repeat_enabled = mV.findViewById(R.id.notice_repeat_enabled);
        notice_repeat_enabled.setChecked(client.getNoticeNotRepeatEnabled());
        notice_repeat_enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            client.setNoticeNotRepeatEnabled(checked);
            String msg = getString(R.string.msg_saved);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), msg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });

        Button btnCancel = mV.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            // Cancel closes the hosting activity, not just this fragment.
            if (getActivity() == null) return;
            getActivity().finish();
        });
    }
}
