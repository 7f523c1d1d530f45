/*
 * Wraps a SocketAdapterFactory and defers building the real Platform until a socket the factory
 * accepts arrives. That delegate is then cached and reused for every later socket. Support is
 * claimed unconditionally, and no trust manager is offered.
 */
package tls.platform;

import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public final class DelegatingPlatform implements Platform {
    /**
     * Stays null until lazyDelegate creates it and is read under that method's lock.
     */
    public Platform delegate;

    public final SocketAdapterFactory socketAdapterFactory;

    public DelegatingPlatform(SocketAdapterFactory socketAdapterFactory) {
        this.socketAdapterFactory = socketAdapterFactory;
    }

    @Override
    public boolean matchesSocket(SSLSocket sslSocket) {

        return socketAdapterFactory.matchesSocket(sslSocket);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override // tls.platform.Platform
    public String getSelectedProtocol(SSLSocket sslSocket) {
        Platform lazyDelegate = lazyDelegate(sslSocket);
        // When no delegate exists and this socket is rejected, the result is null.
        return lazyDelegate != null ? lazyDelegate.getSelectedProtocol(sslSocket) : null;
    }

    @Override // tls.platform.Platform
    public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) {
        Platform lazyDelegate = lazyDelegate(sslSocket);
        // Without a delegate, configuration is skipped silently and the socket keeps its defaults.
        if (lazyDelegate != null) {
            lazyDelegate.configureTlsExtensions(sslSocket, hostname, protocols);
        }
    }

    @Override // tls.platform.Platform
    public X509TrustManager trustManager(SSLSocketFactory sslSocketFactory) {
        return null;
    }

    @Override // tls.platform.Platform
    public boolean matchesSocketFactory(SSLSocketFactory sslSocketFactory) {
        return false;
    }

    /**
     * Synchronized so that concurrent first calls cannot build two delegates. For example, if a
     * rejected socket arrives first it returns null and caches nothing, and the next accepted
     * socket creates and stores the delegate. Once a delegate is cached, later sockets are not
     * checked against the factory again.
     */
    public final synchronized Platform lazyDelegate(SSLSocket sslSocket) {
        Platform delegateOrNull = this.delegate;

        if (delegateOrNull == null) {
            if (socketAdapterFactory.matchesSocket(sslSocket)) {
                delegateOrNull = socketAdapterFactory.create(sslSocket);
                this.delegate = delegateOrNull;
            }
        }
        return delegateOrNull;
    }
}
