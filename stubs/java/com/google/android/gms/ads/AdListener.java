/*
 * Stand-in for Google Mobile Ads' AdListener (an ad service, not rebuilt here): the events that
 * the stand-in InterstitialAd sends.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
