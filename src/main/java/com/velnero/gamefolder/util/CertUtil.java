/*
 * Builds a TLS socket factory whose trust store holds one X.509 certificate, read from the app's
 * assets. Only servers whose chain reaches that certificate pass the handshake.
 */
package com.velnero.gamefolder.util;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CertUtil {
    /**
     * A socket factory that trusts the certificate shipped in assets under certName, or null when
     * there is no such certificate; the caller then keeps the default factory.
     */
    public static SSLSocketFactory getSSLSocketFactory(Context context, String certName) {
        // Returns null before any asset is opened when the context is null or
        // ContantUtil.isEmpty(certName) holds.
        if (context == null || ContantUtil.isEmpty(certName)) {
            return null;
        }
        try (InputStream in = context.getAssets().open(certName)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store, which setCertificateEntry
            // then fills.
            keyStore.load(null, null);
            // The alias is only a label; the trust manager uses every certificate entry in the
            // store.
            keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; null randomness means the
            // default SecureRandom is used.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            return null;
        }
    }
}
