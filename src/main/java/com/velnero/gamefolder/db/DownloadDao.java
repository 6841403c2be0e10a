/*
 * Converts DownloadTask objects to and from rows of the download table, using url as the key.
 * Callers share one instance through getInstance. Each operation opens the database through
 * DownloadDBHelper and stores the handle in a field that close() later closes. Every public method
 * catches and logs its own exceptions, so a failure shows up only as a null result, an empty or
 * partial list, or an unchanged table. toContentValues defines the column mapping that the four
 * query methods read back in a fixed cursor column order.
 */
package com.velnero.gamefolder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnero.gamefolder.lobbydata.DownloadState;
import com.velnero.gamefolder.lobbydata.DownloadTask;
import com.transsion.core.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DownloadDao instance = null;

    private DownloadDBHelper dbHelper;
    /**
     * Holds whichever handle the most recent operation opened; close() acts only on this one.
     */
    private SQLiteDatabase database = null;
    private Context context;

    private DownloadDao(Context context){
        // Stores the application context, not the caller's own context, because the instance
        // outlives any single caller.
        this.context = context.getApplicationContext();
        this.dbHelper = new DownloadDBHelper(this.context);
    }

    /**
     * Only the context from the first call is used; contexts passed on later calls are ignored.
     */
    public static DownloadDao getInstance(Context context){
        if (instance == null)
            instance = new DownloadDao(context);

        return instance;
    }

    /**
     * A row whose url already exists breaks the unique constraint. SQLiteDatabase.insert reports
     * this by returning -1 rather than throwing, so nothing is logged and the old row stays. Use
     * update for an existing url.
     */
    public void insert(DownloadTask downloadTask){
        try{
            database = dbHelper.getWritableDatabase();
            database.insert("download", null, toContentValues(downloadTask));
        }catch (Exception e){
            LogUtils.e("DataBase", e.getLocalizedMessage());
        }
    }

    /**
     * Accepts null, because a query that failed before the cursor was assigned still reaches the
     * finally block.
     */
    private void closeCursor(Cursor cursor){
        try {
            if (cursor != null)
                cursor.close();
        }catch (Exception e){
            LogUtils.e("DataBase", e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when no row has this url or when the query fails. Cursor column positions are 0
     * url, 1 downloadState, 2 to 6 the remaining text columns, 7 finishedSize, 8 totalSize and 9
     * needRemind.
     */
    public DownloadTask queryByUrl(String url){
        DownloadTask downloadTask = null;
        Cursor cursor = null;
        try{
            database = dbHelper.getReadableDatabase();
            cursor = database.query("download",
                    new String[]{"url",
                            "downloadState",
                            "filepath",
                            "filename",
                            "title",
                            "iconPath",
                            "thumbnail",
                            "finishedSize",
                            "totalSize",
                            "needRemind"},
                    "url=?",
                    new String[] { url }, null, null, "_id asc");

            // Because url is unique, at most one row matches, so only the first is read.
            if(cursor != null && cursor.moveToNext()){
                // The constructor takes url, filepath, filename, title, iconPath and thumbnail, in
                // that order, from cursor positions 0, 2, 3, 4, 5 and 6.
                downloadTask = new DownloadTask(cursor.getString(0), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
                // If the stored text is not a constant name, valueOf throws and the catch below
                // logs the error. The task already built on the line above is then returned
                // without its state, sizes or remind flag set.
                downloadTask.setState(DownloadState.valueOf(cursor.getString(1)));
                downloadTask.setFinishedSize(cursor.getLong(7));
                downloadTask.setTotalSize(cursor.getLong(8));
                downloadTask.setNeedRemind(cursor.getInt(9));
            }
        }catch (Exception e){
            LogUtils.e("DataBase", e.getLocalizedMessage());
        }finally {
            closeCursor(cursor);
        }

        return downloadTask;
    }

    /**
     * Returns every row in _id order, which is insertion order because _id autoincrements. If an
     * exception occurs partway through, the rows read so far are still returned.
     */
    public List<DownloadTask> queryAll(){
        List<DownloadTask> list = new ArrayList<>();
        DownloadTask task;
        Cursor cursor = null;
        try{
            database = dbHelper.getReadableDatabase();
            cursor = database.query("download",
                    new String[]{"url",
                            "downloadState",
                            "filepath",
                            "filename",
                            "title",
                            "iconPath",
                            "thumbnail",
                            "finishedSize",
                            "totalSize",
                            "needRemind"},
                    null, null, null, null, "_id asc");

            if(cursor != null){
                while (cursor.moveToNext()){
                    task = new DownloadTask(cursor.getString(0), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
                    task.setState(DownloadState.valueOf(cursor.getString(1)));
                    task.setFinishedSize(cursor.getLong(7));
                    task.setTotalSize(cursor.getLong(8));
                    task.setNeedRemind(cursor.getInt(9));

                    list.add(task);
                }
            }
        }catch (Exception e){
            LogUtils.e("DataBase", e.getLocalizedMessage());
        }finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * SQL <> against NULL is never true, so rows with a null downloadState are excluded along with
     * the FINISHED ones.
     */
    public List<DownloadTask> queryUnfinished(){
        List<DownloadTask> list = new ArrayList<>();
        DownloadTask task;
        Cursor cursor = null;
        try{
            database = dbHelper.getReadableDatabase();
            cursor = database.query("download",
                    new String[]{"url",
                            "downloadState",
                            "filepath",
                            "filename",
                            "title",
                            "iconPath",
                            "thumbnail",
                            "finishedSize",
                            "totalSize",
                            "needRemind"},
                    "downloadState<> 'FINISHED'",
                    null, null, null, "_id asc");

            if(cursor != null){
                while (cursor.moveToNext()){
                    task = new DownloadTask(cursor.getString(0), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
                    task.setState(DownloadState.valueOf(cursor.getString(1)));
                    task.setFinishedSize(cursor.getLong(7));
                    task.setTotalSize(cursor.getLong(8));
                    task.setNeedRemind(cursor.getInt(9));

                    list.add(task);
                }
            }
        }catch (Exception e){
            LogUtils.e("DataBase", e.getLocalizedMessage());
        }finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * Matches only rows whose stored state text is exactly DOWNLOADING.
     */
    public List<DownloadTask> queryDownloading(){
        List<DownloadTask> list = new ArrayList<>();
        DownloadTask task;
        Cursor cursor = null;
        try{
            database = dbHelper.getReadableDatabase();
            cursor = database.query("download",
                    new String[]{"url",
                            "downloadState",
                            "filepath",
                            "filename",
                            "title",
                            "iconPath",
                            "thumbnail",
                            "finishedSize",
                            "totalSize",
                            "needRemind"},
                    "downloadState= 'DOWNLOADING'",
                    null, null, null, "_id asc");

            if(cursor != null){
                while (cursor.moveToNext()){
                    task = new DownloadTask(cursor.getString(0), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
                    task.setState(DownloadState.valueOf(cursor.getString(1)));
                    task.setFinishedSize(cursor.getLong(7));
                    task.setTotalSize(cursor.getLong(8));
                    task.setNeedRemind(cursor.getInt(9));

                    list.add(task);
                }
            }
        }catch (Exception e){
            LogUtils.e("DataBase", e.getLocalizedMessage());
        }finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * Overwrites every column of the row that has this url, including url itself with the same
     * value. If no row matches, nothing changes and no row is inserted.
     */
    public void update(DownloadTask downloadTask){
        try{
            database = dbHelper.getWritableDatabase();
            database.update("download",
                    toContentValues(downloadTask),
                    "url=?",
                    new String[]{ downloadTask.getUrl() });
        }catch (Exception e){
            LogUtils.e("DataBase", e.getLocalizedMessage());
        }
    }

    /**
     * If no row has this url, the call deletes nothing and is otherwise a no-op.
     */
    public void delete(DownloadTask downloadTask){
        try{
            database = dbHelper.getWritableDatabase();
            database.delete("download",
                    "url=?",
                    new String[]{downloadTask.getUrl()});
        }catch (Exception e){
            LogUtils.e("DataBase", e.getLocalizedMessage());
        }
    }

    /**
     * A later call to any method reopens the database through the helper, so close is not final.
     */
    public void close(){
        try {
            if (database != null)
                database.close();
        }catch (Exception e){
            LogUtils.e("DataBase", "close database exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * A null getState() throws here, and the calling method catches it, so that insert or update
     * is skipped.
     */
    private ContentValues toContentValues(DownloadTask downloadTask){
        ContentValues values = new ContentValues();

        values.put("url", downloadTask.getUrl());
        values.put("downloadState", downloadTask.getState().toString());
        values.put("filepath", downloadTask.getFilePath());
        values.put("filename", downloadTask.getFileName());
        values.put("title", downloadTask.getTitle());
        // The icon url goes to iconPath and the app id goes to thumbnail. The queries read them
        // back as constructor arguments five and six.
        values.put("iconPath", downloadTask.getIconUrl());
        values.put("thumbnail", downloadTask.getAppId());
        values.put("finishedSize", Long.valueOf(downloadTask.getFinishedSize()));
        values.put("totalSize", Long.valueOf(downloadTask.getTotalSize()));
        values.put("needRemind", Integer.valueOf(downloadTask.getNeedRemind()));

        return values;
    }
}
