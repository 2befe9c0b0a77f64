/*
 * Holds an advertising id and its limit-ad-tracking flag, neither of which can change.
 * AdInfoURLBuilder sends them as ida and lat, with lat=1 when tracking is limited.
 */
package net.belvevo.internal.model;

/**
 * The advertising id and whether the user limits ad tracking.
 */
public class AdvertisingId {

    private final String mAdvertisingId;
    private final boolean mLimitAdTracking;

    public AdvertisingId(String advertisingId, boolean limitAdTracking) {
        mAdvertisingId = advertisingId;
        mLimitAdTracking = limitAdTracking;
    }

    /**
     * Used while no id has been fetched, or when none can be had: "" and not limited.
     */
    public static AdvertisingId getEmpty() {
        // A new instance on each call; the empty id is sent with the request as ida= with no
        // value.
        return new AdvertisingId("", false);
    }

    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return mLimitAdTracking;
    }
}
