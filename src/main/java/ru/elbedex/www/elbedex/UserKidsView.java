/*
 * Horizontal row of small icons, one per character of a kids string, where "1" selects the dark
 * icon and any other character the regular one.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class UserKidsView extends LinearLayout
{
    private final LayoutInflater mInflater;

    public UserKidsView (Context context)
    {
        super (context);
        mInflater = LayoutInflater.from (context);
        init();
    }
    public UserKidsView (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        mInflater = LayoutInflater.from (context);
        init();
    }
    public UserKidsView (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super (context, attrs, defStyleAttr);
        mInflater = LayoutInflater.from (context);
        init();
    }

    private void init()
    {
        mInflater.inflate (R.layout.user_kids_view, this);
    }
    /**
     * Rebuilds the row, e.g. "102" gives dark, regular, regular icons; removeAllViews first also
     * drops what init inflated.
     */
    public void setKids (String kids)
    {
        //remove child
        removeAllViews();
        //set kids image
        for (String kid: kids.split (""))
        {
            // Skips empty pieces the split can yield, e.g. "".split("") returns one empty string,
            // giving no icons.
            if (kid.length() > 0)
            {
            AppCompatImageView image = new AppCompatImageView (getContext());
            image.setImageResource (kid.equals ("1") ? R.drawable.ic_user_kids_dark : R.drawable.ic_user_kids);

            // Added before sizing because a new view has no LayoutParams until addView gives it
            // default ones.
            this.addView (image);
            // 10 dp converted with the system density, e.g. 30 px at density 3.0.
            image.getLayoutParams().width = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
            image.getLayoutParams().height = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
            }
        }
    }
}
