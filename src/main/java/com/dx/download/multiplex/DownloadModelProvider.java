/*
 * Stores DownloadModel rows in one SQLite table keyed by id, opening the database on demand
 * through SQLiteOpenHelper. insert overwrites any row with the same id, update and delete match on
 * the id, and selectAll rebuilds every stored model.
 */
package com.dx.download.multiplex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/**
 * Keeps the download queue, one row a model.
 */
public class DownloadModelProvider extends SQLiteOpenHelper {
	private static final String TABLE = "download";
	/**
	 * selectAll reads the cursor by these positions, so the order here must stay as it is.
	 */
	private static final String[] COLUMNS = { "id", "url", "dir", "name", "size", "md5", "type", "state" };

	public DownloadModelProvider(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE download (id INTEGER PRIMARY KEY, url TEXT, dir TEXT, name TEXT, size INTEGER,"
				+ " md5 TEXT, type INTEGER, state INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static ContentValues values(DownloadModel model) {
		ContentValues values = new ContentValues();
		values.put("id", model.getId());
		values.put("url", model.getInitDownloadUrl());
		values.put("dir", model.saveDir);
		values.put("name", model.saveFileName);
		values.put("size", model.size);
		values.put("md5", model.getCfgFileMD5());
		values.put("type", model.type);
		values.put("state", model.getState());
		return values;
	}

	private static String[] idArgs(DownloadModel model) {
		return new String[] { String.valueOf(model.getId()) };
	}

	public void insert(DownloadModel model) {
		// CONFLICT_REPLACE turns a second insert of the same id into an overwrite instead of a key
		// error.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values(model), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void update(DownloadModel model) {
		getWritableDatabase().update(TABLE, values(model), "id=?", idArgs(model));
	}

	public void delete(DownloadModel model) {
		getWritableDatabase().delete(TABLE, "id=?", idArgs(model));
	}

	/**
	 * The stored models, rebuilt with no manager; the bytes done are what their files hold.
	 */
	public Vector<DownloadModel> selectAll() {
		Vector<DownloadModel> models = new Vector<DownloadModel>();
		Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, null);
		while (cursor.moveToNext()) {
			DownloadModel model = new DownloadModel(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getLong(4), (byte) cursor.getInt(6), null);
			model.setCfgFileMD5(cursor.getString(5));
			// The stored state comes back unchanged, even a running state with no task behind it.
			model.state = cursor.getInt(7);
			// Progress comes from the file on disk, so a missing file means 0 and no Range header
			// on restart.
			model.downloadedSize = model.getSaveFile().length();
			models.add(model);
		}
		cursor.close();
		return models;
	}
}
