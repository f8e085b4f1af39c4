/*
 * Stores cache tasks in one SQLite table keyed by program id and sub-program id, through a single
 * shared instance that holds a writable database. Every read goes through query, which maps each
 * row to a new DownloadInfo in rowid order, so lists come back in insertion order. save uses
 * replace, so an existing row with the same key is deleted and a new row is inserted. Updates
 * change only the named columns of the matching row. Resume fields and segment lists are not
 * stored here; deleting a task can also remove its directory recursively.
 */
package com.torsazo.offlinelibrary.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsazo.offlinelibrary.core.DownloadUtils;
import com.torsazo.offlinelibrary.entity.DownloadInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * 缓存任务表 download，以 (programId, subProgramId) 为键
 */
public class AccessDownload {

	/**
	 * This is a process-wide singleton, created lazily by getInstance.
	 */
	private static AccessDownload instance;
	private SQLiteDatabase db;

	private static class DownloadDataBaseHelper extends SQLiteOpenHelper {

		DownloadDataBaseHelper(Context context) {
			// Version 1 with an empty onUpgrade, so changing the schema means writing upgrade code
			// here.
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
		// The application context is used so that the shared instance does not hold on to an
		// Activity.
		db = new DownloadDataBaseHelper(context.getApplicationContext())
				.getWritableDatabase();
	}

	/**
	 * The method is synchronized so that concurrent first calls still create only one instance.
	 */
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

	/** 新任务；同一剧集已有时替换 */
	public void save(DownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("programId", info.programId);
		values.put("subProgramId", info.subProgramId);
		values.put("programName", info.programName);
		values.put("programPic", info.programPic);
		values.put("initUrl", info.initUrl);
		values.put("fileLocation", info.fileLocation);
		values.put("state", info.state);
		values.put("progress", info.progress);
		values.put("videoFormat", info.videoFormat);
		db.replace("download", null, values);
	}

	/** 某一状态的任务，按加入的先后 */
	public ArrayList<DownloadInfo> queryDownloadInfo(int state) {
		// Rows come back oldest first; DownloadService relies on this when it takes index 0.
		return query("state = ?", String.valueOf(state));
	}

	public void updateDownloadState(DownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("state", info.state);
		// If no row matches the key, nothing is changed and nothing is inserted.
		update(info, values);
	}

	/** 列表上切换暂停、下载时只改状态 */
	public void updateDownloadInfo(DownloadInfo info) {
		updateDownloadState(info);
	}

	/** 状态、进度和文件地址（完成时地址改为本地服务器的） */
	public void updateDownloadInfoStateAndProgress(DownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("state", info.state);
		values.put("progress", info.progress);
		values.put("fileLocation", info.fileLocation);
		update(info, values);
	}

	/** 删除任务，deleteFile 为 true 时连同任务目录 */
	public void deleteProgramSub(DownloadInfo info, boolean deleteFile) {
		db.delete("download", "programId = ? AND subProgramId = ?",
				new String[] { String.valueOf(info.programId), String.valueOf(info.subProgramId) });
		if (deleteFile) {
			// getFileDir recreates the directory if it is missing, so the recursive delete always
			// has a directory to remove.
			delete(new File(DownloadUtils.getFileDir(info)));
		}
	}

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory; listFiles returns
	 * null for a plain file, which ends the recursion.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private void update(DownloadInfo info, ContentValues values) {
		db.update("download", values, "programId = ? AND subProgramId = ?",
				new String[] { String.valueOf(info.programId), String.valueOf(info.subProgramId) });
	}

	/** 一个剧集的缓存任务，没有时为 null */
	public DownloadInfo queryCacheProgram(DownloadInfo info) {
		ArrayList<DownloadInfo> list = query("programId = ? AND subProgramId = ?",
				String.valueOf(info.programId), String.valueOf(info.subProgramId));
		// The primary key allows at most one matching row.
		return list.isEmpty() ? null : list.get(0);
	}

	private ArrayList<DownloadInfo> query(String where, String... args) {
		ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
		// A null column list selects every column, and each value is then looked up by column
		// name.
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
