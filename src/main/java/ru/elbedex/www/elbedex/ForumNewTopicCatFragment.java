/*
 * Second wizard page: lets the user pick a forum category and set the anonym and warning switches.
 * Every change is written straight to the "NEW_TOPIC" preferences, where the activity reads it
 * when posting. The category list comes from the server after the view is created. One header row
 * is added per top-level category and one radio button per sub-category, and the radio button id
 * is the sub-category id. The saved choice and the anonym flag are restored only once that list
 * has loaded. The activity also reads the current values through the getters.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

public class ForumNewTopicCatFragment extends Fragment {
    private RadioGroup cat_cont;
    private SwitchCompat mCBAnonym;
    private ProgressBar iv_loader;
    
    /**
     * Guards execQuery so only one list request is in flight at a time. The callbacks run on the
     * UI thread, so a plain flag is enough.
     */
    private Boolean mLoading;
    /**
     * Selected sub-category id, taken from the checked radio button. 0 means nothing is chosen,
     * and the next button will not advance.
     */
    private int mCat;
    private boolean mAnonym, mWarning;
    /**
     * Maps top-level category ids from the server to header icons. Ids not listed here get
     * resource id 0.
     */
    private SparseIntArray mCatIcon;

    public ForumNewTopicCatFragment() {
        mLoading = false;
        mAnonym = false;
        mWarning = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Filled in onCreate, before onCreateView and the list request that read it.
        mCatIcon = new SparseIntArray();
        mCatIcon.put(0, R.drawable.category_last);
        mCatIcon.put(118, R.drawable.category_pregnancy);
        mCatIcon.put(1, R.drawable.category_children);
        mCatIcon.put(205, R.drawable.category_family);
        mCatIcon.put(235, R.drawable.category_housekeeping);
        mCatIcon.put(229, R.drawable.category_women_world);
        mCatIcon.put(14, R.drawable.category_handicrafting);
        mCatIcon.put(193, R.drawable.category_entertainment);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_topic_cat, container, false);
        Button btn_next = (Button) view.findViewById(R.id.btn_next);
        // Advancing needs a chosen category. With mCat at 0 a dismissable alert is shown instead,
        // and the page stays put.
        btn_next.setOnClickListener(v -> {
            try {
                if (getActivity() != null) {
                    if (mCat == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), ChangeTheme.getStylesDialog());
                        builder.setCancelable(true);
                        builder.setTitle(R.string.alert_choose_cat_title);
                        builder.setMessage(R.string.alert_choose_cat_msg);

                        builder.setPositiveButton(android.R.string.yes,
                                (dialog, which) -> {});

                        AlertDialog dialog = builder.create();
                        dialog.show();

                    } else
                        ((INewTopicNextStepEvent) getActivity()).gotoNextPage(1);
                }
            } catch (NullPointerException ignored){}
        });

        Button btn_back = (Button) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(v -> {
            try {
                if (getActivity() != null)
                    ((INewTopicNextStepEvent) getActivity()).gotoPrevPage();
            } catch (NullPointerException ignored){}
        });

        cat_cont = view.findViewById(R.id.cat_cont);
        iv_loader = view.findViewById(R.id.progress_bar);
        mCBAnonym = view.findViewById(R.id.checkBoxAnonym);
        // The warning switch is only a local. Its state lives in mWarning and in the preferences.
        SwitchCompat mCBWarning = view.findViewById(R.id.checkBoxWarning);

        if (getContext() != null) {
            // The same store the activity reads.
            SharedPreferences sh_pref = getContext().getSharedPreferences("NEW_TOPIC", Context.MODE_PRIVATE);
            mWarning = sh_pref.getBoolean(ForumNewTopicActivity.PREF_NEW_TOPIC_WARNING, false);
        }

        // The listener is attached before execQuery restores the saved value. That restore passes
        // through setAnonym, which writes the value back to the preferences.
        mCBAnonym.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setAnonym(isChecked);
        });

        mCBWarning.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mWarning = isChecked;
            if (getActivity() != null) {
                SharedPreferences sh_pref = getActivity().getSharedPreferences("NEW_TOPIC", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sh_pref.edit();
                edit.putBoolean(ForumNewTopicActivity.PREF_NEW_TOPIC_WARNING, mWarning);
                edit.apply();
            }
        });
        // Applies the saved warning flag. The listener is already attached, so turning it on also
        // writes the same value back.
        mCBWarning.setChecked(mWarning);

        return view;
    }

    /**
     * Keeps the field and the saved preference in step. The write is skipped when the fragment has
     * no activity, but the field still changes.
     */
    private void setAnonym(Boolean isAnonym){
        mAnonym = isAnonym;
        if (getActivity() != null) {
            SharedPreferences sh_pref = getActivity().getSharedPreferences("NEW_TOPIC", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sh_pref.edit();
            edit.putBoolean(ForumNewTopicActivity.PREF_NEW_TOPIC_ANONYM, mAnonym);
            edit.apply();
        }
    }
    
    /**
     * Loads the category tree and builds the radio list from it. Views are appended to cat_cont,
     * so the list is built once per call. A second call while loading is ignored.
     */
    private void execQuery(){
        if (mLoading) return;
        mLoading = true;

        iv_loader.setVisibility(View.VISIBLE);
        // false here versus true in the create request. The meaning of this UrlRequest argument is
        // not visible from this code.
        UrlRequest urlReq = new UrlRequest("/api/forum/cat_list_new_topic.php", false, Client.getInstance(getContext()).getAuthCookie());
        urlReq.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                mLoading = false;
                iv_loader.setVisibility(View.GONE);

                // A null response only hides the progress bar. No list is built, no message is
                // shown, and the category stays unchosen.
                if (json == null) return;

                try {
                    if (json.getString("result").equals("ok"))
                    {
                        // anonym_possible decides whether the switch can be toggled. When it is
                        // off, a saved anonym flag is cleared.
                        boolean anonym_possible = json.getJSONObject("adata").getBoolean("anonym_possible");
                        JSONArray jsonArray = json.getJSONObject("adata").getJSONArray("cat_list");

                        int i;
                        for (i = 0; i <  jsonArray.length(); i++) {
                            JSONArray sub = jsonArray.getJSONObject(i).getJSONArray("sub");
                            // A top-level category with no sub-categories gets no header, since
                            // nothing under it could be picked.
                            if (sub.length() == 0) continue;
                            View view = View.inflate(getContext(), R.layout.view_forum_topic_list_filter_settings_element_top, null);

                            int cat_id = jsonArray.getJSONObject(i).getInt("id");
                            String cat_title = jsonArray.getJSONObject(i).getString("title");

                            TextView tv_title = (TextView) view.findViewById(R.id.title);
                            tv_title.setText(cat_title);

                            ImageView iv_cat = (ImageView) view.findViewById(R.id.cat_img);
                            // Unknown category ids fall back to resource id 0 instead of throwing.
                            iv_cat.setImageResource(mCatIcon.get(cat_id, 0));

                            cat_cont.addView(view);

                            int j;
                            for (j = 0; j <  sub.length(); j++) {
                                int sub_cat_id = sub.getJSONObject(j).getInt("id");
                                String sub_cat_title = sub.getJSONObject(j).getString("title");

                                RadioButton radioButton = new RadioButton(getContext());
                                // The server id doubles as the view id, so checkedId in the
                                // listener below is already the sub-category id to store.
                                radioButton.setId(sub_cat_id);
                                radioButton.setText(sub_cat_title);

                                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                                // Margins are in pixels. The left margin indents sub-categories
                                // under their header.
                                params.setMargins(45, 10, 0, 0);

                                cat_cont.addView(radioButton, params);
                            }
                        }

                        try {
                            if (getContext() != null) {
                                SharedPreferences sh_pref = getContext().getSharedPreferences("NEW_TOPIC", Context.MODE_PRIVATE);
                                // The check comes after all buttons are added, so a saved id can
                                // match one of them. The change listener is attached only
                                // afterwards, so restoring does not rewrite the saved category.
                                mCat = sh_pref.getInt(ForumNewTopicActivity.PREF_NEW_TOPIC_CAT,0);
                                cat_cont.check(mCat);
                                mAnonym = sh_pref.getBoolean(ForumNewTopicActivity.PREF_NEW_TOPIC_ANONYM, false);
                                mCBAnonym.setChecked(mAnonym);
                                if (!anonym_possible) mCBAnonym.setChecked(false);
                                mCBAnonym.setEnabled(anonym_possible);
                                if (!anonym_possible)
                                    mCBAnonym.setText(getContext().getText(R.string.checkbox_anonym_text_title_disabled));
                            }
                        } catch (IllegalStateException ignored) {}

                        // From here on, every pick updates mCat and the saved category at once.
                        cat_cont.setOnCheckedChangeListener((group, checkedId) -> {
                            mCat = checkedId;
                            if (getActivity() != null) {
                                SharedPreferences sh_pref = getActivity().getSharedPreferences("NEW_TOPIC", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = sh_pref.edit();
                                edit.putInt(ForumNewTopicActivity.PREF_NEW_TOPIC_CAT, mCat);
                                edit.apply();
                            }
                        });

                    }
                    else {
                        // Same result/text contract as the create request: any result other than
                        // "ok" carries a message for the user.
                        String text = json.getString("text");
                        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                catch (JSONException | NullPointerException | IllegalStateException ignored) {}
            }
            // Connection failures clear the loading flag so a later call can retry. The exceptions
            // cover a fragment that is no longer attached when the error arrives.
            @Override
            public void onError(Integer err) {
                try {
                    mLoading = false;
                    iv_loader.setVisibility(View.GONE);

                    String text = getString(R.string.msg_error_connection);
                    Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException ignored) { }
            }
        });
        urlReq.exec();
    }

    /**
     * The request starts only after the view exists, because its callback fills cat_cont and sets
     * the switch.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        execQuery();
    }

    /**
     * Read by the activity when the category page asks to advance. The posted category itself is
     * read from the preferences.
     */
    public int getCat(){
        return mCat;
    }

    public boolean getAnonym(){ return mAnonym; }

    public boolean getWarning(){
        return mWarning;
    }

    /**
     * Always false. No diary option is shown on this page.
     */
    public boolean getDiary(){
        return false;
    }

}
