/*
 * Two helpers: a null-or-empty string check, and a dp to pixel conversion.
 */
package com.fentalio.shoptv.utils;

import android.content.Context;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0 || s.equals("");
	}


	public static int dp2px(Context ctx, float dp) {
		// Adding 0.5 before truncating rounds to nearest: 3dp at density 1.5 is 4.5, which gives
		// 5.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}
}
