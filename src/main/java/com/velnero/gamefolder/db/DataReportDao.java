/*
 * Stores per-app usage counters in the reportData table of appInfo.db through one shared instance
 * built on AppDbHelper. A row must first be added with insertData. Each update method then
 * overwrites one counter column for that appId inside a transaction. getAllReportData and
 * getReportData read rows back as DataReportBean objects via parseReportData. Each query and write
 * stores its handle in the database field that closeDB closes. Unlike AppDao, these writes trigger
 * no list reload.
 */
package com.velnero.gamefolder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.velnero.gamefolder.bean.DataReportBean;
import com.transsion.core.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库上传表
 */
public class DataReportDao {
    private Context context;
    private AppDbHelper dbHelper;
    private SQLiteDatabase database = null;
    /**
     * Fetched by both queries; parseReportData reads each column by name.
     */
    private final String[] columns = new String[]{"appId", "appName", "playNum", "deleteNum", "addNum","gameClickNum"};
    /**
     * Created by the first getInstance call; later Context arguments are ignored.
     */
    private static DataReportDao instance = null;

    private void releaseCursor(Cursor cursor) {
        try {
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
            // Close errors are only logged, so a failing close never replaces the query result.
            LogUtils.e("DataBase", e.getLocalizedMessage());
        }
    }

    private DataReportDao(Context context) {
        // The helper is built with the application context, so no activity is kept alive.
        this.context = context.getApplicationContext();
        dbHelper = new AppDbHelper(this.context);
    }

    public static DataReportDao getInstance(Context context) {
        if (instance == null) {
            instance = new DataReportDao(context);
        }
        return instance;
    }

    public List<DataReportBean> getAllReportData() {
        Cursor cursor = null;
        List<DataReportBean> dataReports = new ArrayList<DataReportBean>();
        try {
            database = dbHelper.getReadableDatabase();
            // There is no ORDER BY, so rows come back in no set order; an empty table or a failure
            // gives an empty list, or the rows parsed before the failure.
            cursor = database.query(
                    "reportData",
                    columns, null,
                    null, null, null, null);
            if (cursor.getCount() <= 0) {
                return dataReports;
            }
            dataReports = new ArrayList<DataReportBean>(cursor.getCount());
            while (cursor.moveToNext()) {
                dataReports.add(parseReportData(cursor));
            }
        } catch (Exception e) {
            LogUtils.e("DataReportDao", "", e);
        } finally {
            releaseCursor(cursor);
        }
        return dataReports;
    }

    public void closeDB() {
        try {
            if (null != database) {
                database.close();
            }
        } catch (Exception e) {
            LogUtils.e("DataBase", "close database exception:" + e.getLocalizedMessage());
        }
    }

    public DataReportBean getReportData(String appId) {
        Cursor cursor = null;
        DataReportBean dataReport = null;
        try {
            database = dbHelper.getReadableDatabase();
            // appId is the primary key, so at most one row matches; null when none does or on
            // error.
            cursor = database.query("reportData", columns, "appId = ?", new String[]{appId}, null, null,
                    null);

            if (cursor.moveToFirst()) {
                dataReport = parseReportData(cursor);
            }
        } catch (Exception e) {
            LogUtils.e("DataReportDao", "", e);
        } finally {
            releaseCursor(cursor);
        }
        return dataReport;
    }

    /**
     * Overwrites the stored value instead of adding to it: with 4 stored, calling with 5 stores 5,
     * not 9, so callers pass the new total. Returns true once the update commits, even if no row
     * has this appId.
     */
    public boolean updateGameClickNum(String appId, int gameClickNum) {
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            ContentValues dataReport = new ContentValues();
            dataReport.put("gameClickNum", gameClickNum);
            database.update("reportData", dataReport,
                    "appId = ?",
                    new String[]{appId});
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtils.e("DataReportDao", "", e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
        // Reached only through the catch block, after endTransaction has rolled the change back.
        return false;
    }

    /**
     * Same overwrite rule as updateGameClickNum, applied to playNum.
     */
    public boolean updatePlayNum(String appId, int playNum) {
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            ContentValues dataReport = new ContentValues();
            dataReport.put("playNum", playNum);
            database.update("reportData", dataReport,
                    "appId = ?",
                    new String[]{appId});
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtils.e("DataReportDao", "", e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
        return false;
    }

    /**
     * Same overwrite rule as updateGameClickNum, applied to deleteNum.
     */
    public boolean updateDeleteNum(String appId, int deleteNum) {
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            ContentValues dataReport = new ContentValues();
            dataReport.put("deleteNum", deleteNum);
            database.update("reportData", dataReport,
                    "appId = ?",
                    new String[]{appId});
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtils.e("DataReportDao", "", e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
        return false;
    }

    /**
     * Same overwrite rule as updateGameClickNum, applied to addNum.
     */
    public boolean updateAddNum(String appId, int addNum) {
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            ContentValues dataReport = new ContentValues();
            dataReport.put("addNum", addNum);
            database.update("reportData", dataReport,
                    "appId = ?",
                    new String[]{appId});
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtils.e("DataReportDao", "", e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
        return false;
    }

    public boolean insertData(DataReportBean dataReportBean) {
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            ContentValues initialValues = new ContentValues();
            initialValues.put("appId", dataReportBean.appId);
            initialValues.put("appName", dataReportBean.appName);
            initialValues.put("playNum", dataReportBean.playNum);
            initialValues.put("deleteNum", dataReportBean.deleteNum);
            initialValues.put("addNum", dataReportBean.addNum);
            initialValues.put("gameClickNum", dataReportBean.gameClickNum);
            // A second insert for the same appId breaks the primary key and throws
            // SQLiteConstraintException, which is caught without logging and yields false with
            // nothing written; existing rows change only through the update methods.
            database.insertOrThrow("reportData", null, initialValues);
            database.setTransactionSuccessful();
            return true;
        } catch (SQLiteConstraintException e) {
        } catch (Exception e) {
            LogUtils.e("DataReportDao", "", e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
        return false;
    }

    /**
     * Needs a cursor positioned on a row that holds all six columns, since getColumnIndex gives -1
     * for any missing one.
     */
    private DataReportBean parseReportData(Cursor cursor) {
        DataReportBean dataReport = new DataReportBean();
        dataReport.appId = cursor.getString(cursor.getColumnIndex("appId"));
        dataReport.appName = cursor.getString(cursor.getColumnIndex("appName"));
        dataReport.playNum = cursor.getInt(cursor.getColumnIndex("playNum"));
        dataReport.deleteNum = cursor.getInt(cursor.getColumnIndex("deleteNum"));
        dataReport.addNum = cursor.getInt(cursor.getColumnIndex("addNum"));
        dataReport.gameClickNum = cursor.getInt(cursor.getColumnIndex("gameClickNum"));
        return dataReport;
    }
}
