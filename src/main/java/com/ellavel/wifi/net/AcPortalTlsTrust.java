/*
 * Builds the TLS trust for one fixed portal host. A bundled CA certificate is pinned by its
 * SHA-256 fingerprint and its SAN, then trusted alongside the system CAs through a composite trust
 * manager. apply and forEndpoint use the shared factory only for https URLs whose host is
 * BUNDLED_HOST. For any other endpoint, apply leaves the connection unchanged and forEndpoint
 * returns the default factory. The factory is built lazily, once per instance.
 */
package com.ellavel.wifi.net;

import android.content.Context;

import com.ellavel.wifi.R;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class AcPortalTlsTrust {
    static final String BUNDLED_HOST = "captive-gateway.example";
    /**
     * This value is compared with the SHA-256 digest of the bundled certificate's DER encoding. It
     * is decoded when the class loads.
     */
    private static final byte[] EXPECTED_SHA256 =
            hex("7e9c6548d36b32a0c7d48130cbed2a482292560ad1b026b21668e35259a9685c");

    private final Context context;
    /**
     * The field is volatile, so a thread that reads it as non-null outside the lock also sees the
     * fully built factory.
     */
    private volatile SSLSocketFactory socketFactory;

    AcPortalTlsTrust(Context context) {
        // The application context is kept, so this object does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
    }

    void apply(HttpsURLConnection connection, URL endpoint) throws Exception {
        if (usesBundledTrust(endpoint)) {
            // The bundled AC certificate is trusted additively, never replacing system CAs.
            connection.setSSLSocketFactory(socketFactory());
        }
    }

    SSLSocketFactory forEndpoint(URL endpoint) throws Exception {
        return usesBundledTrust(endpoint)
                ? socketFactory()
                : HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /**
     * Only an exact, case-insensitive host match counts: subdomains, http URLs, a trailing-dot
     * host and null all return false.
     */
    static boolean usesBundledTrust(URL endpoint) {
        return endpoint != null
                && "https".equalsIgnoreCase(endpoint.getProtocol())
                && BUNDLED_HOST.equalsIgnoreCase(endpoint.getHost());
    }

    /**
     * The fast path reads without the lock. If building throws, the field stays null and the next
     * call tries again.
     */
    private SSLSocketFactory socketFactory() throws Exception {
        SSLSocketFactory cached = socketFactory;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            if (socketFactory == null) {
                socketFactory = buildSocketFactory(context);
            }
            return socketFactory;
        }
    }

    /**
     * An empty keystore holds only the bundled CA, while trustManager(null) yields the platform's
     * default CAs.
     */
    static SSLSocketFactory buildSocketFactory(Context context) throws Exception {
        X509Certificate privateCa = loadBundledCertificate(context);
        KeyStore privateKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        privateKeyStore.load(null, null);
        privateKeyStore.setCertificateEntry("cnsmart-ac-ca", privateCa);

        X509TrustManager systemTrust = trustManager(null);
        X509TrustManager acPortalTrust = trustManager(privateKeyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] {
                new CompositeTrustManager(systemTrust, acPortalTrust)
        }, null);
        return sslContext.getSocketFactory();
    }

    /**
     * The certificate must parse as X.509, be valid at the current time, match the pinned
     * fingerprint and name BUNDLED_HOST. Any failure throws CertificateException, and the stream
     * is closed on every path.
     */
    static X509Certificate loadBundledCertificate(Context context) throws Exception {
        InputStream input = context.getResources().openRawResource(R.raw.cnsmart_ac_ca);
        try {
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(input);
            if (!(certificate instanceof X509Certificate)) {
                throw new CertificateException("Bundled AC certificate is not X.509");
            }
            X509Certificate result = (X509Certificate) certificate;
            result.checkValidity();
            byte[] actual = MessageDigest.getInstance("SHA-256").digest(result.getEncoded());
            if (!MessageDigest.isEqual(EXPECTED_SHA256, actual)) {
                throw new CertificateException("Bundled AC certificate fingerprint mismatch");
            }
            if (!hasDnsName(result, BUNDLED_HOST)) {
                throw new CertificateException("Bundled AC certificate hostname mismatch");
            }
            return result;
        } finally {
            input.close();
        }
    }

    /**
     * Each SAN entry is a list of [type, value], and type 2 is dNSName in X.509. Only an exact
     * case-insensitive match counts, and wildcard entries are not expanded. A certificate without
     * a SAN returns false.
     */
    private static boolean hasDnsName(X509Certificate certificate, String expected)
            throws CertificateException {
        Collection<List<?>> names = certificate.getSubjectAlternativeNames();
        if (names == null) {
            return false;
        }
        for (List<?> name : names) {
            if (name != null
                    && name.size() >= 2
                    && name.get(0) instanceof Integer
                    && ((Integer) name.get(0)) == 2
                    && name.get(1) instanceof String
                    && expected.equalsIgnoreCase((String) name.get(1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * init(null) selects the platform default trust store. The first X509TrustManager found is
     * returned.
     */
    private static X509TrustManager trustManager(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("No X.509 trust manager available");
    }

    /**
     * A server chain is accepted when either the system trust or the bundled CA accepts it. Client
     * chains are checked by the system trust only.
     */
    private static final class CompositeTrustManager implements X509TrustManager {
        private final X509TrustManager system;
        private final X509TrustManager acPortal;

        CompositeTrustManager(X509TrustManager system, X509TrustManager acPortal) {
            this.system = system;
            this.acPortal = acPortal;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // The system trust is tried first. If both checks fail, the portal error is thrown
            // with the system error attached as suppressed.
            CertificateException systemError;
            try {
                system.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException error) {
                systemError = error;
            }
            try {
                acPortal.checkServerTrusted(chain, authType);
            } catch (CertificateException error) {
                error.addSuppressed(systemError);
                throw error;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns the union of both issuer lists, system issuers first.
            X509Certificate[] systemIssuers = system.getAcceptedIssuers();
            X509Certificate[] acIssuers = acPortal.getAcceptedIssuers();
            List<X509Certificate> issuers =
                    new ArrayList<>(systemIssuers.length + acIssuers.length);
            for (X509Certificate issuer : systemIssuers) {
                issuers.add(issuer);
            }
            for (X509Certificate issuer : acIssuers) {
                issuers.add(issuer);
            }
            return issuers.toArray(new X509Certificate[issuers.size()]);
        }
    }

    /**
     * Reads two hex digits per byte, for example "ff" becomes 255 and casts to -1. An odd final
     * character is ignored, and a non-hex digit throws NumberFormatException when the class
     * initializes.
     */
    private static byte[] hex(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) Integer.parseInt(
                    value.substring(index * 2, index * 2 + 2), 16);
        }
        return result;
    }
}
