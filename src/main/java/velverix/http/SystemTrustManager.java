/*
 * Trust manager for the TLS context of SystemTrustSocketFactory. The constructor takes the
 * platform's default X509 trust manager from a factory initialised with no key store, and server
 * chains are handed to it for checking.
 */
package velverix.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class SystemTrustManager implements X509TrustManager {

	final SystemTrustSocketFactory factory;
	private final X509TrustManager systemTrustManager;

	SystemTrustManager(SystemTrustSocketFactory factory)
			throws NoSuchAlgorithmException, KeyStoreException {
		this.factory = factory;
		// Server certificates are checked against the system's trusted CAs.
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);
		systemTrustManager = (X509TrustManager) trustManagerFactory
				.getTrustManagers()[0];
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// A chain the system trust manager rejects throws CertificateException, which aborts the
		// handshake and the request.
		systemTrustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
