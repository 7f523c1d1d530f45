/*
 * Tests CertHostVerifier against a certificate whose only names are its subject alternative names:
 * a wildcard, a mixed-case name with a trailing dot, and an IPv6 address. verify takes the
 * certificate from the session, while matchesHostname takes it directly. The tests cover wildcard
 * scope, case and trailing-dot folding, comparing IP addresses by value, and a certificate that
 * has only a common name.
 */
package tlsverify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;

public class CertHostVerifierTest {
    /**
     * The last entry becomes an IP address entry, not a DNS name.
     */
    private static final X509Certificate CERT = new HeldCertificate.Builder()
            .addSubjectAlternativeName("*.example.com")
            .addSubjectAlternativeName("Portal.Example.")
            .addSubjectAlternativeName("2001:db8::1")
            .build().certificate();

    private static SSLSession sessionWith(X509Certificate cert) {
        // Every other SSLSession method returns null, so verify must need only the peer
        // certificates.
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[] {SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates") ? new Certificate[] {cert} : null);
    }

    @Test public void verifiesAgainstThePeerCertificate() {
        assertTrue(CertHostVerifier.INSTANCE.verify("a.example.com", sessionWith(CERT)));
        assertFalse(CertHostVerifier.INSTANCE.verify("a.example.org", sessionWith(CERT)));
        // The host would fit the wildcard if non-ASCII letters were allowed.
        assertFalse(CertHostVerifier.INSTANCE.verify("bücher.example.com", sessionWith(CERT))); // ASCII only
    }

    @Test public void wildcardCoversOneLabel() {
        assertTrue(CertHostVerifier.INSTANCE.matchesHostname("a.example.com", CERT));
        assertFalse(CertHostVerifier.INSTANCE.matchesHostname("a.b.example.com", CERT));
        assertFalse(CertHostVerifier.INSTANCE.matchesHostname("example.com", CERT));
    }

    @Test public void caseAndTrailingDotsFold() {
        assertTrue(CertHostVerifier.INSTANCE.matchesHostname("PORTAL.example", CERT));
        assertTrue(CertHostVerifier.INSTANCE.matchesHostname("portal.example.", CERT));
        // Only one trailing dot is folded away; two are rejected.
        assertFalse(CertHostVerifier.INSTANCE.matchesHostname("portal.example..", CERT));
        assertFalse(CertHostVerifier.INSTANCE.matchesHostname(".portal.example", CERT));
    }

    @Test public void ipLiteralsMatchIpEntriesOnly() {
        // The text differs from 2001:db8::1, but the address is the same.
        assertTrue(CertHostVerifier.INSTANCE.matchesHostname("2001:DB8:0:0::1", CERT));
        assertFalse(CertHostVerifier.INSTANCE.matchesHostname("2001:db8::2", CERT));
        X509Certificate v4 = new HeldCertificate.Builder().addSubjectAlternativeName("10.0.0.1").build().certificate();
        assertTrue(CertHostVerifier.INSTANCE.matchesHostname("10.0.0.1", v4));
        // An IPv4 literal is not matched against the IPv6 entry or the DNS names.
        assertFalse(CertHostVerifier.INSTANCE.matchesHostname("10.0.0.1", CERT));
    }

    @Test public void certificateWithoutNamesMatchesNothing() {
        X509Certificate bare = new HeldCertificate.Builder().commonName("portal.example").build().certificate();
        // The common name alone is never matched.
        assertFalse(CertHostVerifier.INSTANCE.matchesHostname("portal.example", bare));
    }
}
