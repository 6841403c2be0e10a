/*
 * Shows a cached native ad in a dialog-style screen and reports back when the user leaves it.
 * onCreate reads the placement id, ad loader, ad info and AdBean that GameActivity stored in the
 * static fields of h5GameContantUtil, fills the inflated loading_ad layout from them and registers
 * its views with the loader. Leaving through the close button or Back always sets AD_RESULT_CODE,
 * which GameActivity answers by loading a fresh ad.
 */
package com.velnero.gamefolder;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnero.gamefolder.base.BaseActivity;
import com.velnero.gamefolder.bean.AdBean;
import com.velnero.gamefolder.util.h5GameContantUtil;
import com.velnero.gamefolder.view.CircularImage;
import com.zero.iad.core.ad.TAdNative;
import com.zero.iad.core.bean.TAdNativeInfo;
import com.zero.iad.core.widget.TAdNativeView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class AdDlgActivity extends BaseActivity implements View.OnClickListener {

    private TAdNativeView adContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_dialog);

        adContainer = findViewById(R.id.ll_ads_container_dialog);
        findViewById(R.id.iv_hot_games_close).setOnClickListener(this);
        // Inflated with attachToRoot false so that addNativeAdView below attaches it together with
        // the ad info.
        RelativeLayout mAdViewDialog = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.loading_ad, adContainer, false);
        final CircularImage ivAdIcon = mAdViewDialog.findViewById(R.id.iv_ad_icon);
        final TextView tvAdTitle = mAdViewDialog.findViewById(R.id.tv_ad_title);
        final GifImageView ivAdImage = mAdViewDialog.findViewById(R.id.iv_ad_imageview);
        final Button btnDownload = mAdViewDialog.findViewById(R.id.btn_download);
        String placementId = h5GameContantUtil.mCachedPlacementIds;
        TAdNative tAdNative = h5GameContantUtil.mCachedTAdNatives;
        TAdNativeInfo adNativeInfo = h5GameContantUtil.mCachedTAdNativeInfos;
        // The bean is keyed by the same placement id GameActivity used; its bitmaps can still be
        // null if the downloads had not finished.
        AdBean adBean = h5GameContantUtil.cachedAds.get(placementId);
        // When no ad is loaded nothing is bound, leaving only the empty container and the close
        // button.
        if(tAdNative.isAdLoaded()) {
            adContainer.addNativeAdView(mAdViewDialog, adNativeInfo);
            ivAdIcon.setImageBitmap(adBean.icon);
            ivAdImage.setImageBitmap(adBean.imageview);
            tvAdTitle.setText(adBean.title);
            btnDownload.setText(adNativeInfo.getAdCallToAction());

            adContainer.setHeadlineView(tvAdTitle);
            // A downloaded bitmap is preferred; without one the overload taking the ad info is
            // used instead.
            if(adBean.imageview == null) {
                adContainer.setImageView(ivAdImage, adNativeInfo);
            } else {
                adContainer.setImageView(ivAdImage);
            }

            // With no icon URL the icon is hidden and the title is anchored from the parent's
            // start to the download button, vertically centred, so it takes the icon's space.
            if(adNativeInfo.getIcon() == null || h5GameContantUtil.isEmpty(adNativeInfo.getIcon().getIconUrl()))
            {
                ivAdIcon.setVisibility(View.GONE);
                RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                mParams.setMarginEnd(getResources().getDimensionPixelOffset(R.dimen.dimen_5dp));
                mParams.setMarginStart(getResources().getDimensionPixelOffset(R.dimen.dimen_4dp));
                mParams.addRule(RelativeLayout.CENTER_VERTICAL);
                mParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                mParams.addRule(RelativeLayout.START_OF,btnDownload.getId());
                tvAdTitle.setLayoutParams(mParams);
            }
            else {
                if (adBean.icon == null) {
                    adContainer.setIconView(ivAdIcon, adNativeInfo);
                } else {
                    adContainer.setIconView(ivAdIcon);
                }
            }

            adContainer.setCallToActionView(btnDownload);

            // All four views are registered, so a tap on any of them counts as an ad click.
            List<View> clickViews = new ArrayList<View>();
            clickViews.add(ivAdIcon);
            clickViews.add(tvAdTitle);
            clickViews.add(btnDownload);
            clickViews.add(ivAdImage);

            tAdNative.registerViews(adContainer,clickViews);
        }
    }

    @Override
    public void onClick(View v) {
        // Same result code as onBackPressed, so both ways out make GameActivity call refreshAd.
        setResult(GameActivity.AD_RESULT_CODE);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(GameActivity.AD_RESULT_CODE);
        super.onBackPressed();
    }

    /**
     * Replaces the configuration with a default one on every call, so lookups such as the margins
     * above use default settings like a font scale of 1.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        return resources;
    }
}
