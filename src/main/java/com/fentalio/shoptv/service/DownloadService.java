/*
 * Started service that downloads the file named in the "url" extra through the system
 * DownloadManager into the public Downloads directory, then opens it as an APK install once that
 * download completes. onStartCommand stores the URL, replaces any earlier completion receiver,
 * registers a new one and enqueues the download. The receiver checks the broadcast id against the
 * stored downloadId, starts the installer on the same file name, stops the service and ends the
 * process.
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

import com.fentalio.shoptv.R;

import java.io.File;

public class DownloadService extends Service {
	private String url;
	private BroadcastReceiver receiver;
	private DownloadManager downloadManager;
	/**
	 * Id returned by enqueue; completion broadcasts for other downloads are ignored by comparing
	 * against it.
	 */
	private long downloadId;


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		url = intent.getStringExtra("url");

		// Unregister the previous receiver so a repeated start does not leave two receivers that
		// both react to completion.
		if (receiver != null) unregisterReceiver(receiver);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The file name is the last path segment of the URL, e.g. ".../files/app.apk"
				// gives "app.apk", the same name startDownload saved under.
				String fileName = url.substring(url.lastIndexOf("/") + 1);
				install.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/" + fileName)), "application/vnd.android.package-archive");
				startActivity(install);
				stopSelf();

				android.os.Process.killProcess(android.os.Process.myPid());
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
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setTitle(getString(R.string.app_name) + "更新");
		request.setAllowedOverRoaming(false);

		String fileName = url.substring(url.lastIndexOf("/") + 1);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		downloadId = downloadManager.enqueue(request);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
