package ru.elbedex.www.elbedex.swipeback;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that the user closes by dragging its content up or down, once vertical mode is on.
 * The content follows the finger; a drag past a quarter of the height finishes the activity,
 * a shorter one springs back. The activity's theme should be translucent, so what lies below
 * shows while dragging.
 */
public class SwipeBackActivity extends AppCompatActivity {
    private boolean mVertical = false;
    private boolean mDragging = false;
    private float mDownX;
    private float mDownY;

    public void setDragDirectModeVertical() {
        mVertical = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mVertical) return super.dispatchTouchEvent(ev);
        View content = findViewById(android.R.id.content);
        float dy = ev.getRawY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float slop = 24 * getResources().getDisplayMetrics().density;
                if (!mDragging && Math.abs(dy) > slop && Math.abs(dy) > Math.abs(ev.getRawX() - mDownX)) {
                    mDragging = true;
                    // the views below stop tracking this gesture
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    content.setTranslationY(dy);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dy) > content.getHeight() / 4f) {
                        finish();
                        overridePendingTransition(0, android.R.anim.fade_out);
                    } else {
                        content.animate().translationY(0).setDuration(150).start();
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
