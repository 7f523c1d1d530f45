/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink;

/** How a reward was verified; the stand-in verifies on the client. */
public final class AdRewardVerify {}
