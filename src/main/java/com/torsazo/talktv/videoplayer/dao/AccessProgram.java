/*
 * Stores playback records for programs in a SQLite table named program, keyed by the pair of id
 * and subid. The constructor opens one writable connection, and every public data method reopens
 * it if the field is null. save either inserts a new row or, when the pair already exists,
 * rewrites only its position; find and findAll read rows back into NetPlayData values. Each method
 * prints and swallows exceptions, so callers get fallback values such as 0, an empty list or true
 * instead of an error.
 */
package com.torsazo.talktv.videoplayer.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torsazo.talktvgame.entity.NetPlayData;

import java.util.ArrayList;

public class AccessProgram {

	private final ProgramDataBaseHelper openHelper;
	SQLiteDatabase db;
	Context context;
	public AccessProgram(Context context) {
		openHelper = new ProgramDataBaseHelper(context);
		this.context=context;
		try {
			db=openHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works on the connection passed in, not the field. A count(*) query always yields exactly one
	 * row, so reading column 0 after moveToFirst is valid even when nothing matches.
	 */
	public boolean isExisted(NetPlayData vodProgram, SQLiteDatabase db){
		String querrySql="select count(*) from program where id = ? and subid= ?";
		String id = String.valueOf(vodProgram.id);
		String subId = String.valueOf(vodProgram.subid);
		String[] bindArgs = { id, subId};
		Cursor cursor=db.rawQuery(querrySql, bindArgs);
		if (cursor != null) {
			cursor.moveToFirst();
			long count = cursor.getLong(0);
			cursor.close();
			if(count>0){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true whether the write ran or an exception was caught.
	 */
	public boolean save(NetPlayData program) {
		String sql = "INSERT INTO program (id,programname," +
				"lastestintro,path,position,url,subid,picture,isDownloaded)" +
				" VALUES (?, ?,?, ?,?,?,?,?,?)";
		try {
			if(db==null){
				db=openHelper.getWritableDatabase();
			}

			String id=Integer.toString(program.id);
			String subid=Integer.toString(program.subid);
			String programname,intro;
			// A null name or intro is stored as an empty string, while path, url and picture are
			// bound as they are.
			if(program.name==null){
				programname="";
			}else{
				programname=program.name;
			}
			if(program.intro==null){
				intro="";
			}else{
				intro=program.intro;
			}
			String path=program.videoPath;
			String url=program.url;
			String pic=program.pic;
			int playPosition=program.dbposition;

			// For an existing pair, only position changes and the other columns keep their stored
			// values. For example, saving id 5 and subid 2 with dbposition 300 and then 900 leaves
			// one row holding 900.
			if(!isExisted(program, db)){
				Object[] bindArgs = { id,programname,intro,path,playPosition,url,subid,pic,program.isdownload };
				db.execSQL(sql, bindArgs);
			}else{
				update(program, db);
				Log.e("AccessProgramPlayPosition", "needUpdate");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Reads the sixth result column by index, not by name. If several rows match, the last one
	 * wins, and with no match the result is 0.
	 */
	public int find(NetPlayData program) {
		String sql = "SELECT * FROM program where id = ? and subid= ?";
		String id=Integer.toString(program.id);
		String subId = String.valueOf(program.subid);
		String[] selectionArgs = { id, subId};
		int position=0;
		try {
			if(db==null){
				db=openHelper.getWritableDatabase();
			}
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			while (cursor.moveToNext()) {
				position = cursor.getInt(5);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return position;
	}
	
	private void update(NetPlayData program, SQLiteDatabase db){
		String sql="update program set position=?  where id=? and subid=? ";
		String id=Integer.toString(program.id);
		String subid = String.valueOf(program.subid);
		int dbposition=program.dbposition;
		// The position is bound as text together with the two key values.
		String[] bindArgs = {String.valueOf(dbposition),id, subid};
		try {
			db.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * isDownloaded is not read back, so each returned object keeps that field's default value.
	 */
	public ArrayList<NetPlayData> findAll() {

		ArrayList<NetPlayData> temp=new ArrayList<NetPlayData>();
		String sql = "select * from program";
		try {
			String[] selectionArgs = null;
			if(db==null){
				db=openHelper.getWritableDatabase();
			}
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			while (cursor.moveToNext()) {
				NetPlayData tempProgramData=new NetPlayData();
				tempProgramData.id=cursor.getInt(cursor.getColumnIndex("id"));
				tempProgramData.name=cursor.getString(cursor.getColumnIndex("programname"));
				tempProgramData.intro=cursor.getString(cursor.getColumnIndex("lastestintro"));
				tempProgramData.videoPath=cursor.getString(cursor.getColumnIndex("path"));
				tempProgramData.dbposition=cursor.getInt(cursor.getColumnIndex("position"));
				tempProgramData.url=cursor.getString(cursor.getColumnIndex("url"));
				tempProgramData.subid=cursor.getInt(cursor.getColumnIndex("subid"));
				tempProgramData.pic=cursor.getString(cursor.getColumnIndex("picture"));
				temp.add(tempProgramData);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}
	
	public void delete(NetPlayData program) {
		String sql = "delete from program   where id=? and subid=? ";
		String id = "" + program.id;
		String subid = String.valueOf(program.subid);
		String[] bindArgs = { id, subid};
		try {
			if(db==null){
				db=openHelper.getWritableDatabase();
			}
			db.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Unlike delete, this removes the pair only when its row is marked isDownloaded=1.
	 */
	public void deleteLocalItem(NetPlayData program) {
		String sql = "delete from program   where id=? and subid=? and isDownloaded=1";
		String id = "" + program.id;
		String subid = String.valueOf(program.subid);
		String[] bindArgs = { id, subid};
		try {
			if(db==null){
				db=openHelper.getWritableDatabase();
			}
			db.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteAll() {
		// Only rows whose id is greater than zero are removed.
		String sql = "delete from program   where id>0";
		try {
			if(db==null){
				db=openHelper.getWritableDatabase();
			}
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Runs the helper's upgrade on the caller's database rather than on the field.
	 */
	public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		openHelper.onUpgrade(db, oldVersion, newVersion);
	}
	public void dropTable(SQLiteDatabase db){
		openHelper.dropTable(db,"program");
	}
	
	/**
	 * Closes the field connection first and then the helper.
	 */
	public void close() {
		if(db!=null && db.isOpen()){
			db.close();
		}
		if(openHelper!=null)openHelper.close();
	}
	/**
	 * Each call asks the helper for its writable database. Callers must pair begin with end and
	 * call setTransactionSuccessful in between, or the work is rolled back.
	 */
	public void beginTransaction(){
		openHelper.getWritableDatabase().beginTransaction();
	}
	public void setTransactionSuccessful(){
		openHelper.getWritableDatabase().setTransactionSuccessful();
	}
	public void endTransaction(){
		openHelper.getWritableDatabase().endTransaction();
	}
}
