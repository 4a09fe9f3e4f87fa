/*
 * Sends Volley string requests for GET and POST, adds shared parameters as headers and keeps a
 * session cookie across calls. Each send refreshes device_id in the static commonParams, then
 * queues a request on MainApp's queue. The request's getHeaders copies commonParams, adds the
 * stored cookie and Charset when a cookie exists, and lets the caller's headers override them. GET
 * responses store the first segment of Set-Cookie, which later requests of both kinds send; POST
 * responses do not update it.
 */
package com.fentalio.shoptv.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.fentalio.shoptv.MainApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class VolleyRequests {
	/**
	 * Sent as request headers, not query parameters: phone_type, product and device_id.
	 */
	public static Map<String, String> commonParams = new HashMap<String, String>();

	/**
	 * Shared by all requests; only the name=value part of the last Set-Cookie received by a GET is
	 * kept.
	 */
	private static String cookie;
	static {

		commonParams.put("phone_type", "android");
		commonParams.put("product", "shoptv");
	}


	private static void addDeviceId(MainApp mainApp){
		commonParams.put("device_id", DeviceUtils.getDeviceId(mainApp));
	}


	public static void sendGet(Context ctx, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> params, final Map<String, String> headers, String tag) {
		MainApp mainApp = (MainApp) ctx.getApplicationContext();

		addDeviceId(mainApp);

		StringRequest request = new StringRequest(Method.GET, buildUrl(url, params), listener, errorListener) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> requestHeaders = new HashMap<String, String>(commonParams);
				if (cookie != null && cookie.length() > 0) {
					requestHeaders.put("cookie", cookie);
					requestHeaders.put("Charset", "UTF-8");
				}

				if (headers != null) {
					// Caller headers are applied last, so they replace common headers with the
					// same key, cookie included.
					requestHeaders.putAll(headers);
				}

				return requestHeaders;
			}


			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				Response<String> responseString = super.parseNetworkResponse(response);
				String cook = response.headers.get("Set-Cookie");

				if (cook != null) {
					// e.g. "SID=ab12; path=/" is stored as "SID=ab12".
					cook = cook.split(";")[0];//去掉：path=/等
					if (cookie == null || !cookie.equals(cook)) {
						cookie = cook;
					}
				}

				return responseString;
			}
		};

		if (!StringUtil.isEmpty(tag)) {
			request.setTag(tag);
		}
		// 120 s timeout, zero retries, backoff multiplier 1.
		request.setRetryPolicy(new DefaultRetryPolicy(120 * 1000, 0, 1));//超时时间2分钟
		mainApp.getRequestQueue().add(request);
	}


	public static void sendPost(Context ctx, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, final String body, final Map<String, String> headers,
			final String contentType, String tag) {
		MainApp mainApp = (MainApp) ctx.getApplicationContext();

		addDeviceId(mainApp);

		StringRequest request = new StringRequest(Method.POST, url, listener, errorListener) {
			@Override
			public String getBodyContentType() {
				// A null or empty contentType falls back to application/json.
				return contentType == null || contentType.equals("") ? "application/json" : contentType;
			};


			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> requestHeaders = new HashMap<String, String>(commonParams);
				if (cookie != null && cookie.length() > 0) {
					requestHeaders.put("cookie", cookie);
					requestHeaders.put("Charset", "UTF-8");
				}

				if (headers != null) {
					requestHeaders.putAll(headers);
				}

				return requestHeaders;
			}


			@Override
			public byte[] getBody() throws AuthFailureError {
				// The body is encoded with the platform default charset; a null body defers to
				// StringRequest's own body.
				return body == null ? super.getBody() : body.getBytes();
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(120 * 1000, 0, 1));//超时时间2分钟
		if (!StringUtil.isEmpty(tag)) {
			request.setTag(tag);
		}
		mainApp.getRequestQueue().add(request);
	}


	private static String buildUrl(String url, Map<String, String> params) {
		if (params == null || params.size() == 0) {
			return url;
		}

		StringBuilder sb = new StringBuilder();

		// Each pair is prefixed with "&", and the first "&" later becomes "?", e.g. {a=1, b=x y}
		// gives url?a=1&b=x+y in map iteration order; url must not already carry a query. A null
		// value makes encode throw, so the unmodified url is returned.
		for (String key : params.keySet()) {
			try {
				sb.append("&");
				sb.append(key);
				sb.append("=");
				sb.append(URLEncoder.encode(params.get(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				LogUtils.logError(e.toString());
				return url;
			} catch (Exception e) {
				LogUtils.logError(e.toString());
				return url;
			}
		}

		// replace mutates the builder, so the second call finds "?" already in place, and the
		// logged and returned URLs are the same.
		LogUtils.logDebug(url + sb.replace(0, 1, "?").toString());

		return url + sb.replace(0, 1, "?").toString();
	}
}
