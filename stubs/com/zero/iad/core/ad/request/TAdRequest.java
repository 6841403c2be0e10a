/*
 * Stand-in for the ad service's SDK: an ad request, which carries its listener.
 */
package com.zero.iad.core.ad.request;

import com.zero.iad.core.impl.TAdListener;

public class TAdRequest {
    private final TAdListener listener;

    private TAdRequest(TAdListener listener) {
        this.listener = listener;
    }

    public TAdListener getListener() {
        return listener;
    }

    public static class TAdRequestBuild {
        private TAdListener listener;

        public TAdRequestBuild setListener(TAdListener listener) {
            this.listener = listener;
            return this;
        }

        public TAdRequest build() {
            return new TAdRequest(listener);
        }
    }
}
