package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import ru.elbedex.www.elbedex.utils.ChangeTheme;
import ru.elbedex.www.elbedex.utils.HandleImage;

/**
 * Picks one image to be used as a background and saves it, downscaled and turned upright, as a
 * JPEG under getFilesDir() with the name passed in "fname" (a topic's "background.jpg", or the
 * user's own forum background ChangeTheme.BACKGROUND_PATH). RESULT_OK carries "path" = that name,
 * relative to getFilesDir(); closing without a picture gives RESULT_CANCELED and leaves the file
 * as it was.
 */
public class ForumBackgroundEditorActivity extends AppActivity {
    public static final String FNAME = "fname";
    public static final String PATH = "path";

    private static final int REQUEST_CODE_PHOTO = 1;
    /**
     * The picture is decoded to about 1280 × 1280 pixels at most, enough for a screen background.
     */
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 85;
    private static final String STATE_IMAGE_PATH = "image_path";

    private String mFname;
    /**
     * The picked file and its decoded picture; both null while nothing is picked.
     */
    private String mImagePath = null;
    private Bitmap mBitmap = null;

    private ImageView mPreview;
    private Button mSubmitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_background_editor);

        mFname = getIntent().getStringExtra(FNAME);
        if (mFname == null || mFname.length() == 0) mFname = "background.jpg";

        mPreview = findViewById(R.id.background_preview);
        mPreview.setOnClickListener(v -> choosePhoto());

        Button btnChange = findViewById(R.id.btn_change);
        btnChange.setOnClickListener(v -> choosePhoto());

        mSubmitBtn = findViewById(R.id.btn_submit);
        mSubmitBtn.setOnClickListener(v -> save());

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        setTitle(getString(R.string.title_background_editor));
        setUpToolbar();

        if (savedInstanceState != null) {
            // After recreation the picked file is decoded again and the picker is not reopened.
            String path = savedInstanceState.getString(STATE_IMAGE_PATH);
            if (path != null) setImage(path);
            updateView();
        } else {
            // The picker opens straight away, as in the other choosers.
            updateView();
            choosePhoto();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_IMAGE_PATH, mImagePath);
    }

    /**
     * Without read permission the system asks for it first; the picker opens once it is granted.
     */
    private void choosePhoto() {
        if (!AppPermissions.getReadPermissions(this)) return;

        // Single mode: one picture.
        ImagePicker.create(this)
                .folderMode(true)
                .showCamera(false)
                .theme(ChangeTheme.getStyles())
                .enableLog(false)
                .language("ru")
                .start(REQUEST_CODE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            choosePhoto();
        } else if (mBitmap == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_CODE_PHOTO) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<Image> images = ImagePicker.getImages(data);
                if (images != null && images.size() > 0 && images.get(0).getPath() != null) {
                    setImage(images.get(0).getPath());
                }
            }
            // Nothing picked at all (the first pick was cancelled): close, the file stays as it was.
            if (mBitmap == null) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
            updateView();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An unreadable file keeps the previous picture and shows a toast.
     */
    private void setImage(String path) {
        try {
            Bitmap bitmap = HandleImage.handleSamplingAndRotationBitmap(getApplicationContext(),
                    Uri.fromFile(new File(path)), MAX_SIDE, MAX_SIDE);
            if (bitmap == null) {
                showToast(R.string.alert_error_not_availible_text);
                return;
            }
            mBitmap = bitmap;
            mImagePath = path;
            mPreview.setImageBitmap(mBitmap);
        } catch (IOException | OutOfMemoryError | SecurityException e) {
            showToast(R.string.alert_error_not_availible_text);
        }
    }

    private void updateView() {
        mSubmitBtn.setVisibility(mBitmap != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Overwrites getFilesDir()/fname and returns its name.
     */
    private void save() {
        if (mBitmap == null) return;

        File file = new File(getFilesDir(), mFname);
        try (FileOutputStream os = new FileOutputStream(file)) {
            if (!mBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os)) throw new IOException("compress");
        } catch (IOException e) {
            showToast(R.string.alert_error_text);
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(PATH, mFname);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void showToast(int resId) {
        Toast toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
