package com.melrivel.shell;

/** Dialog click listener that dispatches to MainActivity by kind. */
public final class DialogClickListener implements android.content.DialogInterface.OnClickListener {
    /**
     * Any non-zero kind declines.
     */
    public final int kind; // 0 = acceptAdConsent, otherwise declineAdConsent
    public final MainActivity owner;
    public DialogClickListener(MainActivity owner, int kind) { this.owner = owner; this.kind = kind; }
    @Override public void onClick(android.content.DialogInterface d, int w) {
        // d and w are forwarded unchanged to the chosen handler.
        if (kind == 0) MainActivity.acceptAdConsent(owner, d, w);
        else MainActivity.declineAdConsent(owner, d, w);
    }
}
