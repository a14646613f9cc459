/*
 * Builds two TLS 1.2 SSLContexts, one for clients and one for servers, once each on first use, and
 * caches them for the whole process. The server context takes its key and certificate from a
 * PKCS12 keystore among the app's assets. connectClient uses the client context to open, configure
 * and handshake an SSLSocket. acceptServer wraps given streams in a server-mode TlsServerStream
 * and returns only after the handshake completes.
 */
package com.drareto.ozekidesk.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Shared TLSv1.2 client and server contexts and connection helpers.
 */
public final class TlsSupport {
    private static final String TAG = "DraretoDeskTls";

    /** Password for the bundled server keystore. */
    private static final char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
    /**
     * Double-checked locking: the volatile fields let the unlocked fast path see a fully built
     * context.
     */
    private static volatile SSLContext clientContext;
    private static volatile SSLContext serverContext;

    private TlsSupport() {
    }

    /**
     * Creates the client context; it accepts any server certificate.
     */
    public static SSLContext clientContext() {
        // Reads the volatile field once; if it is set, no lock is taken.
        SSLContext context = clientContext;
        if (context != null) return context;
        // The second null check inside the class lock makes sure only one thread builds the
        // context.
        synchronized (TlsSupport.class) {
            if (clientContext == null) {
                try {
                    final TrustManager[] trustManagers = new TrustManager[]{
                            new X509TrustManager() {
                                @Override
                                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                                }

                                @Override
                                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                                }

                                @Override
                                public X509Certificate[] getAcceptedIssuers() {
                                    return new X509Certificate[0];
                                }
                            }
                    };
                    final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    // No key managers, so this client presents no certificate of its own.
                    sslContext.init(null, trustManagers, new SecureRandom());
                    clientContext = sslContext;
                } catch (Exception e) {
                    // The field stays null on failure, so a later call tries again.
                    throw new IllegalStateException("Could not create the Drareto Desk TLS client context.", e);
                }
            }
            return clientContext;
        }
    }

    public static SSLContext serverContext(Context appContext) {
        SSLContext context = serverContext;
        if (context != null) return context;
        synchronized (TlsSupport.class) {
            if (serverContext == null) {
                try {
                    final KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    // try-with-resources closes the asset stream even if loading fails.
                    try (InputStream input = appContext.getAssets().open("ozekidesk-server.p12")) {
                        keyStore.load(input, KEYSTORE_PASSWORD);
                    }
                    final KeyManagerFactory keyManagerFactory =
                            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    // The same password unlocks both the keystore and the private key inside it.
                    keyManagerFactory.init(keyStore, KEYSTORE_PASSWORD);
                    final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    // Null trust managers make SSLContext use its default trust store.
                    sslContext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
                    serverContext = sslContext;
                } catch (Exception e) {
                    throw new IllegalStateException("Could not load the Drareto Desk server certificate.", e);
                }
            }
            return serverContext;
        }
    }

    /**
     * Order matters: connect bounded by connectTimeoutMs, then the read timeout, which also bounds
     * the handshake, then the protocol restriction before the handshake starts. On any failure the
     * socket is closed; IOException is rethrown as is, and a runtime exception is wrapped with
     * host:port.
     */
    public static Connection connectClient(String host, int port, int connectTimeoutMs, int readTimeoutMs)
            throws IOException {
        final SSLSocketFactory factory = clientContext().getSocketFactory();
        final SSLSocket socket = (SSLSocket) factory.createSocket();
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            socket.setSoTimeout(readTimeoutMs);
            socket.setEnabledProtocols(new String[]{"TLSv1.2"});
            socket.startHandshake();
            return new Connection(socket, socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            try {
                socket.close();
            } catch (Exception ignored) {
                // The original failure is rethrown.
            }
            throw e;
        } catch (RuntimeException e) {
            try {
                socket.close();
            } catch (Exception ignored) {
                // The original failure is rethrown.
            }
            throw new IOException("TLS connection to " + host + ":" + port + " failed.", e);
        }
    }

    public static TlsServerStream acceptServer(InputStream in, OutputStream out, Context appContext)
            throws IOException {
        // The three-argument constructor puts the engine in server mode.
        final TlsServerStream stream = new TlsServerStream(in, out, serverContext(appContext));
        // If the handshake throws, the exception propagates and the stream is not returned.
        stream.handshake();
        Log.i(TAG, "End-to-end TLS server handshake established.");
        return stream;
    }

    /**
     * Keeps the socket with its streams; close() closes the socket, which also closes those
     * streams, and ignores errors.
     */
    public static final class Connection implements AutoCloseable {
        public final Socket socket;
        public final InputStream input;
        public final OutputStream output;

        Connection(Socket socket, InputStream input, OutputStream output) {
            this.socket = socket;
            this.input = input;
            this.output = output;
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (Exception ignored) {
                // Closing is best-effort.
            }
        }
    }
}
