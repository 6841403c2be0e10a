/*
 * Stand-in for the ad service's SDK: the answers to one ad request. A loaded ad reaches both
 * onAdLoaded forms; every method does nothing unless overridden.
 */
package com.zero.iad.core.impl;

import com.zero.iad.core.bean.TAdError;
import com.zero.iad.core.bean.TAdNativeInfo;
import com.zero.iad.core.compatible.Ad;

public abstract class TAdListener {
    public void onAdLoaded(TAdNativeInfo info) {
        onAdLoaded((Ad) info);
    }

    public void onAdLoaded(Ad ad) {
    }

    public void onError(TAdError error) {
    }

    public void onTimeOut() {
    }

    public void onAdShow() {
    }
}
