/*
 * Acts only on sockets that Conscrypt reports as its own. During configuration it enables session
 * tickets and advertises ALPN protocol names, and afterwards it reads the negotiated protocol
 * back. Support follows ConscryptSupport.available. It offers no trust-manager extraction, because
 * matchesSocketFactory always returns false and trustManager always returns null.
 */
package tls.platform;

import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;

import platform.ConscryptSupport;
import support.ProtocolSupport;

/**
 * Platform backed by Conscrypt sockets.
 */
public final class ConscryptPlatform implements Platform {
    public static final ProtocolSupport Companion = new ProtocolSupport(17, 0);

    public static final ConscryptPlatformFactory instance;

    static {
        // The factory is created once, when the class is initialised.
        instance = new ConscryptPlatformFactory();
    }

    @Override // tls.platform.Platform
    public boolean matchesSocket(SSLSocket sslSocket) {
        // Every socket method below checks this first, so sockets from other providers pass
        // through untouched.
        return Conscrypt.isConscrypt(sslSocket);
    }

    @Override // tls.platform.Platform
    public String getSelectedProtocol(SSLSocket sslSocket) {
        // A foreign socket yields null rather than reaching into Conscrypt.
        return matchesSocket(sslSocket) ? Conscrypt.getApplicationProtocol(sslSocket) : null;
    }

    @Override // tls.platform.Platform
    public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) {
        if (matchesSocket(sslSocket)) {
            Conscrypt.setUseSessionTickets(sslSocket, true);
            // The untyped protocols list is turned into names, then passed as the array form the
            // Conscrypt ALPN setter expects.
            List<String> protocolNames = ProtocolSupport.protocolNames(protocols);
            Conscrypt.setApplicationProtocols(sslSocket, protocolNames.toArray(new String[0]));
        }
    }

    @Override // tls.platform.Platform
    public boolean isSupported() {
        return ConscryptSupport.available;
    }

    @Override // tls.platform.Platform
    public javax.net.ssl.X509TrustManager trustManager(javax.net.ssl.SSLSocketFactory sslSocketFactory) {
        return null;
    }

    @Override // tls.platform.Platform
    public boolean matchesSocketFactory(javax.net.ssl.SSLSocketFactory sslSocketFactory) {
        return false;
    }
}
