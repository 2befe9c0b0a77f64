/*
 * Sent to the ad server as its constant name, for example platform=ADMOB, in the request that
 * AdInfoURLBuilder builds.
 */
package net.belvevo.internal.common;

/**
 * The platform that shows the ad: the SDK on its own (OTHER), or a mediation SDK.
 */
public enum Platform {
    OTHER, ADMOB, MOPUB
}
