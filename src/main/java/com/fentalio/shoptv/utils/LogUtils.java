/*
 * Logging helpers that prefix each message with the calling class, method and line, found by
 * walking a fresh stack trace; all output depends on the static enabled flag. withCaller puts the
 * location into the message under a caller-supplied tag. callerTag instead returns the simple
 * class name as the tag and method, line and message as the text.
 */
package com.fentalio.shoptv.utils;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class LogUtils {
	private static boolean enabled = true;

	private static boolean loggable = false;

	private static String className = LogUtils.class.getName();

	/**
	 * Names of every method declared here, filled once at class load; frames with these names are
	 * skipped, so a caller whose own method is named like one of them, e.g. logInfo, is skipped
	 * too.
	 */
	private static ArrayList<String> methodNames = new ArrayList<String>();


	static {
		Method[] methods = LogUtils.class.getDeclaredMethods();
		for (Method method : methods) {
			methodNames.add(method.getName());
		}
	}


	public static void logInfo(String tag, String msg) {
		if (enabled) {
			Log.i(tag, withCaller(msg));
		}
	}


	public static void logError(String tag, String msg) {
		if (enabled) {
			Log.e(tag, withCaller(msg));
		}
	}


	public static void logDebug(String msg) {
		if (enabled) {

			String[] arr = callerTag(msg);
			Log.d(arr[0], arr[1]);
		}
	}


	public static void logError(String msg) {
		if (enabled) {
			String[] arr = callerTag(msg);
			Log.e(arr[0], arr[1]);
		}
	}


	public static String withCaller(String msg) {
		try {
			Throwable t = new Throwable();
			StackTraceElement[] traceElement = t.getStackTrace();
			for (StackTraceElement element : traceElement) {
				if (className.equals(element.getClassName()))
					continue;
				if (methodNames.contains(element.getMethodName()))
					continue;

				// Simple class name after the last dot, e.g. "com.x.ui.Home" gives "Home",
				// producing "Home->onCreate():42->msg".
				int start = element.getClassName().lastIndexOf(".") + 1;
				String className = element.getClassName().substring(start);
				return className + "->" + element.getMethodName() + "():" + element.getLineNumber() + "->" + msg;
			}
		} catch (Exception e) {
		}
		return msg;
	}


	public static String[] callerTag(String msg) {
		try {
			Throwable t = new Throwable();
			StackTraceElement[] traceElement = t.getStackTrace();
			for (StackTraceElement element : traceElement) {
				if (className.equals(element.getClassName()))
					continue;
				if (methodNames.contains(element.getMethodName()))
					continue;
				int start = element.getClassName().lastIndexOf(".") + 1;
				String className = element.getClassName().substring(start);
				String method = element.getMethodName() + "():" + element.getLineNumber() + "->" + msg;
				return new String[] { className, method };
			}
		} catch (Exception e) {

		}

		// Fallback tag used when no frame qualifies or the walk throws.
		return new String[] { "universal tag", msg };

	}

}
