/*
 * Configures TLS on sockets of one class by calling that class's public methods through
 * reflection: session tickets, the SNI hostname and the ALPN list go in, and the negotiated
 * protocol comes out. Both operations first check the socket is an instance of the class, doing
 * nothing or returning null otherwise. Reflection failures surface as IllegalStateException.
 */
package tls.platform;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.SSLSocket;

import support.ProtocolSupport;

/**
 * Platform for sockets of one class, configured through that class's own methods found by
 * reflection: setUseSessionTickets, setHostname, setAlpnProtocols and getAlpnSelectedProtocol.
 */
public abstract class ClassAwarePlatform implements Platform {
    private final Class<?> sslSocketClass;

    public ClassAwarePlatform(Class sslSocketClass) {
        this.sslSocketClass = sslSocketClass;
    }

    @Override
    public boolean matchesSocket(SSLSocket sslSocket) {
        return sslSocketClass.isInstance(sslSocket);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) {
        if (!matchesSocket(sslSocket)) return;
        try {
            sslSocketClass.getMethod("setUseSessionTickets", boolean.class).invoke(sslSocket, true);
            if (hostname != null) {
                sslSocketClass.getMethod("setHostname", String.class).invoke(sslSocket, hostname);
            }
            // ALPN wants each name prefixed with its length in one byte.
            ByteArrayOutputStream alpn = new ByteArrayOutputStream();
            for (String name : ProtocolSupport.protocolNames(protocols)) {
                byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
                // Example: names h2 and http/1.1 give 12 bytes, 2 h 2 then 8 h t t p / 1 . 1.
                alpn.write(bytes.length);
                alpn.write(bytes, 0, bytes.length);
            }
            // The cast to Object passes the array as one argument rather than as the varargs
            // array.
            sslSocketClass.getMethod("setAlpnProtocols", byte[].class).invoke(sslSocket, (Object) alpn.toByteArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getSelectedProtocol(SSLSocket sslSocket) {
        if (!matchesSocket(sslSocket)) return null;
        try {
            byte[] alpn = (byte[]) sslSocketClass.getMethod("getAlpnSelectedProtocol").invoke(sslSocket);
            // A null selection returns null; otherwise the bytes are read as UTF-8.
            return alpn == null ? null : new String(alpn, StandardCharsets.UTF_8);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
