/*
 * Lets the user edit a forum topic's title, warning switch and background picture, then posts the
 * changes to the server. onCreate reads the current values from the launching intent, fills the
 * views and wires the buttons. The background editor activity returns a new file name through
 * onActivityResult. mBackground and mBackgroundChange are shared by the remove button,
 * onActivityResult, updateBackground and the submit handler: mBackground decides what the preview
 * shows, and mBackgroundChange tells the server whether the picture is kept, replaced or deleted.
 * On an "ok" reply the activity hands the server's data back with RESULT_OK and finishes.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

public class ForumTopicMainEditorActivity extends AppActivity {

    private Button mBtnAddBackground;
    private RelativeLayout mBackgroundCont;
    private ImageView mBackgroundPreview;
    private SwitchCompat mCBWarning;

    /**
     * Matched in onActivityResult to recognise results coming back from the background editor.
     */
    private static final int REQUEST_CODE_BACKGROUND = 3; //для редактора фона

    private TextView mTvTitle;
    /**
     * Intent extra keys under which the caller passes the topic's current state.
     */
    public static final String TOPIC_ID = "topic_id";
    public static final String TOPIC_TITLE = "topic_title";
    public static final String TOPIC_WARNING = "warning";
    public static final String TOPIC_TYPE = "topic_type";
    public static final String TOPIC_BACKGROUND = "topic_background";
    public static final String TOPIC_ACCESS = "topic_access";
    private int mTopicId = 0;
    /**
     * Holds one of three things: a server picture already prefixed with UrlRequest.DOMAIN, a file
     * name under getFilesDir() returned by the editor, or an empty value for no picture.
     * updateBackground tells the first two apart by an "http" start.
     */
    private String mBackground;
    /**
     * True only when the topic arrived with a background from the server, so removing it has to be
     * reported as a deletion.
     */
    private Boolean mBackgroundDid = false;
    /**
     * Sent as the "background" parameter. onActivityResult sets it to 1, and the remove button
     * sets it to 2 or 0.
     */
    private int mBackgroundChange = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_topic_editor);
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle(this.getString(R.string.title_editing));

        // The topic id defaults to 0 when the extra is absent.
        mTopicId = getIntent().getIntExtra(TOPIC_ID, 0);
        String topicTitle = getIntent().getStringExtra(TOPIC_TITLE);
        boolean topicWarn = getIntent().getBooleanExtra(TOPIC_WARNING, false);
        mBackground = getIntent().getStringExtra(TOPIC_BACKGROUND);
        // A non-empty server path is prefixed with UrlRequest.DOMAIN, and that prefixed value is
        // what updateBackground later tests for an "http" start.
        if (!mBackground.equals("")) {
            mBackgroundDid = true;
            mBackground = UrlRequest.DOMAIN +  mBackground;
        }

        mCBWarning = findViewById(R.id.checkBoxWarning);
        mCBWarning.setChecked(topicWarn);

        mTvTitle = findViewById(R.id.input_title);
        mTvTitle.setText(topicTitle);

        mBackgroundCont = findViewById(R.id.background_cont);
        mBackgroundPreview = findViewById(R.id.background_preview);
        mBtnAddBackground = findViewById(R.id.btn_add_background);
        // The add button and a tap on the preview open the same editor and ask it for the file
        // name "background.jpg". Its answer comes back through onActivityResult under
        // REQUEST_CODE_BACKGROUND.
        mBtnAddBackground.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), ForumBackgroundEditorActivity.class);
            intent.putExtra("fname", "background.jpg");
            startActivityForResult(intent, REQUEST_CODE_BACKGROUND);
        });
        mBackgroundPreview.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), ForumBackgroundEditorActivity.class);
            intent.putExtra("fname", "background.jpg");
            startActivityForResult(intent, REQUEST_CODE_BACKGROUND);
        });
        View btnRem = mBackgroundCont.findViewById(R.id.btn_rem_background);
        btnRem.setOnClickListener(v -> {
            // Removing a picture that came from the server must request deletion (2). Removing one
            // that was only picked in this session returns to "no change" (0), because the server
            // never had it. For example, a topic with no background where the user adds one and
            // then removes it submits 0.
            if (mBackgroundDid) mBackgroundChange = 2;
            else mBackgroundChange = 0;
            mBackground = "";
            updateBackground();
        });
        // Shows the starting state: the preview if the topic already had a background, otherwise
        // the add button.
        updateBackground();

        //close button
        Button btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(view -> {
            finish();
        });

        //submit button
        View submit_loader = findViewById(R.id.submit_loader);
        Button btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(v -> {
            // Hides the soft keyboard before sending.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

            Client client = Client.getInstance(getApplicationContext());
            // Authenticated request carrying the topic id, the current title text, the warning
            // switch as 1 or 0, and the background change code.
            UrlRequest request = new UrlRequest("/api/forum/action/edit_topic.php", true, client.getAuthCookie());
            request.addUrlParam("id", "" + mTopicId);
            request.addUrlParam("title", "" + mTvTitle.getText().toString());
            request.addUrlParam("warning", "" + (mCBWarning.isChecked() ? 1 : 0));
            request.addUrlParam("background", "" + mBackgroundChange);
            // Only a newly edited file is attached. Its URI is built from the app's private files
            // directory plus the name the editor returned.
            if (mBackgroundChange == 1) { //0 - без изменений, 1 - новый файл, 2 - удалить
                Uri uri = Uri.fromFile(new File(getApplicationContext().getFilesDir() + "/" + mBackground));
                request.addImgAttachesImageUri(getApplicationContext(), uri);
            }

            request.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject result) {
                    // The button, loader and clickability are restored before the reply is
                    // inspected, so the form comes back whatever the outcome.
                    btn_submit.setVisibility(View.VISIBLE);
                    submit_loader.setVisibility(View.GONE);
                    v.setClickable(true);
                    // A null result leaves the form open with no message.
                    if (result != null) {
                        try {
                            String r = result.getString("result");
                            // On "ok", the caller receives the server's "data" object as a JSON
                            // string, the topic id, and n = 0. The message editor sends its own
                            // message number in that slot instead.
                            if (r.equals("ok")) {
                                String msg = getString(R.string.msg_saved);
                                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                                toast.show();
                                Intent intent = new Intent();
                                intent.putExtra("data", result.getJSONObject("data").toString());
                                intent.putExtra("id", mTopicId);
                                intent.putExtra("n", 0);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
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
            // Swaps the button for the loader and blocks further taps on it before exec, so one
            // tap sends one request until a reply re-enables it.
            btn_submit.setVisibility(View.GONE);
            submit_loader.setVisibility(View.VISIBLE);
            v.setClickable(false);
            request.exec();
        });
    }


    //связанные с фоновой иллюстрацией процедуры
    private void updateBackground() {
        // A null or empty value means there is no picture: the preview container is hidden and the
        // add button is offered.
        if (mBackground == null || mBackground.equals("")) {
            mBackgroundCont.setVisibility(View.GONE);
            mBtnAddBackground.setVisibility(View.VISIBLE);
        } else {
            mBackgroundCont.setVisibility(View.VISIBLE);
            mBtnAddBackground.setVisibility(View.GONE);
            // Clears the previous image first so the old picture is not left showing while the new
            // one loads.
            mBackgroundPreview.setImageBitmap(null);
            // Remote values are loaded by Glide with automatic disk caching. Local names are
            // resolved under getFilesDir() and set directly on the view.
            if (mBackground.startsWith("http")) {
                Glide.with(getApplicationContext())
                        .load(mBackground)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(mBackgroundPreview);
            } else {
                Uri uri = Uri.fromFile(new File(getFilesDir() + "/" + mBackground));
                mBackgroundPreview.setImageURI(uri);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_BACKGROUND) { //фоновое изображение
            // A cancelled edit keeps the background and its change as they were. RESULT_OK sets
            // it again and marks the change as 1.
            if (resultCode == RESULT_OK) {
                mBackground = "";
                try {
                    // The "path" extra is a file name relative to getFilesDir(), which matches
                    // what updateBackground and the submit handler expect.
                    mBackground = data.getStringExtra("path");
                    mBackgroundChange = 1; //загружен новый файл
                    updateBackground();
                } catch (NullPointerException error) {
                }
            }
        } else {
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

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
