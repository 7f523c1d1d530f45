/* Stand-in for a class of the Beizi ad SDK, which no registry serves: just what BridgeTask calls. */
package com.beizi.fusion;

public final class g_2 {
    private boolean flag;

    /** Hands [flag] to [target]. */
    public static void a(g_2 target, boolean flag) { target.flag = flag; }
}
