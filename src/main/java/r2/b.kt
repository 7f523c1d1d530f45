package r2

object b {
    /** IP address literals: IPv6 (with colons) or dotted IPv4. */
    val g = Regex("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)")
}
