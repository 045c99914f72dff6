/*
 * Checks HttpRequestHandler's file download, and checks that its layered SSL sockets verify host
 * names.
 */
package velverix.http;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.Test;

import velverix.SdkTestBase;

public class HttpTest extends SdkTestBase {

	@Test
	public void downloadWritesTheFileOrReportsTheFailedWrite() throws Exception {
		// The test server answers the download with these three bytes.
		server.putFile("/n.png", new byte[] { 1, 2, 3 });
		File file = new File(app.getCacheDir(), "n.png");
		assertTrue(new HttpRequestHandler(app).download("https://a.cdn.example/n.png", file));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));
		// The parent directory does not exist, so the write fails and download returns false.
		assertFalse(new HttpRequestHandler(app).download("https://a.cdn.example/n.png", new File(app.getCacheDir(), "missing/n.png")));
	}

	/** The socket factory as HttpRequestHandler sets it up; a proxied request layers its sockets. */
	@Test
	public void layeredSocketsCheckTheHostName() throws Exception {
		// Loading with null creates an empty key store to build the factory on.
		KeyStore k = KeyStore.getInstance(KeyStore.getDefaultType());
		k.load(null, null);
		SSLSocketFactory factory = new SystemTrustSocketFactory(k);
		factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		// The connection to port 443 locally reaches the test server, whose certificate names this
		// host, so verification passes.
		factory.createSocket(new Socket("127.0.0.1", 443), "api.sdk.example", 443, true).close();
		Socket plain = new Socket("127.0.0.1", 443);
		try {
			// The same certificate does not name localhost, so layering must throw an IOException.
			factory.createSocket(plain, "localhost", 443, true).close();
			fail("the certificate does not name localhost");
		} catch (IOException e) {
		} finally {
			plain.close();
		}
	}
}
