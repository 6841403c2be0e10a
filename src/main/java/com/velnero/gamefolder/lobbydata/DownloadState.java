/*
 * Because states are stored by name, renaming a constant leaves stored rows that no longer match
 * any state.
 */
package com.velnero.gamefolder.lobbydata;

/**
 * The state of a download task, stored by name in the download table. INITIALIZE is a task that
 * waits in the queue.
 */
public enum DownloadState {
    INITIALIZE,
    DOWNLOADING,
    PAUSE,
    FAILED,
    FINISHED
}
