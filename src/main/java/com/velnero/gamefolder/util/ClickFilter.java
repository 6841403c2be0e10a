/*
 * Reports whether a click came within 500 ms of the previous call, using one static timestamp
 * shared by all callers under a class lock.
 */
package com.velnero.gamefolder.util;

/**
 * 点击事件过滤器, 目前限定为500毫秒之内只能点击一次
 */
public class ClickFilter {
    private static long lastClickTime = 0;

    public static synchronized boolean isRapidClick() {
        long currentClickTime = System.currentTimeMillis();
        boolean isRapidClick = (currentClickTime - lastClickTime <= 500);
        // The timestamp updates even when a click is rejected. With clicks every 400 ms, every
        // click after the first counts as rapid.
        lastClickTime = currentClickTime;
        return isRapidClick;
    }


}
