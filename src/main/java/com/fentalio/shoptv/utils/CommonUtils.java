/*
 * Static UI helpers: one reused toast shown centred, activity launching with a slide transition,
 * and rendering text as a black-and-white QR code bitmap with ZXing.
 */
package com.fentalio.shoptv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.fentalio.shoptv.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class CommonUtils {
	/**
	 * Shared across calls so a new message replaces the text of the current toast instead of
	 * stacking another; it keeps the Context of the first caller.
	 */
	private static Toast toast;


	public static void showToast(Context ctx, String msg, int duration) {
		if (toast != null) {
			toast.setDuration(duration);
			toast.setText(msg);
		} else {
			toast = Toast.makeText(ctx, msg, duration);
		}

		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}


	public static void showToast(Context ctx, String msg) {
		showToast(ctx, msg, Toast.LENGTH_LONG);
	}


	public static <T> void startActivity(Context ctx, Class<T> cls) {
		startActivity(ctx, cls, null);
	}


	/**
	 * ctx must be an Activity, because it is cast to one to apply the push_left_in/push_right_out
	 * transition; any other Context throws ClassCastException there.
	 */
	public static <T> void startActivity(Context ctx, Class<T> cls, Bundle extras) {
		Intent intent = new Intent(ctx, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}

		ctx.startActivity(intent);
		((Activity) ctx).overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}


	/**
	 * 生成二维码Bitmap
	 * 
	 * @param url 二维码内容
	 * @param width 图片宽
	 * @param height 高度
	 * @return Bitmap 二维码图片，失败时为null
	 */
	public static Bitmap createQrCode(String url, int width, int height) {
		try {
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			// UTF-8 is forced so non-ASCII content is encoded correctly; QRCodeWriter scales the
			// matrix to the requested width and height.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

			com.google.zxing.common.BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hints);

			// Row-major ARGB buffer: pixel (x, y) sits at y * width + x, e.g. x=3, y=2 in a
			// 100-wide image is index 203; set modules become black, all others white.
			int[] pixels = new int[width * height];

			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						pixels[y * width + x] = Color.BLACK;
					} else {
						pixels[y * width + x] = Color.WHITE;
					}

				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

			return bitmap;
		} catch (Exception e) {
			// Any exception from encoding or bitmap creation is printed, and the method then
			// returns null.
			e.printStackTrace();
		}

		return null;
	}
}
