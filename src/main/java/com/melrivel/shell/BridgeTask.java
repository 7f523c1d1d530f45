package com.melrivel.shell;

/** Runnable that passes a flag to NativeBridge or to the ad SDK, by kind. */
public final class BridgeTask implements Runnable {
    public final int kind; // 0 = postSetAdConsent, otherwise g_2.a
    public final boolean flag;
    public final Object payload;
    /**
     * Each constructor fixes kind, so payload always has the type that run() casts it to.
     */
    public BridgeTask(boolean flag, NativeBridge owner) { this.kind = 0; this.flag = flag; this.payload = owner; }
    public BridgeTask(com.beizi.fusion.g_2 owner, boolean flag) { this.kind = 1; this.payload = owner; this.flag = flag; }
    @Override public void run() {
        switch (kind) {
            // flag is passed through unchanged.
            case 0: NativeBridge.postSetAdConsent(flag, (NativeBridge) payload); break;
            default: com.beizi.fusion.g_2.a((com.beizi.fusion.g_2) payload, flag);
        }
    }
}
