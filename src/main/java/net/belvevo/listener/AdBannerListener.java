package net.belvevo.listener;

import net.belvevo.view.AdBanner;

/**
 * Listener class to distribute the events for displaying the
 * {@link net.belvevo.view.AdBanner} ad.
 * The method to receive the event notification varies according to the target
 * events (e.g. success flag of ads loading, and the event for touch).
 */
public abstract class AdBannerListener {

    /**
     * Invoked when the {@link net.belvevo.view.AdBanner} ad is loaded successfully.
     * @param adBanner AdBaner instance whose ad is loaded.
     */
    public void onReceiveAd(AdBanner adBanner) {

    }

    /**
     * Invoked when the {@link net.belvevo.view.AdBanner} ad is touched.
     * @param adBanner AdBaner instance whose ad is touched.
     */
    public void onTapAd(AdBanner adBanner) {

    }

    /**
     * Invoked when failed to load the {@link net.belvevo.view.AdBanner} ad.
     * @param adBanner AdBanner instance which failed to load ad.
     * @param e Occurred exception.
     */
    public void onFailure(AdBanner adBanner, Exception e) {

    }

    /**
     * Invoked when returned from display impression page.
     * @param adBanner AdBanner instance which returned from display impression page.
     */
    public void onBackApplication(AdBanner adBanner) {

    }
}
