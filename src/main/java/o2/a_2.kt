package o2

import okhttp3.internal.toCanonicalHost

object a_2 {
    /** Canonical form of an IP literal, so that one address spelled two ways compares equal. */
    fun j(host: String): String? = host.toCanonicalHost()
}
