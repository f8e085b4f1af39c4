/*
 * Creates the program.db play-history database, which has a single table. An upgrade drops that
 * table with all its rows and creates it again, so raising the version number discards every
 * stored record.
 */
package com.torsazo.talktv.videoplayer.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 播放记录表 program；AccessProgram.find 按下标读 position，所以它是第6列
 */
public class ProgramDataBaseHelper extends SQLiteOpenHelper {

	public ProgramDataBaseHelper(Context context) {
		super(context, "program.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE program (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER,"
				+ " programname TEXT, lastestintro TEXT, path TEXT, position INTEGER, url TEXT,"
				+ " subid INTEGER, picture TEXT, isDownloaded INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTable(db, "program");
		onCreate(db);
	}

	/**
	 * The table name is inserted directly into the SQL text, so callers pass a fixed name.
	 */
	public void dropTable(SQLiteDatabase db, String table) {
		db.execSQL("DROP TABLE IF EXISTS " + table);
	}
}
