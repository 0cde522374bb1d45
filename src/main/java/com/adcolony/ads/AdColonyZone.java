/*
 * Holds per-zone settings keyed by the zone id given at construction; only zoneType has a public
 * getter, and the other fields are package-visible.
 */
package com.adcolony.ads;

public class AdColonyZone {

    String zoneName;
    String zoneAlias;
    String zoneDescription;
    String zoneId;
    int zoneType;
    int maxViews;
    int playCount;
    int viewLimit;
    int defaultPriority = 5;
    boolean isEnabled;
    boolean isRewarded;

    AdColonyZone(String zone_id) {
        zoneId = zone_id;
    }

    public int getZoneType() {
        return zoneType;
    }
}
