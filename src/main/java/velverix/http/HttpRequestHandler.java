/*
 * Sends HTTP GET and POST requests and downloads a URL into a file through Apache HttpClient. Each
 * of download, post and get builds its own client from scratch: HTTP/1.1, the connect and read
 * timeouts from the instance fields, plain sockets for http on port 80 and a
 * SystemTrustSocketFactory for https on port 443. post and get return the response body as one
 * string with line breaks removed, and store the response status in statusCode. Exceptions never
 * leave these methods; they become false or an empty string. Calls on one instance share
 * statusCode and the request fields.
 */
package velverix.http;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import velverix.context.utility.FileUtils;

public class HttpRequestHandler {
	/**
	 * Holds the request built by the latest post call; each call replaces it.
	 */
	private HttpPost postRequest = null;
	/**
	 * Holds the request built by the latest get call; download uses a local request instead.
	 */
	private HttpGet getRequest = null;
	private static String TAG = "HttpRequestHandler";
	/**
	 * Status of the latest post or get response, 0 until one arrives; download never changes it,
	 * and a failed execute leaves the previous value.
	 */
	private int statusCode = 0;
	public static boolean debugEnabled = false;
	/**
	 * Read timeout in milliseconds, 30 * 1000 = 30 seconds, applied to each new client as
	 * SO_TIMEOUT.
	 */
	private int socketTimeout = 30 * 1000;
	/**
	 * Connect timeout, also 30 000 ms; neither timeout has a setter, so every client gets these
	 * values.
	 */
	private int connectTimeout = 30 * 1000;

	public static void setDebugEnabled(boolean debugEnabled) {
		HttpRequestHandler.debugEnabled = debugEnabled;
	}

	public HttpRequestHandler(Context context) {

	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Returns true whenever execute completes, including for a non-200 status, in which case
	 * nothing is written. Returns false on any exception, a failed write included.
	 */
	public boolean download(String url, File file) {
		try {
			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
			HttpConnectionParams.setSoTimeout(params, socketTimeout);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initialises an empty in-memory key store, which KeyStore needs
			// before use; the factory's sockets come from its own context, which checks servers
			// against the system CAs.
			trustStore.load(null, null);
			SSLSocketFactory sslSocketFactory = new SystemTrustSocketFactory(trustStore);
			// SystemTrustSocketFactory runs this verifier on each socket it creates, so a host
			// name mismatch fails the request.
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			HttpClient client = new DefaultHttpClient(cm, params);
			HttpGet downloadRequest = new HttpGet(url);
			// Expect: 100-continue is turned off, so the request is sent without waiting for an
			// interim 100 response.
			downloadRequest.getParams().setBooleanParameter(
					CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

			// Any failure from here on, such as a timeout or a rejected certificate, lands in the
			// catch and gives false.
			HttpResponse resp = client.execute(downloadRequest);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				writeToFile(resp.getEntity().getContent(), file);

			}

			return true;

		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * A failed write is passed on, so download returns false. Both streams are closed either way.
	 */
	private void writeToFile(InputStream ins, final File targetFile) throws IOException {
		FileOutputStream fos = null;
		try {
			// The target file is created, or an existing one is overwritten from its start.
			fos = new FileOutputStream(targetFile);
			FileUtils.copyStream(ins, fos);
		} finally {
			FileUtils.closeQuietly(ins);
			FileUtils.closeQuietly(fos);
		}

	}

	/**
	 * Returns the body as one string, or an empty string on any failure; read getStatusCode
	 * afterwards for the status.
	 */
	public String post(String url, String postData, String contentType,
			boolean jsonRequired) {
		BufferedReader in = null;
		StringBuffer stringBuffer = new StringBuffer("");
		String responseMessage = "";
		try {
			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
			HttpConnectionParams.setSoTimeout(params, socketTimeout);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			SSLSocketFactory sslSocketFactory = new SystemTrustSocketFactory(trustStore);
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			HttpClient client = new DefaultHttpClient(cm, params);
			postRequest = new HttpPost(url);
			// A null postData throws here, and the catch turns that into an empty result.
			postRequest.setEntity(new ByteArrayEntity(postData.getBytes("UTF8")));
			// Content-Type is set on the request only for a non-null, non-empty value.
			if (contentType != null && contentType.length() > 0) {
				postRequest.setHeader("Content-Type", contentType);
			}
			StringEntity se = new StringEntity(postData, "UTF-8");
			// This StringEntity replaces the ByteArrayEntity set above, so it is the body that is
			// sent.
			postRequest.setEntity(se);
			postRequest.getParams().setBooleanParameter(
					CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

			HttpResponse resp = client.execute(postRequest);
			// Saved before the body is read, so a failed read keeps this status while the method
			// still returns an empty string.
			this.statusCode = resp.getStatusLine().getStatusCode();
			in = new BufferedReader(new InputStreamReader(resp.getEntity()
					.getContent()));

			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				stringBuffer.append(line + NL);
			}
			// Assigned only after the whole body is read, so an exception during reading returns
			// "" rather than a partial body.
			responseMessage = stringBuffer.toString();
			// Each line had the platform separator appended, and now every "\n" is removed; with
			// "\n" as separator, body "a\nb" becomes "a\nb\n" and then "ab".
			if (responseMessage.contains("\n")) {
				responseMessage = responseMessage.replaceAll("\n", "");
			}

		} catch (Exception e) {
		} finally {
			// in stays null when execute or getContent fails; a failure while closing is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return responseMessage;

	}

	/**
	 * Same client setup, status handling and line joining as post, for a GET with no body; returns
	 * "" on any failure.
	 */
	public String get(String url, boolean jsonRequired) {
		BufferedReader in = null;
		StringBuffer stringBuffer = new StringBuffer("");
		String responseMessage = "";
		try {
			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
			HttpConnectionParams.setSoTimeout(params, socketTimeout);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			SSLSocketFactory sslSocketFactory = new SystemTrustSocketFactory(trustStore);
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			HttpClient client = new DefaultHttpClient(cm, params);
			getRequest = new HttpGet(url);
			getRequest.getParams().setBooleanParameter(
					CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

			HttpResponse resp = client.execute(getRequest);
			this.statusCode = resp.getStatusLine().getStatusCode();
			in = new BufferedReader(new InputStreamReader(resp.getEntity()
					.getContent()));

			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				stringBuffer.append(line + NL);
			}
			responseMessage = stringBuffer.toString();
			if (responseMessage.contains("\n")) {
				responseMessage = responseMessage.replaceAll("\n", "");
			}

		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return responseMessage;

	}

}
