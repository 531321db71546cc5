/*
 * A content provider backed by an in-memory SQLite database with a single images table of id and
 * data path. Queries pass straight through to the table, whatever the URI. Inserts return the
 * caller's URI with the new row id appended. Deletes and updates change nothing.
 */
package com.mivorio.dev904855.app1048587;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/** Stands in for the device's MediaStore: its images table in SQLite, queried as the caller asks. */
public class MediaStoreStandIn extends ContentProvider {

	/**
	 * The field is package-private so that WallpaperTest can read the inserted rows directly.
	 */
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (" + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY, "
				+ MediaStore.Images.Media.DATA + " TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// For a MediaStore images URI this yields that URI plus the id, and WallpaperTest looks
		// the row up by that last segment.
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
