/*
 * Builds a TLS context that trusts a single certificate given as text, paired with one named host.
 * The constructor parses the certificate and puts it in an empty key store. It derives an X509
 * trust manager from that store and initialises a TLS context with the manager. Callers then read
 * the host, context and trust manager through the getters. Every failure is swallowed silently, so
 * callers have to check what the getters return.
 */
package app.iptv;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomCert {
    X509TrustManager trustManager = null;
    String host = "---wrong schema---";
    SSLContext sslContext = null;

    public CustomCert(String host, String cert) {
        this.trustManager = null;
        try {
            CertificateFactory certInstance = CertificateFactory.getInstance("X.509");
            // The text is turned into bytes with the platform default charset and must hold an
            // X.509 certificate in a form the factory accepts.
            InputStream inputStream = new ByteArrayInputStream(cert.getBytes());
            Certificate certLoad;

            try {
                certLoad = certInstance.generateCertificate(inputStream);
            }
            finally {
                inputStream.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty store, which has to happen before any entry can
            // be set.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certLoad);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            TrustManager[] tm = trustManagerFactory.getTrustManagers();

            // Only the first X509 trust manager is kept; if there is none, the field stays null.
            for (TrustManager tmi : tm) {
                if (tmi instanceof X509TrustManager) {
                    this.trustManager = (X509TrustManager) tmi;
                    break;
                }
            }

            SSLContext sslContext2 = SSLContext.getInstance("TLS");
            // The context is stored before init, so if init throws, getSslContext returns a
            // context that was never initialised.
            this.sslContext = sslContext2;
            sslContext2.init(null, new TrustManager[]{this.trustManager}, null);
            // Set last, so the host keeps its placeholder whenever any earlier step fails.
            this.host = host;
        } catch (Exception e) {
        }
    }

    public String getHost() {
        return this.host;
    }

    public SSLContext getSslContext() {
        return this.sslContext;
    }

    public X509TrustManager getTrustManager() {
        return this.trustManager;
    }
}
