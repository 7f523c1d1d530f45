/*
 * Tests the TLS platform adapters on unconnected sockets, so no handshake ever runs.
 * ConscryptPlatform claims only Conscrypt sockets. DelegatingPlatform builds its delegate from a
 * factory the first time a socket matches, and keeps that delegate. ReflectivePlatform finds its
 * sockets and factories by the classes it is given, reads the trust manager out of a factory's
 * parameters object, and sets SNI and ALPN only on sockets of its class. The Legacy class gives a
 * factory whose parameters use a different layout.
 */
package tls.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;
import org.conscrypt.OpenSSLSocketImpl;
import org.junit.Test;

public class PlatformTest {
    /**
     * The order matters, because the tests compare the protocols read back as an ordered array.
     */
    private static final List<String> ALPN = List.of("h2", "http/1.1");

    private static X509TrustManager systemTrust() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore gives the platform's default CA set, and the first manager is taken as
        // the X.509 one.
        tmf.init((KeyStore) null);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    private static SSLSocketFactory conscryptFactory(X509TrustManager trust) throws Exception {
        // The Conscrypt provider is named so that the sockets and factory come from Conscrypt
        // (OpenSSLSocketImpl), whatever provider is first.
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(null, new X509TrustManager[] {trust}, null);
        return context.getSocketFactory();
    }

    /** The JDK's own, named: Robolectric may have put Conscrypt first among the providers. */
    private static SSLSocketFactory jdkFactory() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, null, null);
        return context.getSocketFactory();
    }

    private static SSLSocket jdkSocket() throws Exception {
        // An unconnected JDK socket, used wherever a socket that the Conscrypt-based checks must
        // reject is needed.
        return (SSLSocket) jdkFactory().createSocket();
    }

    @Test public void conscryptPlatformConfiguresOnlyConscryptSockets() throws Exception {
        SSLSocket conscrypt = (SSLSocket) conscryptFactory(systemTrust()).createSocket();
        assertTrue(ConscryptPlatform.instance.matchesSocket(conscrypt));
        assertFalse(ConscryptPlatform.instance.matchesSocket(jdkSocket()));

        // ConscryptPlatform.instance serves here as the factory that DelegatingPlatform asks for
        // matching and creation.
        DelegatingPlatform platform = new DelegatingPlatform(ConscryptPlatform.instance);
        platform.configureTlsExtensions(jdkSocket(), "portal.example", ALPN);
        // A socket that does not match creates no delegate.
        assertNull(platform.delegate);
        platform.configureTlsExtensions(conscrypt, "portal.example", ALPN);
        assertTrue(platform.delegate instanceof ConscryptPlatform);
        assertArrayEquals(ALPN.toArray(), Conscrypt.getApplicationProtocols(conscrypt));
        // The socket is unconnected, so no protocol has been negotiated.
        assertNull(platform.getSelectedProtocol(conscrypt)); // no handshake yet
        // A socket that is not Conscrypt's gives null instead of an error.
        assertNull(new ConscryptPlatform().getSelectedProtocol(jdkSocket()));
    }

    @Test public void delegateIsMadeOnceForTheFirstMatchingSocket() throws Exception {
        SSLSocket matching = jdkSocket();
        // A one-element array acts as a counter the anonymous class can change.
        int[] made = {0};
        DelegatingPlatform platform = new DelegatingPlatform(new SocketAdapterFactory() {
            @Override public Platform create(SSLSocket socket) {
                made[0]++;
                return new ReflectivePlatform(SSLSocket.class, SSLSocketFactory.class, Object.class);
            }

            @Override public boolean matchesSocket(SSLSocket socket) { return socket == matching; }
        });
        // A socket that does not match gives null and does not call create.
        assertNull(platform.lazyDelegate(jdkSocket()));
        Platform delegate = platform.lazyDelegate(matching);
        assertSame(delegate, platform.lazyDelegate(matching));
        // Once a delegate is made, it is returned even for a socket the factory would reject.
        assertSame(delegate, platform.lazyDelegate(jdkSocket()));
        assertEquals(1, made[0]);
    }

    @Test public void reflectivePlatformReadsTheTrustManagerAndConfiguresBySocketClass() throws Exception {
        X509TrustManager trust = systemTrust();
        SSLSocketFactory factory = conscryptFactory(trust);
        // The arguments are the socket class, the factory class, and the class of the parameters
        // object that holds the trust manager.
        ReflectivePlatform platform = new ReflectivePlatform(OpenSSLSocketImpl.class, factory.getClass(),
                Class.forName("org.conscrypt.SSLParametersImpl"));
        assertTrue(platform.matchesSocketFactory(factory));
        assertFalse(platform.matchesSocketFactory(jdkFactory()));
        // This is the very trust manager given to the context, read through the factory's
        // parameters object.
        assertSame(trust, platform.trustManager(factory));
        // Here the socket class is the general SSLSocket, and the parameters class is
        // Legacy.Params.
        assertSame(trust, new ReflectivePlatform(SSLSocket.class, Legacy.class, Legacy.Params.class).trustManager(new Legacy(trust)));

        SSLSocket socket = (SSLSocket) factory.createSocket();
        platform.configureTlsExtensions(socket, "portal.example", ALPN);
        // The hostname is set as the SNI name through Conscrypt.
        assertEquals("portal.example", Conscrypt.getHostname(socket));
        assertArrayEquals(ALPN.toArray(), Conscrypt.getApplicationProtocols(socket));
        assertNull(platform.getSelectedProtocol(socket));
        SSLSocket other = jdkSocket();
        platform.configureTlsExtensions(other, "portal.example", ALPN); // not of the class: left alone
        // A socket of another class was never configured, and asking it for the protocol gives
        // null.
        assertNull(platform.getSelectedProtocol(other));
    }

    /** A factory whose parameters keep the trust manager under the older field name. */
    static final class Legacy extends SSLSocketFactory {
        static final class Params {
            final X509TrustManager trustManager;
            Params(X509TrustManager trustManager) { this.trustManager = trustManager; }
        }

        /**
         * This field is read only through reflection by ReflectivePlatform.
         */
        final Params sslParameters;
        Legacy(X509TrustManager trust) { sslParameters = new Params(trust); }
        /**
         * These overrides only fill in SSLSocketFactory's abstract methods; these tests never
         * create sockets from Legacy.
         */
        @Override public String[] getDefaultCipherSuites() { return new String[0]; }
        @Override public String[] getSupportedCipherSuites() { return new String[0]; }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) { return null; }
        @Override public Socket createSocket(String host, int port) { return null; }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) { return null; }
        @Override public Socket createSocket(InetAddress host, int port) { return null; }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) { return null; }
    }
}
