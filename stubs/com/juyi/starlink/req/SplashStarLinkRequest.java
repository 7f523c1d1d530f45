/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink.req;

import java.util.Map;

public final class SplashStarLinkRequest extends StarLinkRequest {
    public SplashStarLinkRequest(String posId, String userId, Map<String, Object> extras) { super(posId, userId, extras); }
}
