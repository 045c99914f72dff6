package velverix.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory for Apache HttpClient whose sockets come from its own TLS context, which uses
 * a SystemTrustManager.
 */
public class SystemTrustSocketFactory extends SSLSocketFactory {

	SSLContext sslContext;

	public SystemTrustSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		sslContext = SSLContext.getInstance("TLS");
		SystemTrustManager trustManager = new SystemTrustManager(this);
		// Null key managers and a null random source take the platform defaults, so no client
		// certificate is offered.
		sslContext.init(null, new TrustManager[] { trustManager }, null);
	}

	// Sockets come from this factory's own SSL context, not the base one. As in the base class,
	// the host name is verified before the socket is handed back.
	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host,
				port, autoClose);
		getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
		return sslSocket;
	}

	/**
	 * Unconnected sockets also come from this factory's own context, so both creation paths use
	 * the same trust manager.
	 */
	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
