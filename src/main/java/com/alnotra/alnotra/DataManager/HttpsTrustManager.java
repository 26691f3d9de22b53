/*
 * Combines several X509TrustManager delegates into one trust manager that accepts a certificate
 * chain as soon as any delegate accepts it. The static helpers build delegates from the platform's
 * default TrustManagerFactory algorithm. allowAllSSL wraps this composite in a TLS SSLContext and
 * installs its socket factory as the process-wide default for HttpsURLConnection, so later HTTPS
 * connections made that way use it.
 */
package com.alnotra.alnotra.DataManager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsTrustManager implements X509TrustManager {

    private final List<X509TrustManager> trustManagers;

    public HttpsTrustManager(List<X509TrustManager> trustManagers) {
        // ImmutableList.copyOf takes a snapshot of the list, so later changes to the caller's list
        // have no effect here. It also throws NullPointerException if any element is null.
        this.trustManagers = ImmutableList.copyOf(trustManagers);
    }

    public HttpsTrustManager() {
        // Both delegates come from the default algorithm with the platform's default trust store.
        // If either lookup fails and returns null, ImmutableList.of throws NullPointerException
        // and construction fails.
        this(ImmutableList.of(getDefaultTrustManager(), getTrustManager()));
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Delegates are tried in list order, and the first that accepts ends the check. A
        // rejection is only printed before the next delegate is tried. With an empty list, the
        // loop is skipped and the chain is rejected.
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
        throw new CertificateException("None of the TrustManagers trust this certificate chain");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The same first-acceptance rule as checkClientTrusted applies: a CertificateException is
        // thrown only after every delegate has rejected the chain.
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
        throw new CertificateException("None of the TrustManagers trust this certificate chain");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Concatenates each delegate's issuers in delegate order. Duplicates are not removed, so
        // two delegates over the same store list each issuer twice.
        ImmutableList.Builder<X509Certificate> certificates = ImmutableList.builder();
        for (X509TrustManager trustManager : trustManagers) {
            for (X509Certificate cert : trustManager.getAcceptedIssuers()) {
                certificates.add(cert);
            }
        }
        return Iterables.toArray(certificates.build(), X509Certificate.class);
    }

    /**
     * Create an array of one Trust Manager
     */
    public static TrustManager[] getTrustManagers() {
        return new TrustManager[]{new HttpsTrustManager()};
    }

    public static X509TrustManager getDefaultTrustManager() {
        return getTrustManager(TrustManagerFactory.getDefaultAlgorithm());
    }

    public static X509TrustManager getTrustManager() {
        return getTrustManager(TrustManagerFactory.getDefaultAlgorithm());
    }

    public static X509TrustManager getTrustManager(String algorithm) {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
            // Passing a null KeyStore makes the factory use the provider's default trust material
            // instead of a caller-supplied store.
            factory.init((KeyStore) null);
            // Picks the first X509TrustManager among the factory's results, or null if it returns
            // none.
            return Iterables.getFirst(Iterables.filter(Arrays.asList(factory.getTrustManagers()), X509TrustManager.class), null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set the default SSL socket factory of HttpsURLConnection to one using these trust managers
     */
    public static void allowAllSSL() {
        TrustManager[] trustManagers = getTrustManagers();

        SSLContext context = null;
        try {
            context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a fresh SecureRandom
            // seeds the context.
            context.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }

        // If building the context failed, the existing default socket factory is left unchanged.
        if (context != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
    }
}
