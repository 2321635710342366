/*
 * Checks SslCertificateChecker.isTrustedCertificate, which takes an SslError and a
 * TrustManagerFactory and decides whether the failing certificate may be trusted anyway.
 * certificate() parses certificates from base64 text. factoryTrusting builds a factory whose only
 * trust anchor is one given certificate, so each case differs only in the error codes or the
 * certificate.
 */
package app.ssl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.http.SslCertificate;
import android.net.http.SslError;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SslCertificateCheckerTest {
    // Two self-signed EC certificates made with keytool for this test, valid 2000-2164.
    private static final String CERT_A = "MIIBPDCB4qADAgECAgkA5PQqvQ2SzWQwCgYIKoZIzj0EAwIwETEPMA0GA1UEAxMGdGVzdC1hMCAXDTAwMDEwMTA2MzEzN1oYDzIxNjQwNDEwMDYzMTM3WjARMQ8wDQYDVQQDEwZ0ZXN0LWEwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATFCXunOGrBgBtarEXH/m2fe+CQWMlJo2BjxH0rEzansGsIRnb8V8QYPo8Jew8Ixr3zJjuYmJy80OxsrdjOwUMboyEwHzAdBgNVHQ4EFgQUrWN4jbTd2BZFu1JBKdQq4Q5DNsYwCgYIKoZIzj0EAwIDSQAwRgIhAMvajODslOZ1QwWuEj+SF4WT55y7SckNrXuUNNhtjIQBAiEA5jZuuu5ulwxqb4D8X3b4lHAPtp05KVw8XLkQFsWVHWc=";
    private static final String CERT_B = "MIIBPDCB4qADAgECAgkApK5A76aeQyUwCgYIKoZIzj0EAwIwETEPMA0GA1UEAxMGdGVzdC1iMCAXDTAwMDEwMTA2MzEzOFoYDzIxNjQwNDEwMDYzMTM4WjARMQ8wDQYDVQQDEwZ0ZXN0LWIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASjGXL7yIyNzodpGukIFREM1eettqoWTHMO1m7P8vF9WVwE//uRPzCCAJWJ/jmNIKbxsQ3KCoFZVXuYTt+7zRNcoyEwHzAdBgNVHQ4EFgQU29WbIiAWriKGqk+z+iila+/Glk0wCgYIKoZIzj0EAwIDSQAwRgIhANsFeFb0F7IWXjz3Gh8YTtRtuhY2UlNONl9FzstsRYnZAiEA5UC7KkG7EjUiJZV4ECChf8Sqf6WxvlpvSV5ZC66rZUU=";

    @Test
    public void trustsOnlyAnUntrustedErrorWhoseCertificateTheFactoryAccepts() throws Exception {
        X509Certificate a = certificate(CERT_A);
        X509Certificate b = certificate(CERT_B);
        TrustManagerFactory trustingA = factoryTrusting(a);

        // Accepted only when the primary error is SSL_UNTRUSTED and the certificate is the one in
        // the factory's key store; b is not in that store, and SSL_EXPIRED is refused even for a.
        assertTrue(SslCertificateChecker.isTrustedCertificate(
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(a)), trustingA));
        assertFalse(SslCertificateChecker.isTrustedCertificate(
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(b)), trustingA));
        assertFalse(SslCertificateChecker.isTrustedCertificate(
                new SslError(SslError.SSL_EXPIRED, new SslCertificate(a)), trustingA));
    }

    @Test
    public void aTrustedCertificateIssuedForAnotherHostIsNotTrusted() throws Exception {
        X509Certificate a = certificate(CERT_A);
        // The primary error stays SSL_UNTRUSTED, the most severe one; the host mismatch comes second.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(a));
        // addError adds the host mismatch without changing getPrimaryError, so the expected false
        // holds only if the checker looks beyond the primary error.
        error.addError(SslError.SSL_IDMISMATCH);
        assertFalse(SslCertificateChecker.isTrustedCertificate(error, factoryTrusting(a)));
    }

    private static X509Certificate certificate(String base64) throws Exception {
        // CertificateFactory reads PEM text, so the base64 body is wrapped in the BEGIN and END
        // lines.
        String pem = "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n";
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    private static TrustManagerFactory factoryTrusting(X509Certificate certificate) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty in-memory key store; without a load,
        // setCertificateEntry throws KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("trusted", certificate);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialized with this key store, the factory's trust managers use only its one entry as
        // an anchor, not the platform's CA set, which is why an unlisted certificate fails.
        factory.init(keyStore);
        return factory;
    }
}
