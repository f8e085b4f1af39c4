package com.torsazo.offlinelibrary.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsazo.offlinelibrary.entity.DownloadInfo;

import java.util.ArrayList;

/**
 * 缓存任务表 download，以 (programId, subProgramId) 为键
 */
public class AccessDownload {

	private static AccessDownload instance;
	private SQLiteDatabase db;

	private static class DownloadDataBaseHelper extends SQLiteOpenHelper {

		DownloadDataBaseHelper(Context context) {
			super(context, "download.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE download (programId INTEGER, subProgramId INTEGER,"
					+ " programName TEXT, programPic TEXT, initUrl TEXT, fileLocation TEXT,"
					+ " state INTEGER, progress INTEGER, videoFormat INTEGER,"
					+ " PRIMARY KEY (programId, subProgramId))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public AccessDownload(Context context) {
		db = new DownloadDataBaseHelper(context.getApplicationContext())
				.getWritableDatabase();
	}

	public static synchronized AccessDownload getInstance(Context context) {
		if (instance == null) {
			instance = new AccessDownload(context);
		}
		return instance;
	}

	/** 一个节目的所有缓存任务 */
	public ArrayList<DownloadInfo> queryProgramSubByProgramId(long programId) {
		return query("programId = ?", String.valueOf(programId));
	}

	/** 一个剧集的缓存任务，没有时为 null */
	public DownloadInfo queryCacheProgram(DownloadInfo info) {
		ArrayList<DownloadInfo> list = query("programId = ? AND subProgramId = ?",
				String.valueOf(info.programId), String.valueOf(info.subProgramId));
		return list.isEmpty() ? null : list.get(0);
	}

	private ArrayList<DownloadInfo> query(String where, String... args) {
		ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor cursor = db.query("download", null, where, args, null, null, "rowid");
		while (cursor.moveToNext()) {
			DownloadInfo info = new DownloadInfo();
			info.programId = cursor.getInt(cursor.getColumnIndex("programId"));
			info.subProgramId = cursor.getInt(cursor.getColumnIndex("subProgramId"));
			info.programName = cursor.getString(cursor.getColumnIndex("programName"));
			info.programPic = cursor.getString(cursor.getColumnIndex("programPic"));
			info.initUrl = cursor.getString(cursor.getColumnIndex("initUrl"));
			info.fileLocation = cursor.getString(cursor.getColumnIndex("fileLocation"));
			info.state = cursor.getInt(cursor.getColumnIndex("state"));
			info.progress = cursor.getInt(cursor.getColumnIndex("progress"));
			info.videoFormat = cursor.getInt(cursor.getColumnIndex("videoFormat"));
			list.add(info);
		}
		cursor.close();
		return list;
	}
}
