/*
 * Reads device facts: the installed package's version code and name, the model with its Android
 * release, the ANDROID_ID setting, and the kind of active connection. The version lookups fall
 * back to 0 or an empty string when the package is not found. isNetworkAvailable is built on
 * getNetState, so the two always agree on what counts as no network.
 */
package com.fentalio.shoptv.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtils {

	public enum NetState {
		NET_NO, NET_WIFI, NET_MOBILE
	}


	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}


	public static String getVersionName(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}


	public static String getPhoneVersion() {
		return Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}


	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}


	public static boolean isNetworkAvailable(Context ctx) {
		return getNetState(ctx) != NetState.NET_NO;
	}


	public static NetState getNetState(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Both cases count as NET_NO: no active network at all, or one that exists but is not
		// connected.
		if (info == null || !info.isConnected()) {
			return NetState.NET_NO;
		}
		// Every connected type other than Wi-Fi, Ethernet included, is reported as NET_MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetState.NET_WIFI : NetState.NET_MOBILE;
	}
}
