/*
 * Started service that downloads an APK from the "url" extra on a background thread with Apache
 * HttpClient, shows a custom progress notification and launches the package installer when
 * finished. onStartCommand builds the notification, creates an UpdateHandler on the thread running
 * it and starts downloadApk. The worker thread reports through handler messages: 3 redraws the
 * percentage, 2 hands over the finished file, 4 removes the notification on failure. The shared
 * progress field is written by the worker and read by the handler when it redraws.
 */
package com.fentalio.shoptv.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fentalio.shoptv.R;
import com.fentalio.shoptv.activity.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

@Deprecated
public class UpdateService extends Service {
	private Notification notification;
	private NotificationManager notificationManager;
	private UpdateHandler handler;

	private RemoteViews remoteViews;


	private File apkFile = null;
	/**
	 * Checked in the copy loop; when true the partial file is deleted and no install message is
	 * sent.
	 */
	private boolean cancelled = false;
	/**
	 * Last percentage reported, 0 to 100; the worker posts an update only when a new percentage
	 * exceeds it by at least one point, and case 3 draws this value.
	 */
	private int progress = 0;
	private int notificationId = 1234;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String title = getString(R.string.app_name) + "更新";
		remoteViews = new RemoteViews(getPackageName(), R.layout.progress_update);
		Intent activityIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);
		// Below API 22 the notification is assembled field by field, and setLatestEventInfo is
		// looked up and called reflectively; any failure there is swallowed, so the notification
		// still shows with its content view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			notification = new Notification();
			notification.tickerText = title;
			notification.when = System.currentTimeMillis();
			notification.defaults = Notification.DEFAULT_LIGHTS;
			notification.icon = android.R.drawable.stat_sys_download;
			notification.contentView = remoteViews;

			try {
				Method setLatestEventInfo = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				setLatestEventInfo.invoke(notification, this, title, null, contentIntent);
			} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			}
		} else {
			// From API 22 the builder is used; the first code 3 message later sets remoteViews as
			// its content view.
			notification = new Notification.Builder(this).setContentIntent(contentIntent).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title).build();
		}

		notificationManager.notify(notificationId, notification);

		// Service callbacks run on the main thread, so handleMessage, which touches the
		// notification and shows toasts, runs there while the worker thread only posts messages.
		handler = new UpdateHandler(Looper.myLooper(), this);
		//启动后显示进度和显示已下载为0%
		Message msg = handler.obtainMessage(3, 0);
		handler.sendMessage(msg);
		//下载APK
		String url = intent.getStringExtra("url");
		downloadApk(url);

		return START_NOT_STICKY;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class UpdateHandler extends Handler {
		private Context context;


		public UpdateHandler(Looper looper, Context context) {
			super(looper);
			this.context = context;
		}


		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg != null) {
				switch (msg.what) {
					// Code 0 expects msg.obj to hold text for the toast.
					case 0:
						//错误信息
						Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					case 2:
						//下载成功
						progress = 0;
						notificationManager.cancel(notificationId);//去掉progressBar的通知
						// msg.obj is the apkFile the worker sent with code 2.
						installApk((File) msg.obj, context);
						stopSelf();
						break;
					case 3:
						// Reads the shared progress field rather than msg.obj, so the first
						// message, whose obj is 0, shows whatever progress holds at that moment.
						remoteViews.setTextViewText(R.id.tv_process, "已下载" + progress + "%");
						remoteViews.setProgressBar(R.id.pb_download, 100, progress, false);
						notification.contentView = remoteViews;
						notificationManager.notify(notificationId, notification);

						break;
					case 4:
						//错误信息（不用弹toast)
						notificationManager.cancel(notificationId);//去掉progressBar的通知
						break;
				}
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 下载APK
	 * 
	 * @param urlStr
	 */
	private void downloadApk(final String urlStr) {

		new Thread() {
			@Override
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpRequestBase request = new HttpGet(urlStr);
					HttpResponse response = client.execute(request);

					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();

					if (is != null) {
						// Files go to a "boka" folder on external storage, created only when it
						// does not exist yet.
						File dir = new File(Environment.getExternalStorageDirectory(), "/boka");

						if (!dir.exists() && !dir.isDirectory()) {
							dir.mkdir();
						}

						String fileName = urlStr.substring(urlStr.lastIndexOf("/") + 1);

						apkFile = new File(Environment.getExternalStorageDirectory(), "/boka/" + fileName);
						// A file left from an earlier run with the same name is removed first, so
						// each download starts from an empty file.
						if (apkFile.exists()) {
							apkFile.delete();
						}
						apkFile.createNewFile();

						BufferedInputStream bis = new BufferedInputStream(is);
						FileOutputStream fos = new FileOutputStream(apkFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos);

						int read;
						long count = 0;
						int percent = 0;
						byte[] buffer = new byte[1024];
						// Stops at end of stream or when cancelled; the cancelled flag is checked
						// after each read.
						while ((read = bis.read(buffer)) != -1 && !cancelled) {
							bos.write(buffer, 0, read);
							count += read;
							// Percentage of Content-Length, e.g. 512000 of 2048000 bytes gives 25;
							// when the length is unknown (-1) the value is negative and no update
							// is posted.
							percent = (int) (((double) count / length) * 100);
							// Posting only on a gain of at least one point limits redraws to
							// roughly one per percent.
							if (percent - progress >= 1) {
								progress = percent;
								Message msg = handler.obtainMessage(3, percent);
								handler.sendMessage(msg);
							}
						}

						bos.flush();
						bos.close();
						fos.flush();
						fos.close();
						is.close();
						bis.close();
					}

					// An uncancelled run hands the file to the handler with code 2; a cancelled
					// run deletes the partial file instead.
					if (!cancelled) {
						Message msg = handler.obtainMessage(2, apkFile);
						handler.sendMessage(msg);
					} else {
						apkFile.delete();
					}
				} catch (IOException e) {
					// Any failure posts code 4, which only dismisses the notification; the message
					// text is not displayed.
					Message msg = handler.obtainMessage(4, "下载更新文件失败");
					handler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = handler.obtainMessage(4, "下载更新文件失败");
					handler.sendMessage(msg);
				}
			}

		}.start();
	}

	/**
	 * 安装apk
	 * 
	 * @param file
	 * @param context
	 */
	private void installApk(File file, Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(android.content.Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(i);
	}
}
