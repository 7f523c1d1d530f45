/*
 * Claims a socket only when the Conscrypt probe succeeded and the socket is Conscrypt's; the
 * short-circuit keeps Conscrypt untouched when its probe failed. Each create call returns a new
 * ConscryptPlatform and ignores the socket.
 */
package tls.platform;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

import platform.ConscryptSupport;

/** Makes a ConscryptPlatform for Conscrypt sockets, where Conscrypt is available. */
public final class ConscryptPlatformFactory implements SocketAdapterFactory {
    @Override
    public boolean matchesSocket(SSLSocket sslSocket) {
        return ConscryptSupport.available && Conscrypt.isConscrypt(sslSocket);
    }

    @Override
    public Platform create(SSLSocket sslSocket) {
        return new ConscryptPlatform();
    }
}
