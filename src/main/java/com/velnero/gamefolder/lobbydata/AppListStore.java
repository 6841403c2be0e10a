/*
 * Keeps the in-memory list of download tasks in step with DownloadDao and runs each download on a
 * worker pool. startTask and resumeTask check the task, mark it INITIALIZE, store it and queue a
 * Download keyed by url. pauseTask and removeTask take that Download out of pending and set its
 * cancelled flag. Public mutators and each worker's write steps lock the store itself, so state,
 * table and file change together. The network reads and the callbacks run outside the lock, and
 * callbacks are posted to the main looper and looked up by url when they run.
 */
package com.velnero.gamefolder.lobbydata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velnero.gamefolder.db.DownloadDao;
import com.transsion.http.impl.DownloadCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The store of download tasks. Each task is one row of the download table and one object here, so
 * a flag set on a task is seen by every later caller. Each download runs on a thread of its own,
 * INITIALIZE until it connects and DOWNLOADING after. Each task's callback hears its events on the
 * main thread, in the order they happened.
 */
public class AppListStore {
    /**
     * Connect and read timeouts in milliseconds, 15 s each.
     */
    private static final int TIMEOUT = 15 * 1000;
    /**
     * Created on the first getInstance; later calls ignore their context.
     */
    private static AppListStore sInstance;

    private final DownloadDao downloadDao;
    /**
     * Loaded from the table once. store and removeTask keep it and the table matching, one entry
     * per url.
     */
    private final List<DownloadTask> tasks;
    /**
     * Keyed by url, so a new callback for the same url replaces the old one; it stays after the
     * download ends until removeTask.
     */
    private final Map<String, DownloadCallback> callbacks = new HashMap<>();
    /** The queued or running download of each url. */
    private final Map<String, Download> pending = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool starts a thread whenever none is idle, so all queued downloads run at once
     * rather than one after another. The daemon threads do not keep the process alive.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "game-download");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Synchronized on the class, so two threads cannot build two stores.
     */
    public static synchronized AppListStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppListStore(context);
        }
        return sInstance;
    }

    private AppListStore(Context context) {
        downloadDao = DownloadDao.getInstance(context);
        tasks = downloadDao.queryAll();
    }

    public synchronized List<DownloadTask> getAllTasks() {
        // A copy, so callers can iterate while a worker changes the list; the tasks inside are the
        // live objects.
        return new ArrayList<>(tasks);
    }

    public synchronized List<DownloadTask> getUnfinishedTasks() {
        List<DownloadTask> unfinished = new ArrayList<>();
        for (DownloadTask task : tasks) {
            // INITIALIZE, DOWNLOADING, PAUSE and FAILED all count as unfinished.
            if (task.getState() != DownloadState.FINISHED) {
                unfinished.add(task);
            }
        }
        return unfinished;
    }

    /**
     * The tasks that are queued or downloading.
     */
    public synchronized List<DownloadTask> getPendingList() {
        List<DownloadTask> list = new ArrayList<>();
        for (Download download : pending.values()) {
            list.add(download.task);
        }
        return list;
    }

    public synchronized void setCallback(DownloadTask task, DownloadCallback callback) {
        // Tasks with the same url share one callback.
        callbacks.put(task.getUrl(), callback);
    }

    public synchronized DownloadCallback getCallback(DownloadTask task) {
        return callbacks.get(task.getUrl());
    }

    public synchronized boolean hasCallback(DownloadTask task) {
        return callbacks.containsKey(task.getUrl());
    }

    /**
     * Stores the task and downloads it from the start.
     */
    public synchronized void startTask(DownloadTask task) {
        checkDownloadable(task);
        // Resets progress so the worker starts at byte 0 and truncates the file to that.
        task.setFinishedSize(0);
        enqueue(task);
    }

    /**
     * Downloads the task on from its finished size.
     */
    public synchronized void resumeTask(DownloadTask task) {
        // Keeps finishedSize; the worker resumes from the smaller of that and the file's length.
        checkDownloadable(task);
        enqueue(task);
    }

    public synchronized void pauseTask(DownloadTask task) {
        // Cancels before changing state, so the worker's next locked step returns without
        // overwriting PAUSE.
        stopDownload(task);
        task.setState(DownloadState.PAUSE);
        downloadDao.update(task);
        // onPause is posted even when no download was running.
        report(task, new Event() {
            @Override
            public void sendTo(DownloadCallback callback) {
                callback.onPause();
            }
        });
    }

    /**
     * Stores the task as paused, without downloading it.
     */
    public synchronized void addTaskPaused(DownloadTask task) {
        task.setState(DownloadState.PAUSE);
        // Stored without queuing; a later resumeTask starts it.
        store(task);
    }

    public synchronized void removeTask(DownloadTask task) {
        stopDownload(task);
        // Removes the stored object for the url, which may be a different object from the
        // argument.
        DownloadTask stored = find(task.getUrl());
        if (stored != null) {
            tasks.remove(stored);
        }
        callbacks.remove(task.getUrl());
        // The downloaded file stays; deleteTaskFile removes it separately.
        downloadDao.delete(task);
    }

    public void deleteTaskFile(DownloadTask task) {
        // Deletes only the file; the row and the list entry remain.
        new File(task.getFilePath(), task.getFileName()).delete();
    }

    private void stopDownload(DownloadTask task) {
        // Removing it from pending lets a later resume queue a fresh Download even while the
        // cancelled one still waits on the network.
        Download download = pending.remove(task.getUrl());
        if (download != null) {
            download.cancelled = true;
        }
    }

    private void checkDownloadable(DownloadTask task) {
        if (TextUtils.isEmpty(task.getUrl())) {
            throw new IllegalArgumentException("No download address for " + task.getTitle());
        }
        if (TextUtils.isEmpty(task.getFilePath())) {
            throw new IllegalArgumentException("No storage to download " + task.getTitle());
        }
    }

    private void enqueue(DownloadTask task) {
        // A url that is already queued or running is not queued twice.
        if (pending.containsKey(task.getUrl())) {
            return;
        }
        // Stored before the worker runs, so readers see the task as queued until the worker marks
        // it DOWNLOADING.
        task.setState(DownloadState.INITIALIZE);
        store(task);
        Download download = new Download(task);
        pending.put(task.getUrl(), download);
        workers.execute(download);
    }

    private void store(DownloadTask task) {
        DownloadTask stored = find(task.getUrl());
        if (stored == null) {
            tasks.add(task);
            downloadDao.insert(task);
        } else {
            // Replaces the stored object with the caller's, so the flags later set on the argument
            // are the ones every caller sees.
            tasks.set(tasks.indexOf(stored), task);
            downloadDao.update(task);
        }
    }

    private DownloadTask find(String url) {
        for (DownloadTask task : tasks) {
            if (task.getUrl().equals(url)) {
                return task;
            }
        }
        return null;
    }

    private interface Event {
        void sendTo(DownloadCallback callback);
    }

    /**
     * The callback is looked up when the message runs, not when it is posted, so a callback set or
     * removed in between is respected. Events from one thread arrive in post order.
     */
    private void report(final DownloadTask task, final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadCallback callback = getCallback(task);
                if (callback != null) {
                    event.sendTo(callback);
                }
            }
        });
    }

    /**
     * One download of a task's file. Every write and state change happens under the store's lock
     * and only while the download is not cancelled, so a pause or removal stops it at once; a
     * cancelled download that waits on the network just ends when the network answers.
     */
    private class Download implements Runnable {
        final DownloadTask task;
        /**
         * Set by stopDownload under the store's lock; once true, every later locked step of this
         * download returns without writing.
         */
        volatile boolean cancelled;

        Download(DownloadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Checked under the lock, so a pause that came while the task was queued wins before
            // DOWNLOADING is stored.
            synchronized (AppListStore.this) {
                if (cancelled) {
                    return;
                }
                task.setState(DownloadState.DOWNLOADING);
                downloadDao.update(task);
                report(task, new Event() {
                    @Override
                    public void sendTo(DownloadCallback callback) {
                        callback.onStart();
                    }
                });
            }
            final File file = new File(task.getFilePath(), task.getFileName());
            HttpURLConnection connection = null;
            try {
                // The result is ignored; a folder that could not be made shows up as an
                // IOException when the file is opened.
                file.getParentFile().mkdirs();
                // Resumes from the smaller of the recorded progress and the bytes on disk:
                // progress 5,000 with a 3,000-byte file resumes at 3,000.
                long done = Math.min(task.getFinishedSize(), file.length());
                connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // Asks only for the rest: done 3,000 sends bytes=3000-.
                if (done > 0) {
                    connection.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = connection.getResponseCode();
                // 200 means the server sent the whole file, so writing restarts at 0. 206 keeps
                // the offset, and any other code fails the task.
                if (code == HttpURLConnection.HTTP_OK) {
                    done = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                long length = connection.getContentLengthLong();
                // The length of a 206 counts only the rest, so the total adds the offset: 3,000
                // done plus 7,000 sent gives 10,000. An unknown length gives −1.
                final long total = length < 0 ? -1 : done + length;
                int lastPercent = -1;
                try (InputStream in = connection.getInputStream();
                     RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    // Cuts off any bytes past the resume point, which after a 200 empties the
                    // file.
                    out.setLength(done);
                    out.seek(done);
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Each chunk is written under the lock after a cancel check, so once
                        // pauseTask or removeTask returns, no further write happens.
                        synchronized (AppListStore.this) {
                            if (cancelled) {
                                return;
                            }
                            out.write(buffer, 0, count);
                            done += count;
                            task.setFinishedSize(done);
                            task.setTotalSize(total);
                            // Whole percent: 2,500 of 10,000 gives 25. An unknown total stays at
                            // 0, so the table and callback update only on the first chunk.
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            // The table and callback update once per percent step, not once per 8
                            // KiB chunk.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                downloadDao.update(task);
                                // Copied because done keeps changing after the event is posted.
                                final long current = done;
                                report(task, new Event() {
                                    @Override
                                    public void sendTo(DownloadCallback callback) {
                                        callback.onLoading(task.getUrl(), total, current);
                                    }
                                });
                            }
                        }
                    }
                }
                // A stream that ends short of a known length counts as a failure; finishedSize
                // keeps the bytes received, so a resume can continue from there.
                if (total >= 0 && done != total) {
                    throw new IOException("connection closed at " + done + " of " + total + " bytes");
                }
                finish(DownloadState.FINISHED, new Event() {
                    @Override
                    public void sendTo(DownloadCallback callback) {
                        callback.onSuccess(task.getUrl(), file);
                    }
                });
            } catch (IOException | RuntimeException e) {
                // toString gives at least the exception's class name when there is no message.
                final String message = e.getMessage() == null ? e.toString() : e.getMessage();
                finish(DownloadState.FAILED, new Event() {
                    @Override
                    public void sendTo(DownloadCallback callback) {
                        callback.onFailure(task.getUrl(), message);
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Does nothing when cancelled, so a paused or removed task never turns FINISHED or FAILED.
         * Otherwise the url leaves pending, so the task can be queued again.
         */
        private void finish(DownloadState state, Event event) {
            synchronized (AppListStore.this) {
                if (cancelled) {
                    return;
                }
                pending.remove(task.getUrl());
                task.setState(state);
                downloadDao.update(task);
                report(task, event);
            }
        }
    }
}
