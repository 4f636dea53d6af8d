/*
 * Formats epoch-millisecond timestamps as short display strings, choosing the pattern by whether
 * the moment falls today, on the previous calendar day, or earlier, as judged by DateUtils.isToday
 * against the current time and default time zone. Each method builds a fresh SimpleDateFormat with
 * the default locale and, on any exception, prints the trace and returns an empty string, or 0 for
 * the day number.
 */
package ru.elbedex.www.elbedex.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HumanDate {
	public static String get(long time) {
		try {
			SimpleDateFormat simpleDateFormat;
			String prefix = "";
			if (DateUtils.isToday(time)) {
				simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			} else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
				simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
				prefix = "вчера в ";
			} else {
				simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			}
			return prefix + simpleDateFormat.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getDay(long time) {
		try {
			SimpleDateFormat simpleDateFormat;
			if (DateUtils.isToday(time)) {
				return "сегодня";
			} else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
				return "вчера";
			} else {
				simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			}
			return simpleDateFormat.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getDay2(long time) {
		try {
			SimpleDateFormat simpleDateFormat;
			if (DateUtils.isToday(time)) {
				// Today yields an empty string here, unlike getDay.
				return "";
			} else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
				return "вчера";
			} else {
				simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			}
			return simpleDateFormat.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getShort(long time) {
		try {
			return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static int getDayInt(long time) {
		try {
			// Pattern "d" gives the unpadded day of month, so the 5th formats as "5" and parses to
			// 5.
			return Integer.parseInt(new SimpleDateFormat("d", Locale.getDefault()).format(new Date(time)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

}
