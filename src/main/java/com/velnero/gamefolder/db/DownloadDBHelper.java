/*
 * Creates and upgrades the SQLite file download.db, schema version 1, which holds a single table
 * named download with one row per url. onCreate runs the statement built by createTableSql.
 * onUpgrade reuses that same statement to rebuild the table and copy the old rows into it.
 */
package com.velnero.gamefolder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.transsion.core.log.LogUtils;

public class DownloadDBHelper extends SQLiteOpenHelper{

    public DownloadDBHelper(Context context){
        // Version 1 is what the framework compares with the stored version of an existing file;
        // raising it makes the framework call onUpgrade with the old and new numbers.
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        LogUtils.i("DownloadDBHelper", "create download table.");
        db.execSQL(createTableSql());
    }

    /**
     * Builds the one CREATE TABLE statement shared by onCreate and onUpgrade, so a column added
     * here appears in both paths.
     */
    private String createTableSql(){
        StringBuffer create = new StringBuffer("create table ");
        create.append("download");
        create.append("(");
        create.append("_id");
        create.append(" integer primary key autoincrement, ");
        create.append("url");
        // The unique constraint makes url the key that every DAO lookup, update and delete matches
        // on.
        create.append(" text unique, ");
        create.append("downloadState");
        create.append(" text,");
        create.append("filepath");
        create.append(" text, ");
        create.append("filename");
        create.append(" text, ");
        create.append("title");
        create.append(" text, ");
        create.append("iconPath");
        create.append(" text, ");
        create.append("thumbnail");
        create.append(" text, ");
        create.append("finishedSize");
        create.append(" integer, ");
        create.append("totalSize");
        create.append(" integer, ");
        create.append("needRemind");
        create.append(" integer)");

        return create.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Rebuild the table and copy the existing rows over
        if (oldVersion != newVersion){
            // The old table is renamed first so that the name download is free for the new schema.
            // Rows are then copied through an explicit column list, and the temporary table is
            // dropped last. Each listed column must exist in the old table, or the copy fails. A
            // column added only to createTableSql is left null in the copied rows.
            db.execSQL("ALTER TABLE download RENAME TO download_temp");
            db.execSQL(createTableSql());
            db.execSQL("insert into download(_id, url,downloadState,filepath,filename,title,iconPath,thumbnail,finishedSize,totalSize,needRemind) "
                    + "select _id, url,downloadState,filepath,filename,title,iconPath,thumbnail,finishedSize,totalSize,needRemind from download_temp");
            db.execSQL("DROP TABLE download_temp");
        }
    }
}
