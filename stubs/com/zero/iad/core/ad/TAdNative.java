/*
 * Stand-in for the ad service's SDK (an ad service is not rebuilt). loadAd answers "no ad" through
 * onError, unless a test's own call to setTestAd has handed it an ad to deliver through onAdLoaded.
 * Answers arrive on the main thread, as the SDK's do.
 */
package com.zero.iad.core.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zero.iad.core.ad.request.TAdRequest;
import com.zero.iad.core.bean.TAdError;
import com.zero.iad.core.bean.TAdNativeInfo;
import com.zero.iad.core.impl.TAdListener;

import java.util.List;

public class TAdNative {
    private static TAdNativeInfo sTestAd;

    private final String placementId;
    private TAdListener listener;
    private boolean adLoaded;
    private boolean destroyed;

    public TAdNative(Context context, String placementId) {
        this.placementId = placementId;
    }

    /**
     * For tests only: the ad that every later loadAd delivers, or null for none.
     */
    public static void setTestAd(TAdNativeInfo ad) {
        sTestAd = ad;
    }

    public void setAdRequest(TAdRequest request) {
        listener = request.getListener();
    }

    public void setAdListener(TAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final TAdNativeInfo ad = sTestAd;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            adLoaded = ad != null;
            if (adLoaded) {
                listener.onAdLoaded(ad);
            } else {
                listener.onError(new TAdError(1, "no ad for placement " + placementId));
            }
        });
    }

    public boolean isAdLoaded() {
        return adLoaded && !destroyed;
    }

    public void registerViews(ViewGroup adView, List<View> clickViews) {
    }

    public void destroy() {
        destroyed = true;
    }
}
