/*
 * Exposes methods to JavaScript in the game's WebView and forwards page events to the owning
 * GameActivity. One method signals that the game has loaded; the other asks for an ad, which is
 * shown from the shared cache in h5GameContantUtil or triggers a refresh.
 */
package com.velnero.gamefolder;

import android.webkit.JavascriptInterface;

import com.velnero.gamefolder.util.h5GameContantUtil;
import com.transsion.core.log.LogUtils;

public class GamePlayWebAdInterface {
    private GameActivity mGameActivity = null;

    public GamePlayWebAdInterface(GameActivity pGameActivity) {
        this.mGameActivity = pGameActivity;
    }

    @JavascriptInterface
    public void onResourceLoaded() {
        LogUtils.i("lsm", "游戏加载 成功");
        mGameActivity.webViewLoadingSuccess();
    }

    @JavascriptInterface
    public void onAdShow(){
        LogUtils.i("lsm", "显示广告");
        // When neither condition holds, the call does nothing.
        if (h5GameContantUtil.mCachedTAdNatives != null && h5GameContantUtil.mCachedTAdNatives.isAdLoaded()) {
            //有缓存且广告有效，则直接显示缓存中的广告
            mGameActivity.showAdDialog();
        } else if (h5GameContantUtil.cachedAds.get(h5GameContantUtil.mCachedPlacementIds)!=null&&h5GameContantUtil.cachedAds.get(h5GameContantUtil.mCachedPlacementIds).needRefresh) {
            //广告无效且需要刷新，则刷新
            mGameActivity.refreshAd();
        }
    }
}
