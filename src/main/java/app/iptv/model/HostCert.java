/*
 * Builds a TLS SSLContext whose trust comes from one certificate, given as text, for a named host.
 * The text is parsed as X.509 and stored in an empty key store, and a default trust manager
 * factory is initialized from that store. The first X509 trust manager it yields initializes the
 * context. The getters expose the host, the context and that trust manager.
 */
package app.iptv.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HostCert {
	
	X509TrustManager trustManager = null;
	String host = "---wrong schema---";
	SSLContext sslContext = null;

	public HostCert(String host, String certString) {

		trustManager = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = new ByteArrayInputStream(certString.getBytes());
			Certificate ca = null;
			try {
				ca = cf.generateCertificate(caInput);
			} finally {
				// Closed in finally, so the stream is released even when parsing throws.
				caInput.close();
			}
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null sets up an empty key store; an entry can be set only after a load.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			// Only the first X509TrustManager is kept; if there is none, trustManager stays null.
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					trustManager = (X509TrustManager) tm;
					break;
				}
			}

			SSLContext context = SSLContext.getInstance("TLS");
			sslContext = context;
			// Null key managers mean no client certificate is offered, and a null SecureRandom
			// selects the default source.
			context.init(null, new TrustManager[] { trustManager }, null);

			// Assigned last, so the given host is kept only if every step above succeeded; on
			// any exception the initial value remains.
			this.host = host;
		} catch (Exception ex) {
		}
	}
	
	public String getHost() {
		return host;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}

	public X509TrustManager getTrustManager() {
		return trustManager;
	}
}
