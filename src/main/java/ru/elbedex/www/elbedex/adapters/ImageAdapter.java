/*
 * Feeds a ViewPager with one page per image string, choosing how to load each image from the
 * string itself. Each page inflates photo_view_item, which holds a zoomable
 * SubsamplingScaleImageView, a GifImageView and a progress bar. instantiateItem makes one of the
 * two image views visible and hides the loader once content is set. Strings starting with "http"
 * are fetched through Glide, as a GIF when they contain ".gif" and otherwise as a bitmap handed to
 * the scale view. Other strings are treated as local URIs. The page view itself is the key object
 * that isViewFromObject and destroyItem work with.
 */
package ru.elbedex.www.elbedex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import ru.elbedex.www.elbedex.R;

public class ImageAdapter extends PagerAdapter {
    private final List<String> mListFp;
    private final LayoutInflater mLayoutInflater;
    private final AppCompatActivity context;

    public ImageAdapter(AppCompatActivity context, String[] list) {
        this.context = context;
        mListFp = new ArrayList<>();
        // The array's elements are copied into a new list, so later changes to the caller's array
        // do not reach the pager.
        Collections.addAll(mListFp, list);

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mListFp.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view as its key, so identity comparison is
        // enough to match a page to its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.photo_view_item, container, false);

        final SubsamplingScaleImageView imageView = itemView.findViewById(R.id.imageView);
        final GifImageView imageViewGif = itemView.findViewById(R.id.imageViewGif);
        final ProgressBar loader = itemView.findViewById(R.id.loading);

        // The loader stays visible until a loaded image switches the views. Local images hide it
        // immediately below.
        loader.setVisibility(View.VISIBLE);

        //добавляем в контейнер
        container.addView(itemView);

        // Matching the "http" prefix also covers "https" addresses.
        if (mListFp.get(position).startsWith("http")) {
            // ".gif" may appear anywhere in the string, so an address such as ".../a.gif?s=1"
            // still takes the GIF branch.
            if (mListFp.get(position).contains(".gif")) {
                Glide.with(context)
                        .asGif()
                        .load(mListFp.get(position))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .listener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide. Nothing here
                                // hides the loader or changes the views' visibility on failure.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                imageView.setVisibility(View.GONE);
                                imageViewGif.setVisibility(View.VISIBLE);
                                loader.setVisibility(View.GONE);
                                // Returning false lets Glide still put the drawable into
                                // imageViewGif. This listener only switches visibility.
                                return false;
                            }
                        })
                        .into(imageViewGif);
            } else {
                // SubsamplingScaleImageView is not an ImageView, so a CustomTarget receives the
                // decoded bitmap and passes it in through ImageSource.bitmap.
                Glide.with(context)
                        .asBitmap()
                        .load(mListFp.get(position))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                imageView.setImage(ImageSource.bitmap(resource));
                                imageViewGif.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                                loader.setVisibility(View.GONE);
                            }

                            // Left empty, so the scale view is not touched when Glide clears the
                            // request.
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
            }
        } else {
            if (mListFp.get(position).contains(".gif")) {
                imageViewGif.setImageURI(Uri.parse(mListFp.get(position)));
                imageView.setVisibility(View.GONE);
                imageViewGif.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
            } else {
                imageView.setImage(ImageSource.uri(mListFp.get(position)));
                imageViewGif.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
            }
        }

        // Numbering is one-based for accessibility, so page 0 is announced as image 1.
        String contentDescription = context.getString(R.string.image_view_num, position + 1);
        imageViewGif.setContentDescription(contentDescription);
        imageView.setContentDescription(contentDescription);

        // Only the scale view gets this listener, so tapping a GIF page does not close the screen.
        // Finishing with a zero enter animation and fade_out makes the screen fade away.
        imageView.setOnClickListener(view -> {
            context.finish();
            context.overridePendingTransition(0, R.anim.fade_out);
        });

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This cast requires the root of photo_view_item to be a RelativeLayout. Any other root
        // throws ClassCastException here.
        container.removeView((RelativeLayout) object);
    }
}
