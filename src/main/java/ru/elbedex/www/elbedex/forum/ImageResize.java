/*
 * An image view that takes the full width offered by its parent and derives its height from the
 * drawable's aspect ratio, limited to 1.5 times that width. Without a drawable it measures
 * normally.
 */
package ru.elbedex.www.elbedex.forum;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageResize extends AppCompatImageView {

    public ImageResize(Context context) {
        super(context);
    }

    public ImageResize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageResize(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        if (drawable != null) {
            // The spec's size is used whatever its mode, so the view always claims the whole
            // offered width.
            int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int drw_w = drawable.getIntrinsicWidth();
            int drw_h = drawable.getIntrinsicHeight();
            // For example, a 400x800 drawable in a 1000 px width gives a ratio of 2.0 and a height
            // of 2000, which the cap below reduces to 1500. An 800x400 drawable gives 500.
            float coeff = ((float) drw_h / drw_w);

            int height = (int)(parentWidth * coeff);

            if (height > (parentWidth * 1.5)) {
                height = (int) (parentWidth * 1.5);
            }

            setMeasuredDimension(parentWidth, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
