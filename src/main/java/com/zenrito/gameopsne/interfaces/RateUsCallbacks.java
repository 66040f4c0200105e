package com.zenrito.gameopsne.interfaces;

/**
 * What the rate-us dialog reports: the stars chosen, or that the user left without rating.
 */
public interface RateUsCallbacks {
    /**
     * Leaving without rating has its own method, so no rating value stands for it.
     */
    void onUserRateAppCallBack(int rating);

    void onUserDidntRateCallback();
}
