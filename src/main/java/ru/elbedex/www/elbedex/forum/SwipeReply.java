/*
 * Turns a right swipe on a RecyclerView item into a reply gesture. The item is held at about 100dp
 * and never removed, and a reply icon is drawn in the space behind it. During a swipe, onChildDraw
 * puts a touch listener on the RecyclerView. On release or cancel, that listener sets swipeBack so
 * convertToAbsoluteDirection returns 0 and the item springs back, and it fires showReplyUI if the
 * item was pulled at least 70dp. drawReplyButton animates the icon with a progress value that
 * grows or shrinks over time across redraws.
 */
package ru.elbedex.www.elbedex.forum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ru.elbedex.www.elbedex.R;

public class SwipeReply extends ItemTouchHelper.Callback {

    private float density;
    private Drawable shareRound;
    private Drawable imageDrawable;
    private View mView;

    private final Context context;
    public interface SwipeControllerActions {
        void showReplyUI(int position);
    }
    private final SwipeControllerActions swipeControllerActions;

    /**
     * dX is the last offset passed to the default drawing. It lets onChildDraw tell a further pull
     * from a move back. replyButtonProgress runs from 0 to 1 and drives the icon's size and
     * transparency.
     */
    private float dX = 0;
    private float replyButtonProgress = 0;
    private long lastReplyButtonAnimationTime = 0;
    private boolean swipeBack = false;
    private boolean isVibrate = false;
    private boolean startTracking = false;
    private RecyclerView.ViewHolder currentItemViewHolder;


    public SwipeReply(Context context, SwipeControllerActions swipeControllerActions){
        super();

        this.context = context;
        this.swipeControllerActions = swipeControllerActions;

        // 1 marks density as not yet read. dp replaces it with the real display density on first
        // use.
        density = 1;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // mView is also read by onChildDraw and the drawing code, so this must run before the
        // first draw for the item. Both drawables are loaded again on each call.
        mView = viewHolder.itemView;
        imageDrawable = context.getDrawable(R.drawable.ic_reply_white);                 // иконка ответа в кружочке
        shareRound = context.getDrawable(R.drawable.background_round_white_30);           // кружочек под иконкой

        // Only rightward swipes are allowed, and dragging is disabled.
        return makeMovementFlags(0, ItemTouchHelper.RIGHT);
    }


    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // The flag is cleared as it is read, so only the release check after the finger lifts
        // blocks the swipe. The item then returns instead of being swiped away.
        if (swipeBack) {
            swipeBack = false;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }


    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            setTouchListener(recyclerView, viewHolder);
        }

        // The default drawing moves the item only while it is under 100dp or moving back left.
        // Beyond that the item stays still while the finger keeps going.
        if (mView.getTranslationX() < convertTodp(100) || dX < this.dX) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            this.dX = dX;
            startTracking = true;
        }
        // The icon is drawn on every frame, including ones where the item itself did not move.
        currentItemViewHolder = viewHolder;
        drawReplyButton(c);
    }


    private void setTouchListener(RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        recyclerView.setOnTouchListener((v, event) -> {
            // Returns false so ItemTouchHelper still gets the event.
            swipeBack = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
            if (swipeBack) {
                // The reply fires only if the item was pulled at least 70dp at release.
                if (Math.abs(mView.getTranslationX()) >= convertTodp(70)) {
                    swipeControllerActions.showReplyUI(viewHolder.getAdapterPosition());
                }
            }
            return false;
        });
    }



    private void drawReplyButton(Canvas canvas) {
        if(currentItemViewHolder == null) {
            return;
        }

        float translationX = mView.getTranslationX();

        long newTime = System.currentTimeMillis();
        // Frame time is capped at 17ms so a long gap between draws does not jump the animation.
        long dt = Math.min(17, newTime - lastReplyButtonAnimationTime);
        lastReplyButtonAnimationTime = newTime;

        // At or past 30dp the icon grows. At 0 everything resets. In between it shrinks back,
        // invalidating the view each step until progress settles.
        boolean showing = translationX >= convertTodp(30);
        if (showing) {
            if (replyButtonProgress < 1.0f) {
                // At 17ms per frame, a full 0-to-1 run takes about 180ms. Shrinking snaps to 0
                // below 0.1.
                replyButtonProgress += dt / 180.0f;
                if (replyButtonProgress > 1.0f) {
                    replyButtonProgress = 1.0f;
                } else {
                    mView.invalidate();
                }
            }
        } else if (translationX <= 0.0f) {
            replyButtonProgress = 0f;
            startTracking = false;
            isVibrate = false;
        } else {
            if (replyButtonProgress > 0.0f) {
                replyButtonProgress -= dt / 180.0f;
                if (replyButtonProgress < 0.1f) {
                    replyButtonProgress = 0f;
                } else {
                    mView.invalidate();
                }
            }
        }

        int alpha;
        int roundAlpha;
        float scale;
        if (showing) {
            // When showing, the icon overshoots then settles. Progress 0.4 gives scale 0.6, alpha
            // 127 and circle alpha 75. Progress 0.9 gives scale 1.1, alpha 255 and circle alpha
            // 150.
            if (replyButtonProgress <= 0.8f) {
                scale = 1.2f * (replyButtonProgress / 0.8f);
            } else {
                scale = 1.2f - 0.2f * ((replyButtonProgress - 0.8f) / 0.2f);
            }
            alpha = (int) Math.min(255f, 255f * (replyButtonProgress / 0.8f));
            roundAlpha = (int) Math.min(150, 150f * (replyButtonProgress / 0.8f));
        } else {
            scale = replyButtonProgress;
            alpha = (int) Math.min(255f, 255f * replyButtonProgress);
            roundAlpha = (int) Math.min(150f, 150f * replyButtonProgress);
        }

        shareRound.setAlpha(roundAlpha);    // заморочка с прозрачностью
        imageDrawable.setAlpha(alpha);

        if (startTracking) {
            if (!isVibrate && mView.getTranslationX() >= convertTodp(70)) {
                isVibrate = true;
            }
        }

        int x;
        // The icon's x is half the item's offset, capped at 50dp, so it stays centred in the gap.
        if (mView.getTranslationX() > convertTodp(100)) {
            x = convertTodp(100) / 2;
        } else {
            x = (int)(mView.getTranslationX() / 2.0f);
        }
        // Centred vertically on the item.
        float y = mView.getTop() + mView.getMeasuredHeight() / 2;       // высчитаем позицию

        shareRound.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorGrey6), PorterDuff.Mode.MULTIPLY));      // серый кружочек
        // A circle of radius 18dp times the scale, around an icon box 24dp wide by 21dp tall.
        shareRound.setBounds((int)(x - convertTodp(18) * scale), (int)(y - convertTodp(18) * scale), (int)(x + convertTodp(18) * scale), (int)(y + convertTodp(18) * scale));  // задаем границы кружочку
        shareRound.draw(canvas);        // рисуем кружочек

        imageDrawable.setBounds((int)(x - convertTodp(12) * scale), (int)(y - convertTodp(11) * scale), (int)(x + convertTodp(12) * scale), (int)(y + convertTodp(10) * scale));  // задаем границы для изображения
        imageDrawable.draw(canvas);  // рисуем иконку ответа

        // The drawables' alpha is reset after drawing because the frame's values were written onto
        // the shared Drawable objects.
        shareRound.setAlpha(150);    // заморочка с прозрачностью вернуть в исходное состояние
        imageDrawable.setAlpha(255);
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returns false because moves are never performed.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }



    private int convertTodp(int pixel){
        return dp((float)pixel, context);
    }

    /**
     * Converts a dp value to whole pixels, rounding up. With density 2.75, 70 gives ceil(192.5) =
     * 193. Zero returns 0 without rounding.
     */
    public int dp(Float value, Context context) {
        // The density is re-read while it still equals 1, which includes displays whose real
        // density is 1.
        if(density == 1)
            checkDisplaySize(context);
        if (value == 0) {
            return 0;
        }
        // Rounding up means a small positive dp value never comes out as 0 pixels.
        return (int) Math.ceil(density * value);
    }

    // показатель плотности
    private void checkDisplaySize(Context context) {
        try {
            android.util.DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            density = displayMetrics.density;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
