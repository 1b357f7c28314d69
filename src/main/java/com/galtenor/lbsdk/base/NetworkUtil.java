/*
 * Issues GET requests and returns the status code and body in a ResultInfo, choosing HTTP or HTTPS
 * by URL scheme. For HTTPS it uses either the system trust store or an SSLContext built from a
 * certificate asset, depending on the stored USE_HTTP_OR_HTTPS setting. A cleartext rejection on
 * HTTP makes toHttps rewrite the URL and record that setting, and the request is then retried
 * through requestHttps. The class also opens general connections with a TlsCompatSocketFactory
 * before Lollipop and an exact-host verifier, and it reports connectivity and unmetered Wi-Fi or
 * Ethernet.
 */
package com.galtenor.lbsdk.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.galtenor.lbsdk.TlsCompatSocketFactory;
import com.galtenor.lbsdk.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class NetworkUtil {

	public static boolean DEBUG = false;

	public final static String TAG = "NetworkUtil";

	public static ResultInfo request(String url, Context context) {
		int start = url.indexOf(".") + 1;
		String certName = url.contains("aishengji")?"aishengji": url.substring(start, start + 4);
		if (url.startsWith("https://")) {
			return requestHttps(url, context, certName);
		}
		else {
			return requestHttp(url, context, certName);
		}
	}

	public static ResultInfo requestHttp(String url, Context context, String certName) {
		ResultInfo res = new ResultInfo();
		// -1 means no response code was read, and it is returned unchanged if the URL or
		// connection fails.
		res.code = -1;
		HttpURLConnection connection = null;

		try {
			URL uri = new URL(url);

			connection = (HttpURLConnection) uri.openConnection();

			connection.setRequestMethod("GET");
			connection.setConnectTimeout(60000);

			res.code = connection.getResponseCode();
			Logger.log(TAG, "responseCode=%d, url=%s", res.code, uri);

			// Only a 200 response has its body read; for any other code, message keeps its default
			// value.
			if (res.code == 200) {
				byte[] buffer = new byte[1024];
				InputStream is = connection.getInputStream();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int count = 0;
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}

				res.message = new String(os.toByteArray());
				Logger.log(TAG, "response=%s", res.message);

				is.close();
				os.close();
			}
		} catch (Exception e) {
			Logger.log(TAG, "url=%s, e=%s", url, e.toString());
			// 明文请求被拒绝时改用 https 重试
			if (e.toString().toLowerCase().contains("cleartext")) {
				// toHttps also stores USE_HTTP_OR_HTTPS, which decides which trust path
				// requestHttps takes on the retry.
				String hUrl = toHttps(context, url);
				Logger.log(TAG, "reqHttp: change url to https");
				// The retry's result is returned instead, and the finally block still disconnects
				// the failed connection.
				return requestHttps(hUrl, context, certName);
			}
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return res;
	}

	private static String toHttps(Context context, String hUrl) {
		// 区域 2 使用独立的 SSL 域名
		if (GlobalSettingsHelper.getInt2(context, "SELECTED_AREA", 0) == 2) {
			// Area 2 gets its own secure host and stores 2, so requestHttps uses the system trust
			// path.
			hUrl = hUrl.replace("http://", "https://").replace("tw.api-host.example", "tw-secure.api-host.example");
			GlobalSettingsHelper.setInt2(context, "USE_HTTP_OR_HTTPS", 2);

		} else {
			// Every other area swaps a different host suffix and stores 1, which selects the
			// asset-certificate path in requestHttps.
			hUrl = hUrl.replace("http://", "https://").replace(".update-host.example", ".secure-update-host.example");
			GlobalSettingsHelper.setInt2(context, "USE_HTTP_OR_HTTPS", 1);
		}
		return hUrl;
	}

	public static ResultInfo requestHttps(String url, Context context, String certName) {
		ResultInfo res = new ResultInfo();
		res.code = -1;
		HttpsURLConnection connection = null;

		try {
			URL uri = null;

			// Setting 1 trusts only the certificate loaded from assets; any other value, including
			// the default 0, uses the platform's normal trust.
			if (GlobalSettingsHelper.getInt2(context, "USE_HTTP_OR_HTTPS", 0) == 1) {
				Log.d(TAG, "reqHttps: HTTPS_SELF");
				// 自签名
				SSLContext sslContext = buildSslContext(context, certName);
				if (sslContext != null) {
					uri = new URL(url);
					connection = (HttpsURLConnection) uri.openConnection();
					connection.setSSLSocketFactory(sslContext.getSocketFactory());
					connection.setHostnameVerifier(createHostnameVerifier(uri.getHost()));
				} else {
					// A null SSLContext becomes an exception, so the request ends with code -1
					// instead of falling back to default trust.
					throw new RuntimeException("Self Certificate Error");
				}
			} else {
				uri = new URL(url);

				connection = (HttpsURLConnection) uri.openConnection();
				// 系统版本低于5.0时，使用兼容的 SSLSocketFactory
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					connection.setSSLSocketFactory(new TlsCompatSocketFactory());
				}
			}

			connection.setRequestMethod("GET");
			connection.setConnectTimeout(60000);

			res.code = connection.getResponseCode();
			Logger.log(TAG, "responseCode=%d, url=%s", res.code, uri);

			if (res.code == 200) {
				byte[] buffer = new byte[1024];
				InputStream is = connection.getInputStream();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int count = 0;
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}

				res.message = new String(os.toByteArray());
				Logger.log(TAG, "response=%s", res.message);

				is.close();
				os.close();
			}
		} catch (Exception e) {
			// No fallback is tried here; res keeps -1 or the code that was read before the
			// failure.
			Logger.log(TAG, "url=%s", url);
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return res;
	}

	/**
	 * A hostname passes only if it equals the host the connection was opened for and the
	 * platform's default verifier also accepts the session.
	 */
	private static HostnameVerifier createHostnameVerifier(final String host) {
		return new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return host.equals(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			};
	}

	// 系统版本低于5.0时，为 https 连接设置兼容的 SSLSocketFactory
	public static HttpURLConnection openConnection2(URL url, Context context) throws IOException {

		// The process-wide default factory is replaced only for HTTPS URLs outside the excluded
		// CDN host, only before Lollipop, and only when it is not already a
		// TlsCompatSocketFactory, so it is installed once.
		if (url.getProtocol().startsWith("https")
			&& !url.getHost().contains(".cdn-host.example")
			&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
			&& !(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof TlsCompatSocketFactory)) {
			if (DEBUG) {
				Logger.log(TAG, HttpsURLConnection.getDefaultSSLSocketFactory().getClass().toString());
			}
			HttpsURLConnection.setDefaultSSLSocketFactory(new TlsCompatSocketFactory());
		}

		HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		if (url.getProtocol().startsWith("https")) {
			// The flag is just the pre-Lollipop test, so on those devices every HTTPS connection
			// also gets its own TlsCompatSocketFactory, CDN hosts included.
			return configureHttps(httpURLConnection, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
		}
		return httpURLConnection;
	}

	/**
	 * Non-HTTPS connections are returned untouched. HTTPS ones always get the exact-host verifier,
	 * plus a new TlsCompatSocketFactory when the flag is true.
	 */
	public static HttpURLConnection configureHttps(HttpURLConnection connection, boolean haveSetSocketFactory) {
		if (connection instanceof HttpsURLConnection) {
			if (haveSetSocketFactory) {
				((HttpsURLConnection) connection).setSSLSocketFactory(new TlsCompatSocketFactory());
			}
			((HttpsURLConnection) connection).setHostnameVerifier(createHostnameVerifier(connection.getURL().getHost()));
		}
		return connection;
	}

	/**
	 * Reads the asset for certName and passes its bytes through xor. It then parses them as one
	 * X.509 certificate and places that certificate alone in an in-memory keystore, which backs
	 * both the key and trust managers. Any failure is logged and returns null.
	 */
	private static SSLContext buildSslContext(Context context, String certName) {
		SSLContext sslContext = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			byte[] crt = readAll(context.getAssets().open("lebian/crt" + File.separator + certName + ".bin"));
			InputStream inputStream = toStream(xor(crt));

			Log.d(TAG, "getSSL: crt=" + "crt" + File.separator + certName + ".crt");
			Certificate ca = cf.generateCertificate(inputStream);
			inputStream.close();

			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates the empty keystore; this must happen before
			// setCertificateEntry.
			keystore.load(null, null);
			keystore.setCertificateEntry("ca", ca);

			KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
			kmf.init(keystore, null);
			KeyManager[] keyManagers = kmf.getKeyManagers();

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init(keystore);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			// The provider is requested by name; if it is unavailable, getInstance throws and the
			// method returns null.
			sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
			sslContext.init(keyManagers, trustManagers, null);
		} catch (Exception e) {
			Log.d(TAG, "getSSL: " + e);
		}
		return sslContext;
	}

	/**
	 * Ethernet counts like Wi-Fi; the result is true only for a connected active network that is
	 * not flagged as metered.
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo currentNetworkInfo = manager.getActiveNetworkInfo();
		if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
			boolean isWifi = currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || currentNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
			return isWifi && !isWifiMetered(context);
		}

		return false;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo currentNetworkInfo = manager.getActiveNetworkInfo();
		if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
			return true;
		}

		return false;
	}

	private static boolean isWifiMetered(Context context) {
		WifiManager wifiManager = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE));
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// With no connection info, the network is treated as not metered.
		if (wifiInfo == null) {
			return false;
		}
		return isMeteredHint(wifiInfo);
	}

	/**
	 * Reads the hint by reflection from API 16 on. Older versions, or a failed lookup or call,
	 * report not metered.
	 */
	private static boolean isMeteredHint(WifiInfo wifiInfo) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				Method getMeteredHint = WifiInfo.class.getMethod("getMeteredHint");
				getMeteredHint.setAccessible(true);
				return (Boolean) getMeteredHint.invoke(wifiInfo);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns a new array of the same length in which byte i is XORed with key byte i mod key
	 * length. With a three-byte key, index 4 uses key byte 1.
	 */
	private static byte[] xor(byte[] data) {
		// 证书资源的异或密钥（占位值）
		byte[] xors = new byte[] { 0x00, 0x00, 0x00 };

		byte[] filtered = new byte[data.length];

		for (int i = 0; i < data.length; i++) {
			int length = xors.length;
			filtered[i] = (byte) (data[i] ^ xors[i % length]);
		}

		return filtered;
	}

	/**
	 * Copies the stream into memory in 4096-byte chunks until read returns -1.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] buffer = new byte[4096];

		while (true) {
			int length = in.read(buffer);
			if (-1 == length) {
				break;
			}

			out.write(buffer, 0, length);
		}

		return out.toByteArray();
	}

	private static InputStream toStream(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	public NetworkUtil() {
	}

}
