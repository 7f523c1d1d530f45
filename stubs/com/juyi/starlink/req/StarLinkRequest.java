/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink.req;

import java.util.Map;

/** An ad request: placement id, user id and extras. */
public abstract class StarLinkRequest {
    public final String posId;
    public final String userId;
    public final Map<String, Object> extras;

    StarLinkRequest(String posId, String userId, Map<String, Object> extras) {
        this.posId = posId;
        this.userId = userId;
        this.extras = extras;
    }
}
