/*
 * Opens the SQLite database youkiaxzns.db and, on first use, creates two tables, list and list2,
 * with the same three columns.
 */
package com.ixnevio.gamecenter.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "youkiaxzns.db";
	public static final String TABLE_NAME = "list";
	public static final String TABLE_NAME2 = "list2";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Each row is keyed by file (up to 128 chars) and holds a one-character v and a hash of up to
	 * 32 chars.
	 */
	private static final String SQL_CREATE_TABLE =
			"create table if not exists " + TABLE_NAME + " ( " +
					"file varchar(128) primary key not null,   " +
					" v char(1),  " +
					" hash varchar(32) " +
					"  )";
	
	private static final String SQL_CREATE_TABLE2 =
			"create table if not exists " + TABLE_NAME2 + " ( " +
					"file varchar(128) primary key not null,   " +
					" v char(1),  " +
					" hash varchar(32) " +
					"  )";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	// 当数据库创建的时候调用的方法
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 通过db执行建表的sql语句
		db.execSQL(SQL_CREATE_TABLE); 
		// Both statements use if not exists, so running them again leaves existing tables and rows
		// untouched.
		db.execSQL(SQL_CREATE_TABLE2); 
	}
	
	// 当数据库版本發生變化的時候，會調用此方法
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	

}
