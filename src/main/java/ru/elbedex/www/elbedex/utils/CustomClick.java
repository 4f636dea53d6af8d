/*
 * Turns raw touches on a view into click and long-press callbacks. A down event arms a 500 ms
 * long-press timer, and a move beyond 10 pixels or any release cancels it. A release that arrives
 * while the click is still enabled fires onClick. Whenever neither callback takes the gesture, it
 * sets interceptLock on the supplied ScrollViewSwipe and returns false.
 */
package ru.elbedex.www.elbedex.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class CustomClick implements View.OnTouchListener {
    private final ScrollViewSwipe mScrollView;
    private final Handler handler = new Handler();
    private boolean longClicked = false;
    private boolean clickEnabled = true;
    private final onClickListener mOnClickListener;
    private float x, y;

    /**
     * Runs on the handler 500 ms after a down. It fires onLongClick only if no move or earlier
     * release has disabled the click, and it then disables the click so the later up does not also
     * fire onClick.
     */
    private final Runnable runnable =
            new Runnable() {
                @Override
                public void run() {
                    if (clickEnabled) {
                        longClicked = true;
                        clickEnabled = false;
                        mOnClickListener.onLongClick();
                    }
                }
            };

    public CustomClick(ScrollViewSwipe mScrollView, onClickListener mOnClickListener) {
        this.mOnClickListener = mOnClickListener;
        this.mScrollView = mScrollView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clickEnabled = true;
                longClicked = false;
                x = event.getRawX();
                y = event.getRawY();
                handler.postDelayed(runnable, 500);
                return true;

            case MotionEvent.ACTION_MOVE:
                // Small finger jitter does not cancel the click
                if (Math.abs(Math.abs(x) - Math.abs(event.getRawX())) < 10 && Math.abs(Math.abs(y) - Math.abs(event.getRawY())) < 10)
                    return true;
                else clickEnabled = false;
                handler.removeCallbacks(runnable);
            // A larger move falls through here with clickEnabled false, so it returns true if a
            // long press already fired and otherwise hands the gesture to the scroll view.
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(runnable);
                if (clickEnabled) {
                    mOnClickListener.onClick();
                    return true;
                }
                else if (longClicked)
                    return true;
                else {
                    mScrollView.interceptLock = true;
                    return false;
                }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch drops its pending long press.
                handler.removeCallbacks(runnable);
        }
        mScrollView.interceptLock = true;
        return false;
    }

    public interface onClickListener {
        void onLongClick();

        void onClick();
    }
}
