/*
 * Edits an existing forum message: its text, its already uploaded image attachments, newly picked
 * gallery images and an optional video, then sends everything to the server. onCreate reads the
 * message from the launching intent and builds a removable preview for each stored attachment. It
 * also wires the attach sheet, the nickname suggestion strip and the submit button. Picked images
 * come back through onActivityResult into mAttachesImage, and a chosen video goes into mVideo and
 * mVideoNew. Typing "@" shows cached nicknames; choosing one there, or through onChooseNick from
 * the search dialog, inserts it at the caret. The submit handler reads this shared state at tap
 * time, so every removal and pick made before the tap reaches the server.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.adapters.RecyclerNickAdapter;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

public class ForumTopicMessageEditorActivity extends AppActivity implements UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {

    /**
     * Let onActivityResult tell the image picker's result apart from the video chooser's.
     */
    private static final int REQUEST_CODE_PHOTO = 1;
    private static final int REQUEST_CODE_VIDEO = 2;

    private EditText mTvMsg;

    public static final String TOPIC_ID = "topic_id";
    public static final String TOPIC_TITLE = "topic_title";
    public static final String TOPIC_WARNING = "warning";
    public static final String TOPIC_TYPE = "topic_type";
    public static final String TOPIC_ACCESS = "topic_access";
    public static final String MSG_N = "msg_n";
    public static final String MSG_TXT = "msg_txt";
    public static final String MSG_ANONYM = "msg_anonym";
    public static final String ATTACHES = "attaches";
    public static final String ATTACHES_PATH = "attaches_path";
    public static final String VIDEO = "video";
    private int mTopicId = 0;
    private int mMsgN = 0;
    /**
     * mAttachesImage holds newly picked images to upload. mAttaches holds the names of attachments
     * already on the server that should be kept; removing a preview takes its name out of this
     * list.
     */
    private ArrayList<Image> mAttachesImage;
    private ArrayList<String> mAttaches;
    /**
     * mVideoName is the server file name of the existing video. mVideo is the path the preview
     * plays: attachesPath plus that name, or a local path after a new pick.
     */
    private String mVideoName;
    private String mVideo;

    /**
     * Three-state video marker. Null means untouched, so the old name is resent. Empty means
     * removed. Any other value is the path of a new video to upload.
     */
    private String mVideoNew = null;
    private RelativeLayout mVideoCont;
    public ScrollView mScrollView;

    public EditText emojiconEditText;
    /**
     * The adapter is built over this same list, so showUserSearchButton refills it in place and
     * then notifies the adapter.
     */
    public ArrayList<String> mNickList;
    public RecyclerView myRecyclerNickView;
    public RecyclerNickAdapter mRecyclerNickViewAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_message_editor);
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle(this.getString(R.string.title_editing));
        mAttachesImage = new ArrayList<>();
        mNickList = new ArrayList<>();

        mVideoCont = findViewById(R.id.video_cont);
        mScrollView = findViewById(R.id.scroll_view);

        //add attach
        ImageView btn_camera = this.findViewById(R.id.btn_camera);
        // Read permission is checked first, and nothing opens without it. The sheet then offers
        // either the video chooser or a folder-mode multi-select image picker limited to 50
        // images.
        btn_camera.setOnClickListener(v -> {
            //add image or video
            if (getApplicationContext() == null) return;
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            boolean r = AppPermissions.getReadPermissions(this);
            if (!r) { //нет прав на чтение
                return;
            }
            final BottomSheetDialog dialog = new BottomSheetDialog(this);
            dialog.setContentView(R.layout.fragment_attach_context_menu);
            dialog.setCanceledOnTouchOutside(true);
            LinearLayout ll_video = dialog.findViewById(R.id.ll_video);
            LinearLayout ll_photo = dialog.findViewById(R.id.ll_photo);
            // If the sheet layout lacks either row, the sheet is not shown at all.
            if (ll_photo == null || ll_video == null) return;
            ll_video.setOnClickListener( (view) -> {
                dialog.dismiss();
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), ChooseVideoActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_VIDEO);
                }
            } );

            ll_photo.setOnClickListener( (view) -> {
                dialog.dismiss();
                ImagePicker.create(this)
                        .folderMode(true) // folder mode
                        .multi() // multi mode
                        .limit(50) // max images can be selected
                        .showCamera(false) // show camera or not
                        .theme(ChangeTheme.getStyles())
                        .enableLog(false) // disabling log
                        .language("ru") // Set image picker language
                        .start(REQUEST_CODE_PHOTO); // start image picker activity with request code
            } );
            dialog.show();
        });



        mTopicId = getIntent().getIntExtra(TOPIC_ID, 0);
        mMsgN = getIntent().getIntExtra(MSG_N, 0);
        String msgTxt = getIntent().getStringExtra(MSG_TXT);
        // attachesPath is the server folder of this message's files. It prefixes the video name
        // and every image name.
        String attachesPath = getIntent().getStringExtra(ATTACHES_PATH);
        mAttaches = getIntent().getStringArrayListExtra(ATTACHES);
        mVideoName = getIntent().getStringExtra(VIDEO);
        // mVideo stays null when there is no video, and updateVideo then keeps the preview hidden.
        if (mVideoName != null && !mVideoName.equals("")) {
            mVideo = attachesPath + mVideoName;
        }

        mTvMsg = findViewById(R.id.emojicon_edit_text);
        mTvMsg.setText(msgTxt);

        //close button
        Button btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(view -> {
            finish();
        });

        //added attaches
        if (mAttaches.size() > 0) {
            for (int i = 0; i < mAttaches.size(); i++) {
                final String a = mAttaches.get(i);
                LinearLayout ll = findViewById(R.id.attach_cont);
                View view = View.inflate(getApplicationContext(), R.layout.view_attache_image, null);
                ImageView image = view.findViewById(R.id.img);
                ll.addView(view);
                Glide.with(getApplicationContext())
                        .load(UrlRequest.DOMAIN + attachesPath + a + (a.contains(".gif") ? ".jpg" : ""))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(image);
                View rem_btn = view.findViewById(R.id.btn_rem);
                // Removes both the view and the name, so the image is not listed among the kept
                // attachments on submit. If names are duplicated, only the first equal entry
                // leaves the list.
                rem_btn.setOnClickListener(v -> {
                    LinearLayout ll_attach = findViewById(R.id.attach_cont);
                    ll_attach.removeView(view);
                    mAttaches.remove(a);
                });
            }
        }

        RelativeLayout video_cont = findViewById(R.id.video_cont);
        ImageView video_preview = findViewById(R.id.video_preview);

        //user search
        emojiconEditText = findViewById(R.id.emojicon_edit_text);
        myRecyclerNickView = findViewById(R.id.recycler_nick_view);

        // Each edit hides the strip and shows it again only if the first inserted character is
        // '@'. Typing "hi @" shows it; the next letter hides it. Deleting at the end makes
        // charAt(start) fall past the text, and the caught exception leaves the strip hidden.
        emojiconEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    hideUserSearchButton();

                    char c = s.charAt(start);
                    if (c == '@') {
                        showUserSearchButton();
                    }
                } catch (IllegalStateException | IndexOutOfBoundsException e) {
                    //error
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        myRecyclerNickView = findViewById(R.id.recycler_nick_view);
        myRecyclerNickView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false));
        // The "Поиск" entry opens the nickname search dialog. Any other entry is added to the
        // client's nickname cache and inserted at the caret followed by a space.
        mRecyclerNickViewAdapter = new RecyclerNickAdapter(ForumTopicMessageEditorActivity.this, mNickList,  (item) -> {
            if (item.equals("Поиск")) {
                new UserSearchNickDialogFragment(ForumTopicMessageEditorActivity.this).show();
            } else {
                Client client = Client.getInstance(getApplicationContext());
                client.addNickCache(item);
                insertAtCarret(item.concat(" "));
            }
        });
        myRecyclerNickView.setAdapter(mRecyclerNickViewAdapter);


        //video preview and removal
        video_preview.setOnClickListener( v -> {
            Intent intent = new Intent(this.getApplication(), VideoViewActivity.class);
            intent.putExtra("fp", this.mVideo);
            this.startActivity(intent);
        });
        View btn_rem_video = video_cont.findViewById(R.id.btn_rem);
        // Clears all three video fields. The empty mVideoNew then makes submit send an empty
        // "video" parameter.
        btn_rem_video.setOnClickListener(view -> {
            this.mVideoName = "";
            this.mVideo = "";
            this.mVideoNew = "";
            this.updateVideo();
        });
        this.updateVideo();

        //submit button
        View submit_loader = findViewById(R.id.submit_loader);
        Button btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

            Client client = Client.getInstance(getApplicationContext());
            // The request carries the new images as uploads, the topic id, the message number n,
            // the text, every kept attachment name, and the video state.
            UrlRequest request = new UrlRequest("/api/forum/action/edit_msg_v125.php", true, client.getAuthCookie());
            if (mAttachesImage.size() > 0)
                request.addImgAttachesImage(getApplicationContext(), mAttachesImage);
            request.addUrlParam("id", "" + mTopicId);
            request.addUrlParam("n", "" + mMsgN);
            if (mTvMsg.getText() != null)
                request.addUrlParam("txt", mTvMsg.getText().toString());
            // Kept names are indexed from 0, so ["x.jpg", "y.png"] becomes aimg_loaded[0]=x.jpg
            // and aimg_loaded[1]=y.png.
            for (int i = 0; i < mAttaches.size(); i++) {
                request.addUrlParam("aimg_loaded[" + i + "]", mAttaches.get(i));
            }
            // A non-empty mVideoNew uploads the new file. An empty one sends video="" (VIDEO is
            // "video" as well). Null resends the unchanged mVideoName.
            if (this.mVideoNew != null) {
                if (!this.mVideoNew.equals(""))
                    request.addVideoAttach(this.mVideoNew);
                else request.addUrlParam("video", "");
            }
            else
                request.addUrlParam(VIDEO, mVideoName);
            request.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject result) {
                    // The form is restored before the reply is inspected, whatever the outcome.
                    btn_submit.setVisibility(View.VISIBLE);
                    submit_loader.setVisibility(View.GONE);
                    v.setClickable(true);
                    if (result != null) {
                        try {
                            String r = result.getString("result");
                            if (r.equals("ok")) {
                                String msg = getString(R.string.msg_saved);
                                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                                toast.show();
                                Intent intent = new Intent();
                                intent.putExtra("data", result.getJSONObject("data").toString());
                                intent.putExtra("id", mTopicId);
                                // Returns the server's data, the topic id and this message's
                                // number n with RESULT_OK.
                                intent.putExtra("n", mMsgN);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // A non-"ok" result shows the server's "text" and keeps the editor
                                // open.
                                String msg = result.getString("text");
                                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } catch (JSONException | NullPointerException | IllegalStateException error) {
                            //error
                        }
                    }
                }

                @Override
                public void onError(Integer error) {
                    try {
                        btn_submit.setVisibility(View.VISIBLE);
                        submit_loader.setVisibility(View.GONE);
                        v.setClickable(true);
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_error_connection), Toast.LENGTH_LONG);
                        toast.show();
                    } catch (NullPointerException | IllegalStateException e) {
                        //error
                    }
                }
            });
            // Hides the button behind the loader and blocks taps until onComplete or onError
            // re-enables it.
            btn_submit.setVisibility(View.GONE);
            submit_loader.setVisibility(View.VISIBLE);
            v.setClickable(false);
            request.exec();
        });
    }

    private void updateVideo() {
        // Hidden by default. Both null and "" keep it hidden.
        mVideoCont.setVisibility(View.GONE);
        if (mVideo != null && !mVideo.equals(""))
            mVideoCont.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Photo results count only when they are OK and carry data. Each picked image gets a
        // preview, then the scroll runs via post so it happens after the new views are laid out.
        if ((requestCode == REQUEST_CODE_PHOTO) && (resultCode == RESULT_OK) && (data != null)) {
            ArrayList<Image> images = (ArrayList<Image>) ImagePicker.getImages(data);
            for (int i = 0; i < images.size(); i++) {
                addAttach(images.get(i));
            }

            mScrollView.post(() -> {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            });

        } else if (requestCode == REQUEST_CODE_VIDEO) { //видео
            // A cancelled pick keeps the video. On RESULT_OK the path is also stored in
            // mVideoNew, so submit uploads it.
            if (resultCode == RESULT_OK) {
                mVideo = "";
                mVideo = data.getStringExtra("path");
                mVideoNew = mVideo;
                this.updateVideo();
            }

            // Scrolls down even when the video pick was cancelled.
            mScrollView.post(() -> {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            });

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onChooseNick(String nickname) {
        Client client = Client.getInstance(getApplicationContext());
        client.addNickCache(nickname);
        insertAtCarret(nickname.concat(" "));
    }
    /**
     * Replaces the selection with input, or inserts at the caret when nothing is selected. A
     * negative position is clamped to 0, which puts the text at the start. min and max handle a
     * selection made backwards, so start 5 and end 2 replace the range 2 to 5.
     */
    private void insertAtCarret(String input) {
        int start = Math.max(emojiconEditText.getSelectionStart(), 0);
        int end = Math.max(emojiconEditText.getSelectionEnd(), 0);
        emojiconEditText.getText().replace(Math.min(start, end), Math.max(start, end), input, 0, input.length());
    }

    /**
     * The search entry goes first, followed by the cached nicknames. With more than 10 entries a
     * second search entry is appended; for example, 12 cached nicknames give 13 entries and then
     * 14.
     */
    private void showUserSearchButton() {
        mNickList.clear();

        mNickList.add("Поиск");
        Client client = Client.getInstance(getApplicationContext());
        mNickList.addAll(client.getNickCache());
        if (mNickList.size() > 10)
            mNickList.add("Поиск");

        mRecyclerNickViewAdapter.notifyDataSetChanged();
        myRecyclerNickView.setVisibility(View.VISIBLE);
    }

    private void hideUserSearchButton() {
        if (myRecyclerNickView.getVisibility() == View.VISIBLE)
            myRecyclerNickView.setVisibility(View.GONE);
    }

    //добавление изображения
    private void addAttach(Image image) {
        // The remove button takes out the same Image object that was added, so only that preview's
        // upload is dropped.
        try {
            mAttachesImage.add(image);
            LinearLayout ll = findViewById(R.id.attach_cont);
            View view = getLayoutInflater().inflate(R.layout.view_attache_image, null);
            ImageView imageView = view.findViewById(R.id.img);
            imageView.setImageURI(Uri.parse(image.getPath()));
            ll.addView(view);
            View rem_btn = view.findViewById(R.id.btn_rem);
            rem_btn.setOnClickListener(v -> {
                LinearLayout ll1 = findViewById(R.id.attach_cont);
                ll1.removeView(view);
                mAttachesImage.remove(image);
            });
        } catch (OutOfMemoryError error) {
            //error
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
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
