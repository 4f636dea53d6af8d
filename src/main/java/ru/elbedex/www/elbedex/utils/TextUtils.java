/*
 * Text helpers: a compact count formatter and an HTML parser that picks the Html.fromHtml overload
 * for the running API level.
 */
package ru.elbedex.www.elbedex.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class TextUtils {
	public static CharSequence humanNum(long num) {
		if (num > 0) {
			if (num > 1000000000) return num / 1000000000 + "б";
			if (num > 1000000) return num / 1000000 + " м";
			// The thresholds are strict, so 10000 stays "10000" while 25000 becomes "25к".
			if (num > 10000) return num / 1000 + "к";
			return num + "";
		} else
			return "0";
	}

	public static Spanned fromHtml(String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			// noinspection deprecation
			return Html.fromHtml(html);
		}
	}
}
