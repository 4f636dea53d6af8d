/*
 * Stand-in for the colour picker library's dialog (JitPack only, not served here): a dialog of
 * square colour swatches; tapping one marks it, the positive button hands the marked colour (or
 * the default colour if none was tapped) to the listener.
 */
package com.github.dhaval2404.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.GridLayout;

import com.github.dhaval2404.colorpicker.listener.ColorListener;
import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.github.dhaval2404.colorpicker.model.ColorSwatch;

import java.util.List;

public class MaterialColorPickerDialog {

    public static class Builder {
        private final Context mContext;
        private final String mTitle;
        private final String mPositive;
        private final String mNegative;
        private final ColorListener mListener;
        private final String mDefaultColor;
        private final List<String> mColors;
        private String mSelected;

        /**
         * colorSwatch and colorShape are ignored here and every colour in colors is drawn as a
         * plain square, whereas the library shapes the swatches as asked and falls back to its own
         * palette when no colour list is given; a null list makes show throw here.
         */
        public Builder(Context context, String title, String positiveButton, String negativeButton,
                       ColorListener listener, String defaultColor, ColorSwatch colorSwatch,
                       ColorShape colorShape, List<String> colors) {
            mContext = context;
            mTitle = title;
            mPositive = positiveButton;
            mNegative = negativeButton;
            mListener = listener;
            mDefaultColor = defaultColor;
            mColors = colors;
        }

        public void show() {
            int size = (int) (48 * mContext.getResources().getDisplayMetrics().density);
            GridLayout grid = new GridLayout(mContext);
            grid.setColumnCount(5);
            for (String hex : mColors) {
                View swatch = new View(mContext);
                swatch.setBackgroundColor(Color.parseColor(hex));
                swatch.setContentDescription(hex);
                swatch.setOnClickListener(v -> {
                    mSelected = hex;
                    for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).setAlpha(0.4f);
                    v.setAlpha(1f);
                });
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = size;
                lp.height = size;
                lp.setMargins(size / 8, size / 8, size / 8, size / 8);
                grid.addView(swatch, lp);
            }
            new AlertDialog.Builder(mContext)
                    .setTitle(mTitle)
                    .setView(grid)
                    .setPositiveButton(mPositive, (d, w) -> {
                        String hex = mSelected != null ? mSelected : mDefaultColor;
                        mListener.onColorSelected(Color.parseColor(hex), hex);
                    })
                    .setNegativeButton(mNegative, null)
                    .show();
        }
    }
}
