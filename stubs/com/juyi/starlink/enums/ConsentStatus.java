/* Stand-in for the StarLink ad SDK, which no registry serves: just what AdManager calls. */
package com.juyi.starlink.enums;

public enum ConsentStatus { ACCEPT }
