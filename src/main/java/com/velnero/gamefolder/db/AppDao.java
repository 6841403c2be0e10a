/*
 * Reads and writes game entries in the Apps table of appInfo.db through one shared instance built
 * on AppDbHelper. Each query and write stores its handle in the mDataBase field, which closeDB
 * closes. Rows become App objects in parseApp, matched by column name. The write methods finish by
 * asking GameLobbyManager to reload its app list from the database, even when the write failed.
 * Failures come back as false, null, zero or an empty list instead of exceptions.
 */
package com.velnero.gamefolder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.velnero.gamefolder.GameLobbyManager;
import com.velnero.gamefolder.bean.App;
import com.transsion.core.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AppDao {
    private static final String TAG = "AppsDao";
    private Context context;
    private AppDbHelper appDbHelper;
    /**
     * Columns fetched by the queries; parseApp reads each by name, so a column added to the schema
     * must also be listed here to be read.
     */
    private final String[] APP_COLUMNS = new String[]{
            "appId", "position", "packageName", "status", "slotId", "percent", "appName",
            "appDownloadUrl", "appIconUrl", "appLocalPath", "appSize", "appImageUrl", "appDesc", "appGrading"};
    /**
     * Created by the first getInstance call; later calls ignore the Context they pass.
     */
    private static AppDao sInstance = null;
    /**
     * Last handle opened by any method; each call replaces it, and closeDB closes whichever one is
     * current.
     */
    private SQLiteDatabase mDataBase = null;

    private AppDao(Context context) {
        this.context = context.getApplicationContext();
        appDbHelper = new AppDbHelper(context);
        // Logs whether the Apps table exists, which opens and closes a separate handle on the same
        // database file.
        LogUtils.i("test", "is1111" + tableIsExist("Apps"));
    }

    public static AppDao getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new AppDao(context);
        }
        return sInstance;
    }

    /**
     * 判断表中是否有数据
     */
    public boolean isDataExist() {
        int count = 0;
        Cursor cursor = null;
        try {
            mDataBase = appDbHelper.getReadableDatabase();
            // COUNT(appId) yields exactly one row, so the result is true only when that count is
            // above zero; errors give false.
            cursor = mDataBase.query("Apps",
                    new String[]{"COUNT(appId)"}, null, null, null,
                    null, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            if (count > 0) {
                return true;
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "", e);
            return false;
        } finally {
            releaseCursor(cursor);
        }
        return false;
    }

    private void releaseCursor(Cursor cursor) {
        try {
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
            LogUtils.e("DataBase", e.getLocalizedMessage());
        }
    }

    /**
     * Looks the name up in sqlite_master through its own handle from openOrCreateDatabase instead
     * of the helper, so it creates appInfo.db if absent and closes that handle when done; a null
     * name or an error before a match gives false.
     */
    public boolean tableIsExist(String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = context.getApplicationContext().openOrCreateDatabase("appInfo.db", Context.MODE_PRIVATE, null);
            String sql = "select count(*) as c from Sqlite_master  where type ='table' and name = ?";
            c = db.rawQuery(sql, new String[]{tableName.trim()});
            // count(*) returns a single row, so the loop reads it once and breaks.
            while (c.moveToNext()) {
                int count = c.getInt(0);
                if (count > 0) {
                    result = true;
                }
                break;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return result;
        } finally {
            if (db != null) {
                db.close();
            }
            releaseCursor(c);
        }
        return result;
    }

    /**
     * 查询所有数据
     */
    public List<App> getAllAppDate() {
        Cursor cursor = null;
        List<App> apps = new ArrayList<App>();
        try {
            mDataBase = appDbHelper.getReadableDatabase();

            // Sorted by position so the list follows the stored order; no rows returns the empty
            // list, and an exception returns whatever rows were parsed before it.
            cursor = mDataBase.query("Apps",
                    APP_COLUMNS, null,
                    null, null, null, "position ASC");
            if (cursor.getCount() <= 0) {
                return apps;
            }
            apps = new ArrayList<App>(cursor.getCount());
            while (cursor.moveToNext()) {
                apps.add(parseApp(cursor));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return apps;
        } finally {
            releaseCursor(cursor);
        }

        return apps;
    }

    /**
     * Returns the App whose appId matches, or null when none does or the query fails; appId is the
     * primary key, so at most one row can match.
     */
    public App getGameInfo(String appId) {
        Cursor cursor = null;
        App app = null;
        try {
            mDataBase = appDbHelper.getReadableDatabase();
            cursor = mDataBase.query("Apps",
                    APP_COLUMNS, "appId = ?", new String[]{appId},
                    null, null,
                    null);

            if (cursor.moveToFirst()) {
                app = parseApp(cursor);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return app;
        } finally {
            releaseCursor(cursor);
        }

        return app;
    }

    /**
     * 获得App数量
     */
    public int getAppCount() {
        // Counts by fetching every row with all columns and reading the cursor size; any error
        // gives 0.
        Cursor cursor = null;
        try {
            mDataBase = appDbHelper.getReadableDatabase();
            cursor = mDataBase.query("Apps",
                    APP_COLUMNS, null,
                    null, null, null, null);
            return cursor.getCount();
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return 0;
        } finally {
            releaseCursor(cursor);
        }
    }

    /**
     * 插入数据
     */
    public boolean insertDate(App app) {
        try {
            // The transaction commits only if insertOrThrow succeeds; otherwise endTransaction in
            // finally rolls it back.
            mDataBase = appDbHelper.getWritableDatabase();
            mDataBase.beginTransaction();
            ContentValues initialValues = new ContentValues();
            initialValues.put("appId", app.getAppId());
            initialValues.put("position", app.getPosition());
            initialValues.put("packageName", app.getPackageName());
            initialValues.put("status", app.getStatus());
            initialValues.put("slotId", app.getSlotId());
            initialValues.put("percent", app.getPercent());
            initialValues.put("appName", app.getAppName());
            initialValues.put("appDownloadUrl", app.getAppDownloadUrl());
            initialValues.put("appIconUrl", app.getAppIconUrl());
            initialValues.put("appLocalPath", app.getAppLocalPath());
            initialValues.put("appSize", app.getAppSize());
            initialValues.put("appImageUrl", app.getAppImageUrl());
            initialValues.put("appDesc", app.getAppDesc());
            initialValues.put("appGrading", app.getAppGrading());
            // An appId already in the table breaks the primary key and throws
            // SQLiteConstraintException, which is caught without logging and ends in return false
            // with nothing written.
            mDataBase.insertOrThrow("Apps", null, initialValues);
            mDataBase.setTransactionSuccessful();
            return true;
        } catch (SQLiteConstraintException e) {
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return false;
        } finally {
            if (mDataBase != null) {
                mDataBase.endTransaction();
            }
            // Runs after endTransaction, so the reload sees the committed state; it also runs
            // after a failed or duplicate insert.
            GameLobbyManager.getInstance(context).updateAppListDataFromDB();
        }
        return false;
    }

    /**
     * 根据appId删除数据
     */
    public boolean deleteApp(String appId) {
        try {
            mDataBase = appDbHelper.getWritableDatabase();
            mDataBase.beginTransaction();
            // Returns true once the delete runs, whether or not any row had this appId.
            mDataBase.delete("Apps",
                    "appId = ?", new String[]{appId});
            mDataBase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return false;
        } finally {
            if (mDataBase != null) {
                mDataBase.endTransaction();
            }
            GameLobbyManager.getInstance(context).updateAppListDataFromDB();
        }

    }

    /**
     * 更新app顺序
     */
    public boolean changeAppPosition(String appId, int position) {
        try {
            mDataBase = appDbHelper.getWritableDatabase();
            ContentValues internalValues = new ContentValues();
            internalValues.put("position", position);
            // Sets one row's position with no transaction and leaves every other row's position
            // unchanged; true even when no row matches.
            mDataBase.update("Apps", internalValues,
                    "appId = ?",
                    new String[]{appId});
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return false;
        } finally {
            GameLobbyManager.getInstance(context).updateAppListDataFromDB();
        }

    }

    /**
     * 更新app顺序
     */
    public boolean updateAppPosition(List<App> apps, int fromPosition, int toPosition) {
        // Gives the app at each list index from fromPosition to toPosition, inclusive, that index
        // as its stored position, all inside one transaction.
        try {
            mDataBase = appDbHelper.getWritableDatabase();
            mDataBase.beginTransaction();
            // Example: after moving an item in the list from index 1 to 3, rows at indices 1, 2
            // and 3 get positions 1, 2 and 3, and rows outside that range keep theirs. An index
            // past the list end throws, rolls the whole range back and returns false. fromPosition
            // greater than toPosition writes nothing and returns true.
            for (int i = fromPosition; i <= toPosition; i++) {
                String appId = apps.get(i).getAppId();
                ContentValues internalValues = new ContentValues();
                internalValues.put("position", i);
                mDataBase.update("Apps", internalValues,
                        "appId = ?",
                        new String[]{appId});
            }
            mDataBase.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return false;
        } finally {
            if (mDataBase != null) {
                mDataBase.endTransaction();
                // Here the reload runs only when a handle was obtained.
                GameLobbyManager.getInstance(context).updateAppListDataFromDB();
            }
        }
        return true;
    }

    /**
     * 更新app的percent字段
     */
    public boolean updateAppPercent(String appId, int percent) {
        try {
            mDataBase = appDbHelper.getWritableDatabase();
            ContentValues internalValues = new ContentValues();
            internalValues.put("percent", percent);
            // Single-column update outside a transaction; true means the statement ran, not that a
            // row changed.
            mDataBase.update("Apps", internalValues,
                    "appId = ?",
                    new String[]{appId});
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return false;
        } finally {
            GameLobbyManager.getInstance(context).updateAppListDataFromDB();
        }

    }

    /**
     * 更新app zip路径
     */
    public boolean updateAppZipPath(String appId, String appLocalPath) {
        try {
            mDataBase = appDbHelper.getWritableDatabase();
            ContentValues internalValues = new ContentValues();
            internalValues.put("appLocalPath", appLocalPath);
            // Same pattern as updateAppPercent, writing appLocalPath.
            mDataBase.update("Apps", internalValues,
                    "appId = ?",
                    new String[]{appId});
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return false;
        } finally {
            GameLobbyManager.getInstance(context).updateAppListDataFromDB();
        }

    }

    /**
     * 更新app状态
     */
    public boolean updateAppStatus(String appId, int status) {
        try {
            mDataBase = appDbHelper.getWritableDatabase();
            ContentValues internalValues = new ContentValues();
            internalValues.put("status", status);
            // Same pattern as updateAppPercent, writing status.
            mDataBase.update("Apps", internalValues,
                    "appId = ?",
                    new String[]{appId});
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return false;
        } finally {
            GameLobbyManager.getInstance(context).updateAppListDataFromDB();
        }

    }

    public void closeDB() {
        try {
            // Closes only the current mDataBase handle; the helper reopens the database on the
            // next DAO call.
            if (null != mDataBase) {
                mDataBase.close();
            }
        } catch (Exception e) {
            LogUtils.e("DataBase", "close database exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * 查询App对象
     */
    public App getApp(String appId) {
        // Behaves like getGameInfo: the matching App, or null when none matches or the query
        // fails.
        Cursor cursor = null;
        try {
            mDataBase = appDbHelper.getReadableDatabase();
            cursor = mDataBase.query("Apps", APP_COLUMNS, "appId = ?", new String[]{appId}, null, null,
                    null);

            if (!cursor.moveToFirst()) {
                return null;
            }

            return parseApp(cursor);

        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return null;
        } finally {
            releaseCursor(cursor);
        }

    }

    /**
     * Reads the cursor's current row; the cursor must sit on a row and contain every APP_COLUMNS
     * entry, since getColumnIndex gives -1 for a missing column and the read would then fail.
     */
    private App parseApp(Cursor cursor) {
        App app = new App();
        app.setAppId(cursor.getString(cursor.getColumnIndex("appId")));
        app.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        app.setPackageName(cursor.getString(cursor.getColumnIndex("packageName")));
        app.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        app.setSlotId(cursor.getString(cursor.getColumnIndex("slotId")));
        app.setPercent(cursor.getInt(cursor.getColumnIndex("percent")));
        app.setAppName(cursor.getString(cursor.getColumnIndex("appName")));
        app.setAppDownloadUrl(cursor.getString(cursor.getColumnIndex("appDownloadUrl")));
        app.setAppIconUrl(cursor.getString(cursor.getColumnIndex("appIconUrl")));
        app.setAppLocalPath(cursor.getString(cursor.getColumnIndex("appLocalPath")));
        app.setAppSize(cursor.getString(cursor.getColumnIndex("appSize")));
        app.setAppImageUrl(cursor.getString(cursor.getColumnIndex("appImageUrl")));
        app.setAppDesc(cursor.getString(cursor.getColumnIndex("appDesc")));
        app.setAppGrading(cursor.getString(cursor.getColumnIndex("appGrading")));
        return app;
    }
}
