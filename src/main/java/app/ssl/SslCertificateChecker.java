/*
 * Decides whether a WebView SSL error can be accepted by checking its certificate against a
 * supplied TrustManagerFactory. Only an untrusted-issuer error without a host-name mismatch is
 * checked. The X509 certificate is read from SslCertificate's private mX509Certificate field by
 * reflection and offered to each X509TrustManager in turn. The first manager that accepts it gives
 * true; any other outcome gives false.
 */
package app.ssl;

import android.net.http.SslCertificate;
import android.net.http.SslError;

import java.lang.reflect.Field;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class SslCertificateChecker {
    public static boolean isTrustedCertificate(SslError error, TrustManagerFactory trustManagerFactory) {
        // Any other primary error, or an added host-name mismatch, returns false at once without
        // looking at the certificate.
        if (error.getPrimaryError() != SslError.SSL_UNTRUSTED || error.hasError(SslError.SSL_IDMISMATCH)) {
            return false;
        } else {
            SslCertificate sslCertificate = error.getCertificate();
            try {
                Field field = sslCertificate.getClass().getDeclaredField("mX509Certificate");
                field.setAccessible(true);

                // The chain passed on holds only this one certificate, so a manager must be able
                // to validate it without intermediates.
                X509Certificate[] certificates = new X509Certificate[]{(X509Certificate) field.get(sslCertificate)};

                TrustManager[] managers = trustManagerFactory.getTrustManagers();
                int count = managers.length;

                for (int index = 0; index < count; ++index) {
                    TrustManager trustManager = managers[index];
                    if (trustManager instanceof X509TrustManager) {
                        X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                        try {
                            // A manager that throws is logged and the loop moves to the next one;
                            // "generic" is passed as the auth type string.
                            x509TrustManager.checkServerTrusted(certificates, "generic");
                            return true;
                        } catch (Exception checkError) {
                            checkError.printStackTrace();
                        }
                    }
                }

                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
