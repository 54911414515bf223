/*
 * Checks server certificate chains for TLS in two stages. First, each certificate's validity
 * period and a signature check against its own public key are tried, and any failure at this stage
 * is only logged. Then the whole chain goes to the platform's default X509TrustManager, which is
 * built anew on every call, and a rejection there is thrown to the caller. With a null or empty
 * array the method returns without throwing. Client certificates are not checked, and no accepted
 * issuers are advertised.
 */
package com.galtenor.kxqp.util;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 自定义证书验证器
 */
public class CertificateTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        //do nothing
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        if (x509Certificates != null) {
            for (X509Certificate x509Certificate : x509Certificates) {
                try{
                    // checkValidity compares the certificate's dates with the current time. An
                    // expired or not-yet-valid certificate is only logged here, and the loop goes
                    // on.
                    x509Certificate.checkValidity();
                } catch (CertificateExpiredException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: CertificateExpiredException:" + e.getLocalizedMessage());
                } catch (CertificateNotYetValidException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: CertificateNotYetValidException:" + e.getLocalizedMessage());
                }
                try{
                    // Verifying with the certificate's own key succeeds only for a self-signed
                    // certificate. A certificate signed by an issuer fails here, but the failure
                    // is logged or swallowed, so the chain still reaches the default check below.
                    x509Certificate.verify(x509Certificate.getPublicKey());
                } catch (CertificateExpiredException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: CertificateExpiredException:" + e.getLocalizedMessage());
                } catch (CertificateNotYetValidException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: CertificateNotYetValidException:" + e.getLocalizedMessage());
                } catch (CertificateException e) {
                    Log.w("X509TrustManager", "Throw checkClientTrusted: " + e.getLocalizedMessage());
                } catch (NoSuchAlgorithmException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: NoSuchAlgorithmException:" + e.getLocalizedMessage());
                } catch (InvalidKeyException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: InvalidKeyException:" + e.getLocalizedMessage());
                } catch (NoSuchProviderException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: NoSuchProviderException:" + e.getLocalizedMessage());
                } catch (SignatureException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: SignatureException:" + e.getLocalizedMessage());
                } catch (Exception e) {
                    //防止崩溃
                }
            }
            //证书链交由系统默认信任库校验，不受信任时抛出异常
            if (x509Certificates.length > 0) {
                // The default manager checks the chain against the system trust store and throws
                // CertificateException if the chain is not trusted. s, the auth type, is passed
                // through unchanged.
                getDefaultTrustManager().checkServerTrusted(x509Certificates, s);
            }
        }
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the system's default trust store.
     * The method returns the first X509TrustManager it offers. A setup error is wrapped in
     * CertificateException, and a factory with no X509 manager also ends in CertificateException.
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array advertises no acceptable issuers to the peer.
        return new X509Certificate[0];
    }
}
