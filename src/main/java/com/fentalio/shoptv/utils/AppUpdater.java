/*
 * Fetches a plain-text version file through Volley. When its first line is a number above the
 * running app's versionCode, it starts DownloadService with the second line as the "url" extra. A
 * bad number or a missing second line is only logged, as is a failed request.
 */
package com.fentalio.shoptv.utils;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fentalio.shoptv.MainApp;
import com.fentalio.shoptv.service.DownloadService;

/**
 * 检查更新：版本文件第一行是最新的versionCode，第二行是APK的地址
 */
public class AppUpdater {

	public static void checkUpdate(final Context ctx, String url) {
		VolleyRequests.sendGet(ctx, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Splitting on a newline with \s* on both sides drops padding and carriage
				// returns: "3 \r\n a.apk\n" trims and splits into ["3", "a.apk"].
				String[] lines = response.trim().split("\\s*\n\\s*");
				try {
					int newest = Integer.parseInt(lines[0]);
					// The application context must be a MainApp, because its versionCode field is
					// the value compared. The test is strictly greater, so an equal number starts
					// nothing.
					if (newest > ((MainApp) ctx.getApplicationContext()).versionCode) {
						Intent intent = new Intent(ctx, DownloadService.class);
						intent.putExtra("url", lines[1]);
						ctx.startService(intent);
					}
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					LogUtils.logError("版本文件格式错误: " + response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.logError("检查更新失败: " + error);
			}
		}, null, null, "update");
	}
}
