/*
 * Layered socket factory for Apache HttpClient that delegates every call to the library's default
 * SSL socket factory. The exception is layering TLS over an existing socket: it first uses
 * reflection to write the requested host into the hostName field of that socket's InetAddress. One
 * lazily created instance is shared through getInstance().
 */
package com.linecorp.common.android.growthy.httpclient.apachehttpclientwrap;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

public class FixedSSLSocketFactoryForHttpClient implements LayeredSocketFactory {

    private static volatile FixedSSLSocketFactoryForHttpClient instance;
    /**
     * The library's default SSL factory, which every method here forwards to.
     */
    protected final SSLSocketFactory  sslFactory = SSLSocketFactory.getSocketFactory();
    public static FixedSSLSocketFactoryForHttpClient getInstance() {
        // Created on first call without locking; the volatile field makes the stored instance
        // visible to threads that read it afterwards.
        if (instance == null) {
            instance = new FixedSSLSocketFactoryForHttpClient();
        }
        return instance;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslFactory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException {

        return sslFactory.connectSocket(socket, host, port, localAddress, localPort, params);
    }

    @Override
    public boolean isSecure(Socket socket) {
        return sslFactory.isSecure(socket);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Runs before delegating, so the delegate receives a socket whose address already carries
        // host as its name.
        overrideHostName(socket, host);
        return sslFactory.createSocket(socket, host, port, autoClose);
    }

    // sets the socket address's host name to the requested host via reflection
    protected void overrideHostName(Socket socket, String host) {
        try {
            // Any failure, such as the field being absent or inaccessible, is swallowed; the
            // address keeps its old name and socket creation still proceeds.
            Field field = InetAddress.class.getDeclaredField("hostName");
            field.setAccessible(true);
            field.set(socket.getInetAddress(), host);
        } catch (Exception ignored) {
        }
    }
}
