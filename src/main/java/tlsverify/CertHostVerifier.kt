/*
 * Checks TLS hostnames by matching the requested host against the subject alternative names of the
 * peer's leaf certificate. verify rejects non-ASCII hosts and passes the first peer certificate to
 * matchesHostname. IP literals are compared in canonical form against iPAddress entries only.
 * Other hosts are lowercased, given a trailing dot and compared against dNSName entries, where a
 * single leading wildcard label is allowed. getSubjectAltNames filters the certificate's SAN list
 * by type tag and returns an empty list if parsing fails.
 */
package tlsverify

import okhttp3.internal.canParseAsIpAddress
import okhttp3.internal.toCanonicalHost
import okio.utf8Size
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSession

/**
 * Host verifier that matches a hostname against the subject alternative names
 * of the peer certificate.
 */
object CertHostVerifier : HostnameVerifier {
    override fun verify(host: String, session: SSLSession): Boolean {
        // Only ASCII hostnames are accepted
        if (host.length != host.utf8Size().toInt()) return false
        return try {
            // SSLPeerUnverifiedException from peerCertificates is an SSLException, so an
            // unverified peer yields false.
            val cert = session.peerCertificates[0] as X509Certificate
            matchesHostname(host, cert)
        } catch (e: SSLException) {
            false
        }
    }

    fun matchesHostname(
        host: String,
        certificate: X509Certificate,
    ): Boolean {
        // IP-literal hostnames match against SAN iPAddress entries only.
        if (host.canParseAsIpAddress()) {
            val target = host.toCanonicalHost()
            return getSubjectAltNames(certificate, GeneralName.iPAddress)
                .any { sanEntry ->
                    target == sanEntry.toCanonicalHost()
                }
        }
        var hostname = host
        // matchesHostname is public and may get non-ASCII input, so only ASCII names are
        // lowercased.
        if (hostname.length == hostname.utf8Size().toInt()) {
            hostname = hostname.lowercase(Locale.US)
        }
        for (altName in getSubjectAltNames(certificate, GeneralName.dNSName)) {
            // Malformed names on either side are skipped rather than failing the whole check.
            if (hostname.isEmpty() || hostname.startsWith(".") || hostname.endsWith("..") ||
                altName.isEmpty() || altName.startsWith(".") || altName.endsWith("..")
            ) {
                continue
            }
            // Compare both names in their absolute form with a trailing dot
            val absoluteHost = if (hostname.endsWith(".")) hostname else "$hostname."
            var pattern = if (altName.endsWith(".")) altName else "$altName."
            if (pattern.length == pattern.utf8Size().toInt()) {
                pattern = pattern.lowercase(Locale.US)
            }
            // A pattern containing '*' anywhere other than a single leading "*." label never
            // matches.
            if (!pattern.contains("*")) {
                if (absoluteHost == pattern) return true
            } else if (pattern.startsWith("*.") && pattern.indexOf('*', 1) == -1 &&
                absoluteHost.length >= pattern.length && "*." != pattern
            ) {
                // A wildcard covers exactly one left-most label
                val suffix = pattern.substring(1)
                if (!absoluteHost.endsWith(suffix)) continue
                val prefixLength = absoluteHost.length - suffix.length
                if (prefixLength > 0 && absoluteHost.lastIndexOf('.', prefixLength - 1) != -1) continue
                return true
            }
        }
        return false
    }

    fun getSubjectAltNames(
        certificate: X509Certificate,
        type: Int,
    ): List<String> =
        try {
            val names = certificate.subjectAlternativeNames ?: return emptyList()
            buildList {
                for (entry in names) {
                    // Each SAN entry is a list of a type tag and a value.
                    if (entry != null &&
                        entry.size >= 2 &&
                        entry[0] == type
                    ) {
                        val value = entry[1] ?: continue
                        // For the two tags used here, the value is a string.
                        add(value as String)
                    }
                }
            }
        } catch (e: CertificateParsingException) {
            emptyList()
        }

    private object GeneralName {
        /**
         * These tags come from the X.509 GeneralName choice.
         */
        const val dNSName: Int = 2

        const val iPAddress: Int = 7
    }
}
