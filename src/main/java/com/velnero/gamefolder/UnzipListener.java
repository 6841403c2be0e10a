/*
 * Either method may run off the main thread, so a listener that touches views must post to it.
 */
package com.velnero.gamefolder;

/**
 * Hears how GameFileUtil.unzipGameAsync ended, on the thread that unzipped.
 */
public interface UnzipListener {
    void onSuccess();

    void onFailure();
}
