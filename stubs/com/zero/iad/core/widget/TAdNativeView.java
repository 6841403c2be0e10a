/*
 * Stand-in for the ad service's SDK: a FrameLayout that shows the view given to addNativeAdView.
 * The SDK's view bindings are accepted and do nothing here.
 */
package com.zero.iad.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zero.iad.core.bean.TAdNativeInfo;

public class TAdNativeView extends FrameLayout {
    public TAdNativeView(Context context) {
        super(context);
    }

    public TAdNativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addNativeAdView(View adView, TAdNativeInfo info) {
        removeAllViews();
        addView(adView);
    }

    public void setHeadlineView(View view) {
    }

    public void setIconView(View view) {
    }

    public void setIconView(View view, TAdNativeInfo info) {
    }

    public void setImageView(View view) {
    }

    public void setImageView(View view, TAdNativeInfo info) {
    }

    public void setCallToActionView(View view) {
    }
}
