/*
 * HTTP helpers built on Apache HttpClient. getString issues a GET and returns the trimmed body,
 * getMap parses that body as "a=1&b=2" pairs, and postFile uploads a file and reports whether the
 * server answered 200. Each GET builds fresh parameters, a scheme registry holding only the
 * requested scheme and port, and a new client whose connection manager is shut down after its
 * single request, so calls share no connections. isNetworkAvailable is a separate connectivity
 * check.
 */
package com.symevan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public final class NetUtils {
	private static final String TAG = "NetUtils";

	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_HTTPS = "https";

	/**
	 * Both are 60000 ms: one for setting up the connection and one for waiting on socket data.
	 */
	private static final int TIMEOUT_CONNECTION = 20000 * 3;
	private static final int TIMEOUT_SOCKET = 20000 * 3;

	private static final int BUFFER_SIZE = 8192;

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and the lack of an active network both count as offline.
		if ((cm == null) || (cm.getActiveNetworkInfo() == null)) {
			return false;
		}
		return cm.getActiveNetworkInfo().isAvailable();
	}

	public static boolean postFile(String url, File file) throws IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse httpResponse;
		// The whole file is the request body; a non-200 status gives false, while transport
		// failures propagate as IOException.
		httpPost.setEntity(new FileEntity(file, "binary/octet-stream"));

		try {
			httpResponse = httpClient.execute(httpPost);
		} finally {
			// Shutting down here frees the client's connections even when execute throws.
			httpClient.getConnectionManager().shutdown();
		}

		if ((httpResponse != null) && (httpResponse.getStatusLine().getStatusCode() == 200)) {
			return true;
		}

		return false;

	}


	public static Map<String, String> getMap(String scheme, String host, int port, String path,
			Map<String, String> params) throws IOException, URISyntaxException {
		String str = getString(scheme, host, port, path, params);

		// An empty body gives null, not an empty map.
		if ((str == null) || "".equals(str)) {
			return null;
		}

		String[] arr = str.trim().split("&");
		Map<String, String> resultMap = new HashMap<String, String>();

		for (String s : arr) {
			// "a=1" maps a to 1, while "a" and "a=" map a to null because split drops trailing
			// empty strings; "a=1=2" splits into three parts and is skipped.
			String[] ss = s.split("=");

			if ((ss != null) && (ss.length == 2)) {
				resultMap.put(ss[0], ss[1]);
			} else if ((ss != null) && (ss.length == 1)) {
				resultMap.put(ss[0], null);
			}
		}

		return resultMap;
	}

	public static String getString(String scheme, String host, int port, String path)
			throws IOException, URISyntaxException {
		// The cast selects the List overload, since a bare null would match both the Map and the
		// List versions.
		return getString(scheme, host, port, path, (List<NameValuePair>) null);
	}

	public static String getString(String scheme, String host, int port, String path,
			Map<String, String> params) throws IOException, URISyntaxException {
		return getString(scheme, host, port, path, toPairs(params));
	}

	public static String getString(String scheme, String host, int port, String path,
			List<NameValuePair> params) throws IOException, URISyntaxException {
		initThreadPolicy();

		HttpParams httpParams = createHttpParams();
		HttpClient httpClient = createHttpClient(scheme, httpParams, port);
		HttpGet httpGet = new HttpGet(createURI(scheme, host, port, path, params));

		String result;
		try {
			// BasicResponseHandler returns the body as a string and throws HttpResponseException
			// for statuses of 300 and above, so error pages never reach the caller as text.
			result = httpClient.execute(httpGet, new BasicResponseHandler());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		if ((result == null) || "".equals(result)) {
			return "";
		}

		return result.trim();
	}

	// Relaxes StrictMode via reflection so network calls are allowed on the calling thread
	private static void initThreadPolicy() {
		// StrictMode exists from API level 9, and reflection keeps this class loadable on older
		// releases; any reflective failure is ignored and the request goes ahead.
		if (DeviceUtils.getSDKVersion() >= 9) {
			try {
				Class<?> cls = Class.forName("android.os.StrictMode");

				Class<?> threadPolicyCls = Class.forName("android.os.StrictMode$ThreadPolicy");
				Object obj = threadPolicyCls.getField("LAX").get(null);

				Method method = cls.getMethod("setThreadPolicy", new Class[] { threadPolicyCls });
				method.invoke(null, new Object[] { obj });
			} catch (Exception ex) {
			}
		}
	}

	private static List<NameValuePair> toPairs(Map<String, String> params) {
		// Entries with null or empty values are dropped, so a map holding only such entries yields
		// an empty list, which createURI handles the same way as null.
		if ((params == null) || params.isEmpty()) {
			return null;
		}

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();

		for (String name : params.keySet()) {
			String value = params.get(name);

			if ((value != null) && !"".equals(value)) {
				pairs.add(new BasicNameValuePair(name, params.get(name)));
			}
		}

		return pairs;
	}

	private static URI createURI(String scheme, String host, int port, String path,
			List<NameValuePair> params) throws URISyntaxException {
		URI uri;

		if ((params == null) || params.isEmpty()) {
			uri = URIUtils.createURI(scheme, host, port, path, null, null);
		} else {
			// Parameters are form-encoded as UTF-8 into the query; name "q" with value "a b"
			// becomes "q=a+b".
			uri = URIUtils.createURI(scheme, host, port, path,
					URLEncodedUtils.format(params, HTTP.UTF_8), null);
		}
		
		return uri;
	}

	private static HttpParams createHttpParams() {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams.setUserAgent(params, "MeneameAndroid/0.1.6");

		// Pool limits of 20 per route and 100 in total, though each manager here serves a single
		// request.
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		ConnManagerParams.setMaxTotalConnections(params, 100);

		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
		HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);

		return params;
	}

	private static DefaultHttpClient createHttpClient(String scheme, HttpParams params, int port) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		// Only the requested scheme is registered, under the caller's port; if the SSL factory
		// cannot be created, the error is logged and the registry stays empty.
		if (SCHEME_HTTPS.equalsIgnoreCase(scheme)) {
			try {
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

				schemeRegistry.register(new Scheme(SCHEME_HTTPS, sf, port));
			} catch (Exception ex) {
				Log.e(TAG, "Create SSLSocketFactory: " + ex.getMessage());
			}
		} else {
			PlainSocketFactory factory = PlainSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme(SCHEME_HTTP, factory, port));
		}

		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(manager, params);
	}
}
