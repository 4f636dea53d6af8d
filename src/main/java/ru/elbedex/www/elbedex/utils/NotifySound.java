/*
 * Maps sound choice numbers 1 to 11 to raw notification sound resources, filled once in a static
 * initializer.
 */
package ru.elbedex.www.elbedex.utils;

import android.util.SparseIntArray;

import ru.elbedex.www.elbedex.R;

public class NotifySound {
	private static final SparseIntArray sSound = new SparseIntArray();
	static {
		sSound.put(1, R.raw.notify_1);
		sSound.put(2, R.raw.notify_2);
		sSound.put(3, R.raw.notify_3);
		sSound.put(4, R.raw.notify_4);
		sSound.put(5, R.raw.notify_5);
		sSound.put(6, R.raw.notify_6);
		sSound.put(7, R.raw.notify_7);
		sSound.put(8, R.raw.notify_8);
		sSound.put(9, R.raw.notify_9);
		sSound.put(10, R.raw.notify_10);
		sSound.put(11, R.raw.notify_11);
	}

	public static int get(int pos) {	
		// Any other position, including 0 or a negative one, falls back to the first sound.
		return sSound.get(pos, R.raw.notify_1);
	}

}
