package platform;

import org.conscrypt.Conscrypt;

public final class ConscryptSupport {
    /** Whether Conscrypt and its native library load on this machine. */
    public static final boolean available = probe();

    private ConscryptSupport() {}

    private static boolean probe() {
        try {
            return Conscrypt.isAvailable();
        } catch (Throwable t) {
            return false;
        }
    }
}
