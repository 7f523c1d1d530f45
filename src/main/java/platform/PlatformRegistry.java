package platform;

/** Process-wide registry of the TLS platforms. */
public final class PlatformRegistry {
    public static final PlatformRegistry INSTANCE = new PlatformRegistry();

    private PlatformRegistry() {}
}
