package net.belvevo.listener;

/**
 * Listener of {@link net.belvevo.view.AdInterstitial}. It has the same callbacks as
 * {@link AdFullscreenInterstitialListener}.
 */
public abstract class AdInterstitialListener extends AdFullscreenInterstitialListener {
}
