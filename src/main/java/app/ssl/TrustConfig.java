/*
 * Immutable holder that groups a trust manager, an SSL context and the trust manager factory so
 * they can be passed around as one value.
 */
package app.ssl;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustConfig {
    public final X509TrustManager trustManager;
    public final SSLContext sslContext;
    public final TrustManagerFactory trustManagerFactory;

    /**
     * Stores the three references as given; nothing here checks that they belong together or are
     * non-null.
     */
    public TrustConfig(X509TrustManager trustManager, SSLContext sslContext, TrustManagerFactory trustManagerFactory) {
        this.trustManager = trustManager;
        this.sslContext = sslContext;
        this.trustManagerFactory = trustManagerFactory;
    }
}
