/*
 * Shows six privacy settings and saves changes to them on the server. Each setting is held as an
 * int index into the private_choose string array. loadProperties runs from onViewCreated, after
 * onCreateView has bound the labels and progress bar. It fills all six ints from the server and
 * then calls updateView to redraw the labels. Tapping a row opens a bottom sheet through
 * showDialog. The chosen index goes to saveProperties, which changes the matching int only after
 * the server answers "ok", so a label always shows the last value the server confirmed.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

@SuppressWarnings("FieldCanBeLocal")
public class SettingsPrivateFragment extends Fragment {

    /**
     * Each setting pairs a label with an int from the server, which updateView uses as an index
     * into private_choose. The ints stay 0 until a load or save succeeds.
     */
    private TextView mShowFriendsText;
    private int mShowFriends;

    private TextView mShowTopicsText;
    private int mShowTopics;

    private TextView mShowHashtagsText;
    private int mShowHashtags;

    private TextView mShowFavsText;
    private int mShowFavs;

    private TextView mShowPhotosText;
    private int mShowPhotos;

    private TextView mAllowPMText;
    private int mAllowPM;

    /**
     * mPB is hidden as soon as the load request finishes, whether it succeeded or not. mV keeps
     * the root view so updateView can find the cancel button later.
     */
    private View mPB;
    private View mV;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public SettingsPrivateFragment() {}

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the parent
        // itself.
        View v = inflater.inflate(R.layout.fragment_settings_private, parent, false);
        mV = v;

        mPB = v.findViewById(R.id.progress_bar);

        View showFriendsCont = v.findViewById(R.id.show_friends_cont);
        mShowFriendsText = v.findViewById(R.id.show_friends_text);

        View showFavsCont = v.findViewById(R.id.show_favs_cont);
        mShowFavsText = v.findViewById(R.id.show_favs_text);

        View showTopicsCont = v.findViewById(R.id.show_topics_cont);
        mShowTopicsText = v.findViewById(R.id.show_topics_text);

        View showHashtagsCont = v.findViewById(R.id.show_hashtags_cont);
        mShowHashtagsText = v.findViewById(R.id.show_hashtags_text);

        View showPhotosCont = v.findViewById(R.id.show_photos_cont);
        mShowPhotosText = v.findViewById(R.id.show_photos_text);

        View allowPmCont = v.findViewById(R.id.allow_pm_cont);
        mAllowPMText = v.findViewById(R.id.allow_pm_text);

        // The string passed here is the setting's server name. saveProperties reuses it as the
        // request parameter key and as the switch key that picks the field to update.
        showFriendsCont.setOnClickListener((vv) -> showDialog("show_friends"));
        showFavsCont.setOnClickListener((vv) -> showDialog("show_favs"));
        showTopicsCont.setOnClickListener((vv) -> showDialog("show_topics"));
        showHashtagsCont.setOnClickListener((vv) -> showDialog("show_hashtags"));
        showPhotosCont.setOnClickListener((vv) -> showDialog("show_photos"));
        allowPmCont.setOnClickListener((vv) -> showDialog("allow_pm"));

        return v;
    }

    /**
     * Each option in the sheet dismisses the sheet and saves a fixed value: all is 0, friends is
     * 1, me is 2.
     */
    private void showDialog(final String param) {
        // A detached fragment has no context, so no dialog is shown.
        if(getContext() == null) return;
        final BottomSheetDialog settingsAlert = new BottomSheetDialog(getContext());
        settingsAlert.setContentView(R.layout.fragment_settings_private_context_menu);
        settingsAlert.setCanceledOnTouchOutside(true);

        // findViewById on the dialog can return null, so each listener is attached only when its
        // row was found.
        LinearLayout allButton = settingsAlert.findViewById(R.id.ll_all);
        LinearLayout friendsButton = settingsAlert.findViewById(R.id.ll_friends);
        LinearLayout meButton = settingsAlert.findViewById(R.id.ll_me);

        if(allButton != null) allButton.setOnClickListener(view -> {
            settingsAlert.dismiss();
            saveProperties(param, 0);
        });
        if(friendsButton != null) friendsButton.setOnClickListener(view -> {
            settingsAlert.dismiss();
            saveProperties(param, 1);
        });
        // Private messages offer only two choices, so the "me" row is hidden and value 2 is never
        // sent for allow_pm from here.
        if(param.equals("allow_pm"))
            meButton.setVisibility(View.GONE);
        if(meButton != null) meButton.setOnClickListener(view -> {
            settingsAlert.dismiss();
            saveProperties(param, 2);
        });

        settingsAlert.show();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        loadProperties();
    }

    /**
     * Sends the auth cookie to the settings endpoint. On an "ok" reply it copies six ints into the
     * fields and refreshes the labels. Any other reply leaves the screen unchanged.
     */
    private void loadProperties() {
        Client client = Client.getInstance(getContext());
        UrlRequest urlRequest = new UrlRequest("/api/user/settings_private.php", true, client.getAuthCookie());
        urlRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject result) {
                try {
                    mPB.setVisibility(View.GONE);
                    // The fields are read one after another. If, for example, "show_topics" is
                    // missing, the two fields read before it keep their new values, but the
                    // JSONException skips updateView, so the labels show none of the change.
                    if(result != null && result.getString("result").equals("ok")) {
                        mShowFriends = result.getInt("show_friends");
                        mShowFavs = result.getInt("show_favs");
                        mShowTopics = result.getInt("show_topics");
                        mShowHashtags = result.getInt("show_hashtags");
                        mShowPhotos = result.getInt("show_photos");
                        mAllowPM = result.getInt("allow_pm");

                        updateView();
                    }
                } catch (JSONException |NullPointerException |IllegalStateException ignore) {}
            }

            @Override
            public void onError(Integer code) {
                try {
                    mPB.setVisibility(View.GONE);
                    // getString throws IllegalStateException when the fragment is no longer
                    // attached; the catch below drops it.
                    String msg = getString(R.string.msg_error_connection);
                    Toast error = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                    error.setGravity(Gravity.CENTER, 0, 0);
                    error.show();
                } catch (IllegalStateException |NullPointerException ignore) {}
            }
        });
        urlRequest.exec();
    }

    /**
     * Sends param=value with the auth cookie. For example, choosing friends for photos sends
     * show_photos=1. The local field and label change only after an "ok" reply. Any other reply
     * shows nothing.
     */
    private void saveProperties(final String param, final int value) {
        // With no activity, no request is made.
        if(getActivity() == null) return;
        Client client = Client.getInstance(getActivity());
        // Client data is reloaded before the cookie is read for this request.
        client.loadClientData();
        UrlRequest urlRequest = new UrlRequest("/api/user/action/settings_private.php", true, client.getAuthCookie());
        urlRequest.addUrlParam(param, String.valueOf(value));
        urlRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject result) {
                try {
                    if(result != null) {
                        if(result.getString("result").equals("ok") && getActivity() != null) {
                            String msg = getString(R.string.msg_saved);
                            Toast error = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
                            error.setGravity(Gravity.CENTER, 0, 0);
                            error.show();

                            // Maps the setting name back to its field. A name that is not listed
                            // changes no field, but updateView still runs.
                            switch (param) {
                                case "show_friends": //Show friends to
                                    mShowFriends = value;
                                    break;
                                case "show_hashtags": //Show hashtags to
                                    mShowHashtags = value;
                                    break;
                                case "show_favs": //Show favs to
                                    mShowFavs = value;
                                    break;
                                case "show_topics": //Show topics to
                                    mShowTopics = value;
                                    break;
                                case "show_photos": //Show photos to
                                    mShowPhotos = value;
                                    break;
                                case "allow_pm": //Allow private messages from
                                    mAllowPM = value;
                                    break;
                            }
                            updateView();
                        }
                    }
                } catch (JSONException |NullPointerException |IllegalStateException ignore) {}
            }

            @Override
            public void onError(Integer code) {
                try {
                    // The error toast is shown only while an activity is attached.
                    if(getActivity() != null) {
                        String msg = getString(R.string.msg_error_connection);
                        Toast error = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
                        error.setGravity(Gravity.CENTER, 0, 0);
                        error.show();
                    }
                } catch (IllegalStateException |NullPointerException ignore) {}
            }
        });
        urlRequest.exec();
    }

    /**
     * Each int must be a valid index into private_choose. For example, mShowFriends = 1 shows item
     * 1 of that array.
     */
    private void updateView() {
        // getResources needs an attached fragment, so a detached fragment does nothing here.
        if(getActivity() == null) return;
        mShowFriendsText.setText(getResources().getStringArray(R.array.private_choose)[mShowFriends]);
        mShowTopicsText.setText(getResources().getStringArray(R.array.private_choose)[mShowTopics]);
        mShowHashtagsText.setText(getResources().getStringArray(R.array.private_choose)[mShowHashtags]);
        mShowFavsText.setText(getResources().getStringArray(R.array.private_choose)[mShowFavs]);
        mShowPhotosText.setText(getResources().getStringArray(R.array.private_choose)[mShowPhotos]);
        mAllowPMText.setText(getResources().getStringArray(R.array.private_choose)[mAllowPM]);

        // The cancel button gets its listener only here. It therefore finishes the activity only
        // after a load or save has succeeded, and each later call replaces the listener with an
        // equal one.
        Button cancel = mV.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener( (view) -> {
            if(getActivity() != null) getActivity().finish();
        });
    }
}
