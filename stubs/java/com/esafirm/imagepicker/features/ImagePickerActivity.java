/*
 * Stand-in for the image picker library's screen (JitPack only, not served here): lists the image
 * files of the device's Pictures and DCIM folders, lets the user tick up to the limit and returns
 * them as Image objects with their file paths.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ImagePickerActivity extends Activity {
    private final ArrayList<File> mFiles = new ArrayList<>();
    private ListView mList;
    private int mLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(ImagePicker.EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        setTitle("Фото");
        mLimit = getIntent().getIntExtra(ImagePicker.EXTRA_LIMIT, 1);

        // Images are found by walking the public Pictures and DCIM folders on disk and listing
        // each file by name, whereas the library queries the media store and groups images by
        // folder; files elsewhere, or in folders that cannot be listed, never appear.
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        ArrayList<String> names = new ArrayList<>();
        for (File f : mFiles) names.add(f.getName());

        mList = new ListView(this);
        mList.setChoiceMode(getIntent().getBooleanExtra(ImagePicker.EXTRA_MULTI, false)
                ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        mList.setOnItemClickListener((parent, view, position, id) -> {
            if (mList.getCheckedItemCount() > mLimit) {
                mList.setItemChecked(position, false);
                Toast.makeText(this, "Не больше " + mLimit, Toast.LENGTH_SHORT).show();
            }
        });

        Button done = new Button(this);
        done.setText("Готово");
        done.setOnClickListener(v -> done());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void collect(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (f.isDirectory()) collect(f);
            else if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif")) mFiles.add(f);
        }
    }

    private void done() {
        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; i < mFiles.size(); i++) {
            if (mList.isItemChecked(i)) {
                File f = mFiles.get(i);
                // The id here is the file's position in this list, not the media store id that the
                // library's images carry.
                images.add(new Image(i, f.getName(), f.getAbsolutePath()));
            }
        }
        if (images.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_SELECTED_IMAGES, images));
        }
        finish();
    }
}
