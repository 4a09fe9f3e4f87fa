/*
 * Started service that caches video files from the "url" extra into the public Movies directory
 * through DownloadManager and counts finished downloads. Each start enqueues one more download and
 * adds its id to a set. The completion receiver removes matching ids, increments MainApp.advCount
 * once per finished download and stops the service when the set becomes empty.
 */
package com.fentalio.shoptv.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.webkit.MimeTypeMap;

import com.fentalio.shoptv.MainApp;
import com.fentalio.shoptv.utils.CommonUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 视频的广告接口
 */
public class DownloadService2 extends Service {
	private String url;
	private BroadcastReceiver receiver;
	private DownloadManager downloadManager;
	/**
	 * Ids enqueued but not yet reported complete; broadcasts whose id is absent are ignored.
	 */
	private Set<Long> downloadIds = new HashSet<>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		url = intent.getStringExtra("url");

		if (receiver != null) unregisterReceiver(receiver);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// remove returns false for ids of other downloads, or for -1 when the extra is
				// missing, so those broadcasts change nothing.
				if (!downloadIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1))) return;
				MainApp.advCount++;
				if (downloadIds.isEmpty()) stopSelf();
			}
		};

		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		startDownload();
		return START_NOT_STICKY;
	}


	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}


	private void startDownload() {
		try {
			downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
			request.setTitle("视频缓存");
			request.setAllowedOverRoaming(false);

			String fileName = url.substring(url.lastIndexOf("/") + 1);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, fileName);
			downloadIds.add(downloadManager.enqueue(request));
		} catch (Exception e) {
			// A failure while building or enqueuing the request only logs and shows a toast; no id
			// is added to the set.
			e.printStackTrace();
			CommonUtils.showToast(this,"无法调起下载视频的服务");
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
