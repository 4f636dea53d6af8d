/*
 * Runs the message step of the new-topic flow: the user writes a title and body, adds photos, a
 * video, a background image and an audio clip, and can insert nicknames into the body. saveData
 * and loadData copy title and body to and from the "NEW_TOPIC" shared preferences, and saveData
 * runs before each page change or launched activity so the text survives leaving the screen.
 * Attachments come back through onActivityResult, routed by request code, and are kept in fields
 * that the host reads through the getters; each update method shows or hides a preview from its
 * field. Typing '@' shows a horizontal nick bar fed from the client's nick cache, and a chosen
 * nick is inserted at the cursor.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ru.elbedex.www.elbedex.adapters.RecyclerNickAdapter;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;
import ru.elbedex.www.elbedex.utils.HandleImage;

public class ForumNewTopicMsgFragment extends Fragment implements UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {
    /**
     * Set only by saveData and loadData, so getMsg returns the text as of the last save, not the
     * live field.
     */
    private String mMsg = "";
    /**
     * Null until loadData or saveData runs; like mMsg, it holds the last saved title.
     */
    private String mTitle;
    public EditText emojiconEditText;

    /**
     * These four codes route results in onActivityResult, each matching one startActivityForResult
     * or image picker call.
     */
    private static final int REQUEST_CODE_PHOTO = 1;
    private static final int REQUEST_CODE_VIDEO = 2;
    private static final int REQUEST_CODE_BACKGROUND = 3;
    private static final int REQUEST_CODE_AUDIO = 4;

    /**
     * Picked photos, added by addAttach and removed when their preview's remove button is tapped.
     */
    private ArrayList<Image> mAttaches;
    /**
     * Chosen audio content URI; null means no audio attached.
     */
    private Uri mAudioAttach;

    /**
     * Video path from the chooser; null or empty means no video.
     */
    private String mVideo;
    private RelativeLayout mVideoCont;

    private RelativeLayout mAudioCont;

    /**
     * Background file name, resolved against the app's files directory; empty means no background.
     */
    private String mBackground;
    private ImageView mBackgroundPreview;
    private RelativeLayout mBackgroundCont;

    public ScrollView mScrollView;

    public RecyclerNickAdapter mRecyclerNickViewAdapter;
    public RecyclerView myRecyclerNickView;
    /**
     * Entries of the nick bar, shared by reference with RecyclerNickAdapter and rebuilt by
     * showUserSearchButton.
     */
    public ArrayList<String> mNickList;
    public EditText titleEditText;


    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_new_topic_msg, container, false);
        // Without an activity the layout is returned unwired.
        if(getActivity() == null) return view;

        emojiconEditText = view.findViewById(R.id.emojicon_edit_text);

        titleEditText = view.findViewById(R.id.input_title);
        myRecyclerNickView = (RecyclerView) view.findViewById(R.id.recycler_nick_view);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        // Must run after both edit texts are found, because loadData writes into them.
        loadData();


        emojiconEditText.addTextChangedListener(new TextWatcher() {
            public void	afterTextChanged(Editable s) {}
            public void	beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            // Each change first hides the bar, then shows it only if the character at start is
            // '@'; typing "hi @" shows it and the next letter hides it. After a deletion at the
            // end, charAt throws IndexOutOfBoundsException, which is caught.
            public void	onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    hideUserSearchButton();
                    char letter = s.charAt(start);
                    if(letter == '@') {
                        showUserSearchButton();
                    }
                } catch (IllegalStateException | IndexOutOfBoundsException ignored) {
                }
            }
        });

        myRecyclerNickView.setLayoutManager(new LinearLayoutManager(getActivity(),  RecyclerView.HORIZONTAL, false));
        // The entry equal to the escaped label that showUserSearchButton adds opens the search
        // dialog, which answers through onChooseNick; any other entry is cached and inserted
        // followed by a space.
        mRecyclerNickViewAdapter = new RecyclerNickAdapter(getContext(), mNickList, nick -> {
            if (nick.equals("\u041f\u043e\u0438\u0441\u043a")) {
                new UserSearchNickDialogFragment(ForumNewTopicMsgFragment.this).show();
            } else {
                Client client = Client.getInstance(getContext());
                client.addNickCache(nick);

                insertAtCarret(nick + " ");
            }
        });
        myRecyclerNickView.setAdapter(mRecyclerNickViewAdapter);

        Button btnNext = (Button) view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(v -> {

            // Saved first so that mTitle reflects the field when checked.
            saveData();

            // Titles of at least three characters move on; "ab" shows a centered toast instead.
            if(mTitle.length() >= 3) {
                ((INewTopicNextStepEvent)getActivity()).gotoNextPage(0);
            } else {
                String msg = getString(R.string.msg_error_very_short_title);
                Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        Button btnBack = (Button) view.findViewById(R.id.btn_back);

        btnBack.setOnClickListener(v -> {
            if(getActivity() != null) {
                saveData();
                ((INewTopicNextStepEvent) getActivity()).gotoPrevPage();
            }
        });

        ImageView btnCam = (ImageView) view.findViewById(R.id.btn_camera);
        btnCam.setOnClickListener(v -> {
            saveData();
            if(getContext() == null) return;
            // Stops here when AppPermissions.getReadPermissions returns false.
            if(!AppPermissions.getReadPermissions(getActivity())) return;

            // Hides the keyboard while the attachment sheet is open.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
            bottomSheetDialog.setContentView(R.layout.fragment_new_topic_attach_context_menu);
            bottomSheetDialog.setCanceledOnTouchOutside(true);

            LinearLayout btnVideo = (LinearLayout)bottomSheetDialog.findViewById(R.id.ll_video);
            LinearLayout btnPhoto = (LinearLayout)bottomSheetDialog.findViewById(R.id.ll_photo);
            LinearLayout btnBackground = (LinearLayout)bottomSheetDialog.findViewById(R.id.ll_background);
            LinearLayout btnAudio = (LinearLayout)bottomSheetDialog.findViewById(R.id.ll_audio);

            // If any row is missing from the sheet layout, the sheet is not shown.
            if(btnPhoto == null || btnVideo == null || btnBackground == null || btnAudio == null) return;

            btnVideo.setOnClickListener(v1 -> {
                bottomSheetDialog.dismiss();
                if(getActivity() == null) return;
                Intent intent = new Intent(getActivity(), ChooseVideoActivity.class);
                startActivityForResult(intent, REQUEST_CODE_VIDEO);
            });

            btnBackground.setOnClickListener(v1 -> {
                bottomSheetDialog.dismiss();
                if(getActivity() == null) return;
                Intent i = new Intent(getActivity(), ForumBackgroundEditorActivity.class);
                // The editor gets "background.jpg" as the file name; its result path comes back
                // under REQUEST_CODE_BACKGROUND.
                i.putExtra( "fname", "background.jpg");
                startActivityForResult(i, REQUEST_CODE_BACKGROUND);
            });

            btnPhoto.setOnClickListener(v1 -> {
                bottomSheetDialog.dismiss();

                // Multi-select of up to 50 images without a camera entry; the picked images return
                // under REQUEST_CODE_PHOTO.
                ImagePicker.create(ForumNewTopicMsgFragment.this)
                        .folderMode(true) // set folder mode
                        .multi()
                        .limit(50) // max images can be selected
                        .showCamera(false) // show camera or not
                        .theme(ChangeTheme.getStyles())
                        .enableLog(false) // disabling log
                        .language("ru") // setting language of the UI component
                        .start(REQUEST_CODE_PHOTO); // start image picker activity with request code
            });

            btnAudio.setOnClickListener(v1 -> {
                bottomSheetDialog.dismiss();
                Intent intent = new Intent(getActivity(), ChooseAudioActivity.class);
                startActivityForResult(intent, REQUEST_CODE_AUDIO);
            });

            bottomSheetDialog.show();
        });


        mVideoCont = view.findViewById(R.id.video_cont);
        ImageView videoPreview = view.findViewById(R.id.video_preview);
        videoPreview.setOnClickListener(v -> {
            saveData();
            if(getActivity() == null) return;
            Intent intent = new Intent(getActivity(), VideoViewActivity.class);
            // The preview opens the current path under the "fp" extra.
            intent.putExtra("fp", mVideo);
            startActivity(intent);

        });

        View btnRemVideo = mVideoCont.findViewById(R.id.btn_rem);
        btnRemVideo.setOnClickListener(v -> {
            // Clearing the path is enough, because updateVideo hides the preview for an empty
            // value.
            mVideo = "";
            updateVideo();
        });


        // Sets initial visibility from mVideo, which is null on a new instance, so the preview
        // starts hidden.
        updateVideo();

        mBackgroundCont = view.findViewById(R.id.background_cont);
        mBackgroundPreview = view.findViewById(R.id.background_preview);
        mBackgroundPreview.setOnClickListener(v -> {
            saveData();
            if(getActivity() == null) return;

            Intent i = new Intent(getActivity(), ForumBackgroundEditorActivity.class);
            i.putExtra( "fname", "background.jpg");
            startActivityForResult(i, REQUEST_CODE_BACKGROUND);

        });

        View btnRemBackground = mBackgroundCont.findViewById(R.id.btn_rem_background);
        btnRemBackground.setOnClickListener(v -> {
            mBackground = "";
            updateBackground();
        });

        // Shows the saved background again when the view is recreated for the same instance.
        updateBackground();

        mAudioCont = view.findViewById(R.id.audio_cont);
        // Tapping the audio preview reopens the chooser, and its result replaces the current clip.
        mAudioCont.setOnClickListener(v -> {
            saveData();
            if(getActivity() == null) return;
            Intent intent = new Intent(getActivity(), ChooseAudioActivity.class);
            startActivityForResult(intent, REQUEST_CODE_AUDIO);
        });

        View btnRemAudio = mAudioCont.findViewById(R.id.btn_rem_audio);
        btnRemAudio.setOnClickListener(v -> {
            mAudioAttach = null;
            updateAudio();
        });

        updateAudio();
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNickList = new ArrayList<>();
        mAttaches = new ArrayList<>();
        mBackground = "";
    }


    /**
     * Hides first, then shows only for a non-empty path, so every call fully reflects mVideo.
     */
    private void updateVideo() {
        mVideoCont.setVisibility(View.GONE);
        if(mVideo == null || mVideo.equals("")) return;

        mVideoCont.setVisibility(View.VISIBLE);
    }

    private void updateBackground() {
        mBackgroundCont.setVisibility(View.GONE);
        if(mBackground == null || mBackground.equals("")) return;

        mBackgroundCont.setVisibility(View.VISIBLE);
        // The name is taken relative to the app's internal files directory.
        File docsFolder = new File(getContext().getFilesDir() + "/" + mBackground);
        Uri imageUri = Uri.fromFile(docsFolder);
        // Reset first so the view reloads a file that was rewritten under the same name
        mBackgroundPreview.setImageURI(null);
        mBackgroundPreview.setImageURI(imageUri);
    }

    /**
     * Shows the audio preview exactly when a URI is set.
     */
    private void updateAudio() {
        mAudioCont.setVisibility(View.GONE);
        if(mAudioAttach == null) return;

        mAudioCont.setVisibility(View.VISIBLE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each picked image goes through addAttach, which may silently skip one it cannot decode.
        if(requestCode == REQUEST_CODE_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<Image> images = (ArrayList<Image>) ImagePicker.getImages(data);
            for(int i = 0; i<images.size(); i++) {
                addAttach(images.get(i));
            }

            // post defers scrolling until the new previews are added and laid out, so it reaches
            // the real bottom.
            mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));


        } else if(requestCode == REQUEST_CODE_VIDEO) {
            // A cancelled pick keeps the video shown. A result is reset before reading, so a
            // missing extra leaves no video path.
            if(resultCode == Activity.RESULT_OK) {
                try {
                    mVideo = "";
                    mVideo = data.getStringExtra("path");
                    updateVideo();
                } catch (NullPointerException ignored) { }
            }

            // Scrolls to the bottom even when the video pick was cancelled.
            mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));

        } else if(requestCode == REQUEST_CODE_BACKGROUND) {
            // A cancelled edit keeps the background shown. A result is reset before reading, so
            // a missing extra leaves no background name.
            if(resultCode == Activity.RESULT_OK) {
                try {
                    mBackground = "";
                    mBackground = data.getStringExtra("path");
                    updateBackground();
                } catch (NullPointerException ignored) { }
            }
        }  else if(requestCode == REQUEST_CODE_AUDIO && resultCode == Activity.RESULT_OK) {
            try {
                mAudioAttach = null;
                // The clip arrives as the result's data URI, not as an extra.
                mAudioAttach = data.getData();
                updateAudio();
            } catch (NullPointerException ignored) { }
        }
    }


    /**
     * The image is passed with 2048 by 2048 bounds to HandleImage; it joins mAttaches only after
     * that succeeds, so IOException or OutOfMemoryError leaves both the list and the layout
     * unchanged.
     */
    private void addAttach(Image image) {
        try {
            if(getContext() == null || getView() == null) return;

            File file = new File(image.getPath());

            Bitmap bitmap = HandleImage.handleSamplingAndRotationBitmap(getContext(), Uri.fromFile(file), 2048, 2048);

            mAttaches.add(image);

            LinearLayout attachCont = getView().findViewById(R.id.attach_cont);
            // Inflated with no parent and then added to the attachment container below.
            View attachmentView = getLayoutInflater().inflate(R.layout.view_attache_image, null);

            ImageView imgView = (ImageView) attachmentView.findViewById(R.id.img);
            imgView.setImageBitmap(bitmap);

            attachCont.addView(attachmentView);


            View btnRemove = attachmentView.findViewById(R.id.btn_rem);
            btnRemove.setOnClickListener(view -> {
                attachCont.removeView(attachmentView);
                // ArrayList.remove matches by equals and removes the first equal entry.
                mAttaches.remove(image);
            });


        } catch (IOException | OutOfMemoryError ignored) {}
    }


    /**
     * Returns the live list, so later removals are visible to the caller.
     */
    public ArrayList<Image> getAttaches() {
        return mAttaches;
    }
    public String getVideo() {
        return mVideo;
    }

    /**
     * Called by the search dialog; it caches and inserts the nick the same way a tap on a cached
     * entry does.
     */
    public void onChooseNick(String actual_nick) {
        Client client = Client.getInstance(getContext());
        client.addNickCache(actual_nick);
        insertAtCarret(actual_nick+" ");
    }

    /**
     * Replaces the current selection with s. Negative selection values, meaning no cursor, are
     * clamped to 0, and a reversed selection such as 5..2 becomes range 2..5.
     */
    private void insertAtCarret(String s) {
        int start = Math.max(emojiconEditText.getSelectionStart(), 0);
        int end = Math.max(emojiconEditText.getSelectionEnd(), 0);
        emojiconEditText.getText().replace(Math.min(start, end), Math.max(start, end), s,  0, s.length());
    }

    /**
     * Rebuilds the bar with the label first, then the cached nicks; more than ten entries adds the
     * label again at the end, so ten cached nicks give 11 entries, then 12.
     */
    private void showUserSearchButton() {
        mNickList.clear();
        mNickList.add("\u041f\u043e\u0438\u0441\u043a");

        Client client = Client.getInstance(getContext());
        mNickList.addAll(client.getNickCache());

        // Long lists get a second search entry at the end
        if (mNickList.size() > 10) {
            mNickList.add("\u041f\u043e\u0438\u0441\u043a");
        }

        mRecyclerNickViewAdapter.notifyDataSetChanged();

        myRecyclerNickView.setVisibility(View.VISIBLE);
    }

    private void hideUserSearchButton() {
        // Only changes visibility when the bar is shown, since this runs on every text change.
        if (myRecyclerNickView.getVisibility() == View.VISIBLE) {
            myRecyclerNickView.setVisibility(View.GONE);
        }
    }


    /**
     * Needs an attached activity and the wired edit texts; apply writes the preferences without
     * blocking.
     */
    private void saveData() {
        if(getActivity() == null) return;

        if(emojiconEditText.getText() == null) return;

        mMsg = emojiconEditText.getText().toString();
        mTitle = titleEditText.getText().toString();


        SharedPreferences prefs = getActivity().getSharedPreferences("NEW_TOPIC", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("new_topic_msg", mMsg);
        editor.putString("new_topic_title", mTitle);

        editor.apply();
    }

    private void loadData() {
        if(getActivity() == null) return;

        SharedPreferences prefs = getActivity().getSharedPreferences("NEW_TOPIC", Context.MODE_PRIVATE);
        mMsg = prefs.getString("new_topic_msg", "");
        emojiconEditText.setText(mMsg);

        mTitle = prefs.getString("new_topic_title", "");
        titleEditText.setText(mTitle);

        // Opens the keyboard when the title field takes focus.
        if (titleEditText.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Returns the text from the last saveData or loadData, not the live field.
     */
    public String getMsg() {
        return mMsg;
    }
    public String getTitle() {
        return mTitle;
    }
    public String getmBackground() {
        return mBackground;
    }

    public Uri getAudio() {
        return mAudioAttach;
    }
}
