/*
 * Stand-in for the image picker library's ImagePicker (JitPack only, not served here): builds
 * the request and starts ImagePickerActivity for a result; getImages reads the chosen images
 * back from that result.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    static final String EXTRA_MULTI = "multi";
    static final String EXTRA_LIMIT = "limit";
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_SELECTED_IMAGES = "selectedImages";

    private final Activity mActivity;
    private final Fragment mFragment;
    private boolean mMulti = false;
    private int mLimit = 1;
    private int mTheme = 0;

    private ImagePicker(Activity activity, Fragment fragment) {
        mActivity = activity;
        mFragment = fragment;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity, null);
    }

    public static ImagePicker create(Fragment fragment) {
        return new ImagePicker(null, fragment);
    }

    /** Images are listed flat; kept for the callers. */
    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker multi() {
        mMulti = true;
        return this;
    }

    public ImagePicker limit(int limit) {
        mLimit = limit;
        return this;
    }

    /** There is no camera here; kept for the callers. */
    public ImagePicker showCamera(boolean show) {
        return this;
    }

    public ImagePicker theme(int theme) {
        mTheme = theme;
        return this;
    }

    /**
     * The flag is ignored here and nothing is logged, whereas the library uses it to turn on the
     * picker's own logging.
     */
    public ImagePicker enableLog(boolean enable) {
        return this;
    }

    /**
     * The language is ignored here, so the screen keeps its fixed Russian labels, whereas the
     * library sets the picker's locale from it.
     */
    public ImagePicker language(String language) {
        return this;
    }

    public void start(int requestCode) {
        Activity activity = mActivity != null ? mActivity : mFragment.requireActivity();
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_MULTI, mMulti);
        intent.putExtra(EXTRA_LIMIT, mMulti ? mLimit : 1);
        intent.putExtra(EXTRA_THEME, mTheme);
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static List<Image> getImages(Intent data) {
        if (data == null) return null;
        ArrayList<Image> images = data.getParcelableArrayListExtra(EXTRA_SELECTED_IMAGES);
        return images;
    }
}
