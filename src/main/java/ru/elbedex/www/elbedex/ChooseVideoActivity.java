package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick one video through the system picker and look at it before sending. The
 * uploader reads a plain file (UrlRequest.sendRequestVideo), so a content Uri is copied into the
 * app's cache dir first. RESULT_OK carries "path", an absolute local file path, and "msg", the text
 * passed in (edited here when a caller passed one).
 */
public class ChooseVideoActivity extends AppActivity {
    public static final String MSG = "msg";
    public static final String PATH = "path";

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes. A larger file is refused and the size warning shown.
     */
    private static final long MAX_FILESIZE = 100L * 1024 * 1024;

    private static final String STATE_PATH = "path";
    private static final String STATE_NAME = "name";
    private static final String STATE_SIZE = "size";
    private static final String STATE_COPIED = "copied";

    /**
     * mPath is the chosen file, null while nothing is chosen. mCopied is true when mPath is a copy
     * made here, which is removed again unless it is handed to the caller.
     */
    private String mPath = null;
    private String mName = "";
    private long mSize = 0;
    private boolean mCopied = false;
    private boolean mCopying = false;
    private boolean mReturned = false;

    private View mWarningSize;
    private View mLoader;
    private View mVideoCont;
    private ImageView mVideoPreview;
    private TextView mVideoName;
    private EditText mInputMsg;
    private Button mChangeBtn;
    private Button mSubmitBtn;

    /**
     * Registered as a field initializer, before the activity starts, as registerForActivityResult
     * requires. Cancelling the first pick closes the screen; cancelling a later one keeps the video
     * already chosen.
     */
    private final ActivityResultLauncher<Intent> mPickLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                        && result.getData().getData() != null) {
                    onVideoPicked(result.getData().getData());
                } else if (mPath == null && !mCopying) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_video);

        mWarningSize = findViewById(R.id.warning_size);
        mLoader = findViewById(R.id.loader);
        mVideoCont = findViewById(R.id.video_cont);
        mVideoPreview = findViewById(R.id.video_preview);
        mVideoName = findViewById(R.id.video_name);

        // The text field shows only when a caller passed the text typed so far.
        mInputMsg = findViewById(R.id.input_msg);
        String msg = getIntent().getStringExtra(MSG);
        if (msg != null) {
            mInputMsg.setText(msg);
            mInputMsg.setSelection(mInputMsg.length());
        } else {
            mInputMsg.setVisibility(View.GONE);
        }

        mVideoPreview.setOnClickListener(v -> {
            if (mPath == null) return;
            Intent intent = new Intent(this, VideoViewActivity.class);
            intent.putExtra(VideoViewActivity.FILE_PATH, mPath);
            startActivity(intent);
        });

        mChangeBtn = findViewById(R.id.btn_change);
        mChangeBtn.setOnClickListener(v -> chooseVideo());

        mSubmitBtn = findViewById(R.id.btn_submit);
        mSubmitBtn.setOnClickListener(v -> {
            if (mPath == null || mCopying) return;
            mReturned = true;
            Intent intent = new Intent();
            intent.putExtra(PATH, mPath);
            intent.putExtra(MSG, mInputMsg.getVisibility() == View.VISIBLE ? mInputMsg.getText().toString() : null);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        setTitle(getString(R.string.title_choose_photo));
        setUpToolbar();

        if (savedInstanceState != null) {
            // After recreation the chosen video comes back and the picker is not opened again.
            mPath = savedInstanceState.getString(STATE_PATH);
            mName = savedInstanceState.getString(STATE_NAME, "");
            mSize = savedInstanceState.getLong(STATE_SIZE, 0);
            mCopied = savedInstanceState.getBoolean(STATE_COPIED, false);
            updateVideo();
        } else {
            // The picker opens as soon as the screen is created, as in ChooseAudioActivity.
            updateVideo();
            chooseVideo();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PATH, mPath);
        outState.putString(STATE_NAME, mName);
        outState.putLong(STATE_SIZE, mSize);
        outState.putBoolean(STATE_COPIED, mCopied);
    }

    private void chooseVideo() {
        if (mCopying) return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mPickLauncher.launch(Intent.createChooser(intent, "Выберите видео"));
    }

    /**
     * A file Uri is used as it is. A content Uri is checked by its reported size and copied on a
     * background thread; the copy is checked again, since a provider may not report a size.
     */
    private void onVideoPicked(final Uri uri) {
        mWarningSize.setVisibility(View.GONE);

        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (!file.exists()) {
                showToast(R.string.alert_error_not_availible_text);
                return;
            }
            if (file.length() > MAX_FILESIZE) {
                mWarningSize.setVisibility(View.VISIBLE);
                return;
            }
            setVideo(file.getAbsolutePath(), file.getName(), file.length(), false);
            return;
        }

        String name = "";
        long size = -1;
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIdx >= 0 && !cursor.isNull(nameIdx)) name = cursor.getString(nameIdx);
                if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            showToast(R.string.alert_error_not_availible_text);
            return;
        }

        if (size > MAX_FILESIZE) {
            mWarningSize.setVisibility(View.VISIBLE);
            return;
        }

        final String fname = name;
        final File out = new File(getCacheDir(), "video_" + System.currentTimeMillis() + extension(uri, name));

        mCopying = true;
        updateVideo();

        new Thread(() -> {
            long copied = copy(uri, out);
            runOnUiThread(() -> {
                mCopying = false;
                if (isFinishing() || isDestroyed()) {
                    out.delete();
                    return;
                }
                if (copied < 0) {
                    out.delete();
                    showToast(R.string.alert_error_not_availible_text);
                } else if (copied > MAX_FILESIZE) {
                    out.delete();
                    mWarningSize.setVisibility(View.VISIBLE);
                } else {
                    setVideo(out.getAbsolutePath(), fname.length() > 0 ? fname : out.getName(), copied, true);
                    return;
                }
                updateVideo();
            });
        }).start();
    }

    /**
     * Returns the number of bytes written, or -1 when the Uri cannot be read. Copying stops once
     * the limit is passed.
     */
    private long copy(Uri uri, File out) {
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) return -1;
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
                total += n;
                if (total > MAX_FILESIZE) break;
            }
            return total;
        } catch (IOException | SecurityException e) {
            return -1;
        }
    }

    /**
     * The extension of the display name, else the one of the MIME type, else ".mp4".
     */
    private String extension(Uri uri, String name) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot < name.length() - 1) return name.substring(dot);
        String type = getContentResolver().getType(uri);
        String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        return ext == null ? ".mp4" : "." + ext;
    }

    /**
     * A copy made here for the previous choice is removed when another video replaces it.
     */
    private void setVideo(String path, String name, long size, boolean copied) {
        if (mCopied && mPath != null && !mPath.equals(path)) new File(mPath).delete();
        mPath = path;
        mName = name;
        mSize = size;
        mCopied = copied;
        updateVideo();
    }

    private void updateVideo() {
        mLoader.setVisibility(mCopying ? View.VISIBLE : View.GONE);
        mChangeBtn.setEnabled(!mCopying);

        if (mPath == null || mCopying) {
            mVideoCont.setVisibility(View.GONE);
            mSubmitBtn.setVisibility(View.GONE);
            return;
        }
        mVideoCont.setVisibility(View.VISIBLE);
        mSubmitBtn.setVisibility(View.VISIBLE);
        mVideoName.setText(mName + " · " + getString(R.string.size_mb, (float) mSize / (1024f * 1024f)));
        // Glide takes a frame of a local video file as the preview.
        Glide.with(this).load(Uri.fromFile(new File(mPath))).fitCenter().into(mVideoPreview);
    }

    private void showToast(int resId) {
        Toast toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onDestroy() {
        // A copy that is not handed to the caller is not needed any more.
        if (isFinishing() && !mReturned && mCopied && mPath != null) new File(mPath).delete();
        super.onDestroy();
    }
}
