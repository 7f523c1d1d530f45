/*
 * Holds a major and minor version pair and turns a list of protocol objects into their toString
 * names, keeping their order.
 */
package support;

import java.util.ArrayList;
import java.util.List;

public final class ProtocolSupport {
    public final int major;
    public final int minor;

    public ProtocolSupport(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /** The protocols' names (their toString), in order. */
    public static List<String> protocolNames(List<?> protocols) {
        List<String> names = new ArrayList<>(protocols.size());
        // A null element throws NullPointerException.
        for (Object protocol : protocols) names.add(protocol.toString());
        return names;
    }
}
