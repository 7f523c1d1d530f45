package tls.platform;

import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * One TLS backend. Methods that take a socket or factory apply only where the matching check
 * accepts it.
 */
public interface Platform {

    /**
     * Builds a [X509TrustManager] for [sslSocketFactory].
     */
    X509TrustManager trustManager(SSLSocketFactory sslSocketFactory) throws IllegalAccessException;

    /**
     * Whether this platform handles [sslSocket]; other methods use it to skip sockets it does not
     * own.
     */
    boolean matchesSocket(SSLSocket sslSocket);

    /**
     * Configures the [sslSocket] for the available [protocols].
     */
    void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols);

    /**
     * Returns the negotiated application protocol, or null if none was selected.
     */
    String getSelectedProtocol(SSLSocket sslSocket);

    /**
     * @return true if this Platform can be used on this device and java implementation.
     */
    boolean isSupported();

    /**
     * @return true if this Platform supports building a [X509TrustManager] for [sslSocketFactory].
     */
    boolean matchesSocketFactory(SSLSocketFactory sslSocketFactory);
}
