/*
 * Pages a ViewPager through Bitmaps that are already decoded, using the same photo_view_item
 * layout as the string-based pager. Each bitmap goes straight into the zoomable view, so nothing
 * is loaded and the progress bar is hidden at once. The caller's list is held by reference rather
 * than copied, so its later changes affect getCount and any newly created pages.
 */
package ru.elbedex.www.elbedex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import ru.elbedex.www.elbedex.R;

public class ImageObjAdapter extends PagerAdapter {
    private final ArrayList<Bitmap> mListFp;
    private final LayoutInflater mLayoutInflater;
    private final AppCompatActivity context;

    public ImageObjAdapter(AppCompatActivity context, ArrayList<Bitmap> list) {
        this.context = context;
        mListFp = list;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mListFp.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.photo_view_item, container, false);

        final SubsamplingScaleImageView imageView = itemView.findViewById(R.id.imageView);
        final GifImageView imageViewGif = itemView.findViewById(R.id.imageViewGif);
        final ProgressBar loader = itemView.findViewById(R.id.loading);
        loader.setVisibility(View.GONE);

        //добавляем в контейнер
        container.addView(itemView);

        // If setting the bitmap throws NullPointerException or OutOfMemoryError, the page is still
        // returned, with both views left at the layout's default visibility.
        try {
            imageView.setImage(ImageSource.bitmap(mListFp.get(position)));
            imageViewGif.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        } catch (NullPointerException ignored) {
        } catch (OutOfMemoryError ignored) {}

        String contentDescription = context.getString(R.string.image_view_num, position + 1);
        imageViewGif.setContentDescription(contentDescription);
        imageView.setContentDescription(contentDescription);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page root must be a RelativeLayout, or this cast fails.
        container.removeView((RelativeLayout) object);
    }
}
