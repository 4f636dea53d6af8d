package ru.elbedex.www.elbedex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * The child can be dragged past either end. On release beyond MIN_DISTANCE the listener fires;
 * otherwise the child animates back.
 */
public class ScrollViewSwipe extends ScrollView {

	public interface onSwipeListener {
		void onSwipeEvent();
	}

	/**
	 * This is 120 dp in pixels, taken once from system metrics. For example, it is 360 px at
	 * density 3.0.
	 */
	private final static int MIN_DISTANCE = (int) (120 * Resources.getSystem().getDisplayMetrics().density);
	private int startScrollY = 0;
	/**
	 * Set from outside to take every touch event. It is cleared on release, or on the first move
	 * after a takeover.
	 */
	public boolean interceptLock = false;
	private float startY = 0;
	private boolean mSwipe = false;
	private onSwipeListener mOnSwipeListener;
	private boolean mStart = false;

	public ScrollViewSwipe(Context context) {
		super(context);
	}

	public ScrollViewSwipe(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewSwipe(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ScrollViewSwipe(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setOnSwipeListener(onSwipeListener l) {
		mOnSwipeListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Если вызвали перехват событий, то забираем себе все события
		if (interceptLock)
			return true;
		else
			return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// An IllegalStateException is swallowed and the event is reported as unhandled.
		try {
			switch (ev.getAction()) {
			// There is no break here. DOWN falls into MOVE, and a MOVE that is not a swipe falls
			// into UP, which resets mStart and interceptLock.
			case MotionEvent.ACTION_DOWN:
				startScrollY = this.getScrollY();// текущая позиция scrollview
				startY = ev.getRawY();// Начальное значение Y
				mStart = true;
				mSwipe = false;// Свайп еще не сработал
			case MotionEvent.ACTION_MOVE:
				View child = this.getChildAt(0);
				// When mStart is false, no DOWN reached this view. The origin is re-based on this
				// event so the child does not jump.
				if (!mStart && interceptLock) {
					interceptLock = false;
					// После вызова перехвата событий, меняем начальное значение
					// для смещения дочерней вью
					startScrollY = this.getScrollY();// текущая позиция
														// scrollview
					startY = ev.getRawY();// Начальное значение Y
				}
				// Смещение, на которое мы проскролились
				float moveY = startScrollY + (startY - ev.getRawY());
				// Если экран позволяет скроллить и тянем логическим образом вниз
				// или вверх
				// то отдаём событие на обработку scrollview
				if (this.getHeight() < child.getHeight() && ((this.getScrollY() > 0 && moveY < 0) || (moveY > 0 && this.getScrollY() + this.getHeight() < child.getHeight())))
					break;
				// Если двигаем дочернюю view вниз
				if (moveY < 0) {
					// Opacity drops linearly and is clamped at 0. For example, a 60 px drag with
					// MIN_DISTANCE 120 gives 0.5.
					float alpha = (((float) MIN_DISTANCE - Math.abs(moveY)) / (float) MIN_DISTANCE);
					if (alpha < 0)
						alpha = 0;
					child.setAlpha(alpha);

					// A zero duration makes the child follow the finger.
					child.animate().y(moveY * (-1)).setDuration(0).start();
					mSwipe = true;
					return true;
				}
				// Если двигаем дочернюю view вверх
				else if (this.getHeight() + moveY > child.getHeight()) {
					mSwipe = true;
					// When the child is shorter than the view, moveY is the whole overshoot.
					// Otherwise only the part past the bottom edge counts.
					if (this.getHeight() > child.getHeight()) {
						float alpha = (((float) MIN_DISTANCE - Math.abs(moveY)) / (float) MIN_DISTANCE);
						if (alpha < 0)
							alpha = 0;
						child.setAlpha(alpha);
						child.animate().y(moveY * (-1)).setDuration(0).start();
					} else {
						// Example: view 1000, child 1500, moveY 700 gives -200, so the child sits
						// 200 px up.
						float overDistance = child.getHeight() - (this.getHeight() + moveY);
						float alpha = (((float) MIN_DISTANCE - Math.abs(overDistance)) / (float) MIN_DISTANCE);
						if (alpha < 0)
							alpha = 0;
						child.setAlpha(alpha);
						child.animate().y(child.getHeight() - (moveY + this.getHeight())).setDuration(0).start();
					}

					return true;

				} else
					// Если все сценарии не рассмотрели, то свайп отключен
					mSwipe = false;
			case MotionEvent.ACTION_UP:
				child = this.getChildAt(0);
				mStart = false;
				interceptLock = false;
				// Если свайп был успешен
				if (mSwipe) {
					// Если отпустили при достаточном смещении child, то вызываем
					// callback
					if (Math.abs(child.getY()) > MIN_DISTANCE) {
						if (mOnSwipeListener != null)
							mOnSwipeListener.onSwipeEvent();
					} else {
						// Если мы не достигли минимальной дистанции в свайпе то
						// возвращаем child в исходное состояние
						child.animate().y(0).alpha(1).setDuration(100).start();
					}
					return true;
				}
			default:
				break;
			}

			return super.onTouchEvent(ev);
		} catch (IllegalStateException e) {
		}

		return false;

	}
}
