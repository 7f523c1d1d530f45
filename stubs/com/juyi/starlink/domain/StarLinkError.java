/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink.domain;

public final class StarLinkError {
    public final String msg;

    public StarLinkError(String msg) { this.msg = msg; }
}
