/*
 * DelegatingPlatform calls create only after matchesSocket accepts the socket.
 */
package tls.platform;

import javax.net.ssl.SSLSocket;

public interface SocketAdapterFactory {

    public Platform create(SSLSocket sslSocket);

    boolean matchesSocket(SSLSocket sslSocket);
}
