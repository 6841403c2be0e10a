/*
 * Creates and versions appInfo.db at schema version 1, holding the Apps table that AppDao uses and
 * the reportData table that DataReportDao uses, each keyed by a text appId.
 */
package com.velnero.gamefolder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class AppDbHelper extends SQLiteOpenHelper {

    public AppDbHelper(Context context) {
        super(context, "appInfo.db", null,
                1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String CREATE_TABLE_Apps = "create table if not exists "
                + "Apps" + " ("
                + "appId" + " text primary key, "
                + "position" + " integer, "
                + "packageName" + " text, "
                + "status" + " integer, "
                + "slotId" + " text, "
                + "percent" + " integer, "
                + "appName" + " text, "
                + "appDownloadUrl" + " text, "
                + "appIconUrl" + " text, "
                + "appLocalPath" + " text, "
                + "appSize" + " text, "
                + "appImageUrl" + " text, "
                + "appDesc" + " text, "
                + "appGrading" + " text)";

        final String CREATE_TABLE_reportData = "create table if not exists "
                + "reportData" + " ("
                + "appId" + " text primary key, "
                + "appName" + " text, "
                + "playNum" + " integer, "
                + "deleteNum" + " integer, "
                + "addNum" + " integer, "
                + "gameClickNum" + " integer)";
        // "create table if not exists" keeps these calls harmless when a table is already there.
        db.execSQL(CREATE_TABLE_Apps);
        db.execSQL(CREATE_TABLE_reportData);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        final String DROP_TABLE_Apps = "DROP TABLE IF EXISTS "
                + "Apps";
        final String DROP_TABLE_reportData = "DROP TABLE IF EXISTS "
                + "reportData";

        // Raising the version drops both tables and rebuilds them empty, so every stored app and
        // counter is lost on upgrade.
        db.execSQL(DROP_TABLE_Apps);
        db.execSQL(DROP_TABLE_reportData);
        onCreate(db);

    }

}
