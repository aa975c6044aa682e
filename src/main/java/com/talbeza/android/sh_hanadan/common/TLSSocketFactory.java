/*
 * Wraps the platform's default TLS socket factory and restricts each SSL socket it creates to
 * TLSv1.2. Every createSocket overload forwards to the delegate and passes the result through
 * enableTls12, while the cipher-suite queries forward unchanged.
 */
package com.talbeza.android.sh_hanadan.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that enables only TLSv1.2 on the sockets it creates.
 */
public class TLSSocketFactory extends javax.net.ssl.SSLSocketFactory {

    public SSLSocketFactory delegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // Passing null key managers, trust managers and random source to init makes the context
        // use the platform defaults.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    /**
     * Non-SSL sockets are returned untouched; for SSL sockets the enabled protocol list is
     * replaced, so a peer without TLSv1.2 fails the handshake.
     */
    public final Socket enableTls12(Socket socket) {

        if (socket instanceof SSLSocket) {
            ((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is unconnected here, so the protocol restriction is in place before any
        // connect or handshake.
        return enableTls12(delegate.createSocket());
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; autoClose decides whether closing the SSL socket
        // also closes s.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
