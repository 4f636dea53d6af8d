/*
 * Shows a swipeable set of images whose paths arrive as a string array. It opens at the index
 * given by FILE_N and closes with a vertical swipe-back gesture. The pager's scroll callback keeps
 * mPos and the "n of count" label current, and the download button saves the path at mPos.
 */
package ru.elbedex.www.elbedex;

import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import ru.elbedex.www.elbedex.adapters.ImageAdapter;
import ru.elbedex.www.elbedex.swipeback.SwipeBackActivity;
import ru.elbedex.www.elbedex.utils.SaveFileToDownloads;

public class PhotoViewActivity extends SwipeBackActivity {
    public static final String FILE_PATH = "fp";
    public static final String FILE_N = "n";

    private String[] mAfp;
    private int mCount = 0;
    private int mPos = 0;
    private TextView mPhotoCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme applies when the window is created.
        setTheme(R.style.Theme_Swipe_Back);
        super.onCreate(savedInstanceState);

        // The navigation bar colour is only changed on API 23 and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        }

        setContentView(R.layout.activity_photo_view);

        setDragDirectModeVertical();

        setTitle(getString(R.string.title_view_photo));

        mAfp = getIntent().getStringArrayExtra(FILE_PATH);
        mPos = getIntent().getIntExtra(FILE_N, 0);
        ImageAdapter imageAdapter = new ImageAdapter(this, mAfp);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(imageAdapter);
        // An IllegalArgumentException from an unusable start index is swallowed, so the activity
        // still opens.
        try {
            viewPager.setCurrentItem(mPos);
        } catch (IllegalArgumentException ignored) {
        }
        mCount = mAfp.length;
        mPhotoCount = (TextView) findViewById(R.id.photo_ct);
        ImageView btn_download = (ImageView) findViewById(R.id.btn_download);
        btn_download.setOnClickListener(v -> SaveFileToDownloads.save(this, mAfp[mPos]));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With one photo or none, neither the label nor mPos is ever updated. For position
                // 2 of 5, the label gets 3 and 5.
                if (mCount > 1) {
                    mPos = position;
                    mPhotoCount.setText(getString(R.string.label_photo_pos_text, position + 1, mCount));
                }
            }
            public void onPageSelected(int position) {
            }
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
