package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.elbedex.www.elbedex.utils.ChangeTheme;

/**
 * Picks photos for a message that is sent as soon as this screen returns (forum topic, private
 * dialog). The text typed so far comes in as "msg" and can be edited here. RESULT_OK carries
 * "aimg", the chosen images (never null), and "msg"; closing without photos gives RESULT_CANCELED.
 */
public class ChoosePhotoActivity extends AppActivity {
    public static final String MSG = "msg";
    public static final String AIMG = "aimg";

    private static final int REQUEST_CODE_PHOTO = 1;
    /**
     * Same cap as the other pickers of the app.
     */
    private static final int MAX_PHOTO = 50;

    private ArrayList<Image> mImages;
    private ViewGroup mAttachCont;
    private EditText mInputMsg;
    private Button mChangeBtn;
    private Button mSubmitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_photo);

        mImages = new ArrayList<>();
        mAttachCont = findViewById(R.id.attach_cont);

        // The text field shows only when a caller passed the text typed so far.
        mInputMsg = findViewById(R.id.input_msg);
        String msg = getIntent().getStringExtra(MSG);
        if (msg != null) {
            mInputMsg.setText(msg);
            mInputMsg.setSelection(mInputMsg.length());
        } else {
            mInputMsg.setVisibility(View.GONE);
        }

        mChangeBtn = findViewById(R.id.btn_change);
        mChangeBtn.setOnClickListener(v -> choosePhoto());

        mSubmitBtn = findViewById(R.id.btn_submit);
        mSubmitBtn.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra(AIMG, mImages);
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
            // After recreation the chosen photos come back and the picker is not opened again.
            ArrayList<Image> images = savedInstanceState.getParcelableArrayList(AIMG);
            if (images != null) {
                for (int i = 0; i < images.size(); i++) addAttach(images.get(i));
            }
            updateButtons();
        } else {
            // The picker opens straight away, as in the other choosers.
            updateButtons();
            choosePhoto();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(AIMG, mImages);
    }

    private void choosePhoto() {
        int limit = MAX_PHOTO - mImages.size();
        if (limit <= 0) return;

        ImagePicker.create(this)
                .folderMode(true)
                .multi()
                .limit(limit)
                .showCamera(false)
                .theme(ChangeTheme.getStyles())
                .enableLog(false)
                .language("ru")
                .start(REQUEST_CODE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_CODE_PHOTO) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<Image> images = ImagePicker.getImages(data);
                if (images != null) {
                    for (int i = 0; i < images.size(); i++) addAttach(images.get(i));
                }
            }
            // Nothing chosen at all (the first pick was cancelled): the screen has no use, close it.
            if (mImages.size() == 0) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
            updateButtons();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adds a preview with its remove button. A file already in the list is skipped, so picking it
     * twice does not send it twice.
     */
    private void addAttach(final Image image) {
        if (image == null || image.getPath() == null) return;
        for (int i = 0; i < mImages.size(); i++) {
            if (image.getPath().equals(mImages.get(i).getPath())) return;
        }
        if (mImages.size() >= MAX_PHOTO) return;

        mImages.add(image);

        final View view = getLayoutInflater().inflate(R.layout.view_attache_image, mAttachCont, false);
        ImageView imageView = view.findViewById(R.id.img);
        Glide.with(this).load(new File(image.getPath())).centerCrop().into(imageView);
        mAttachCont.addView(view);

        View btnRem = view.findViewById(R.id.btn_rem);
        btnRem.setOnClickListener(v -> {
            mAttachCont.removeView(view);
            mImages.remove(image);
            updateButtons();
        });
    }

    /**
     * Submit needs at least one photo; adding stops at the cap.
     */
    private void updateButtons() {
        mSubmitBtn.setVisibility(mImages.size() > 0 ? View.VISIBLE : View.GONE);
        mChangeBtn.setVisibility(mImages.size() < MAX_PHOTO ? View.VISIBLE : View.GONE);
    }
}
