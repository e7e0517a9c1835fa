/*
 * Serves the call log's authority from an in-memory SQLite table with only _id, new and type
 * columns, so widget code that queries CallLog.Calls sees the rows a test adds. Tests must call
 * install before any widget reads the log. add notifies observers of CallLog.Calls.CONTENT_URI
 * while addQuietly does not, which lets tests tell observer redraws from timed ones. Inserts,
 * deletes and updates through the resolver are refused.
 */
package com.pririrex.libs.app_widgets.stats_widgets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

/**
 * The device's call log, which Robolectric lacks: a provider for its authority over an in-memory
 * table, queried as the device's is.
 */
public class TestCallLog extends ContentProvider {

    /**
     * Null until onCreate, which setupContentProvider calls during install.
     */
    private SQLiteDatabase mDatabase;

    static TestCallLog install() {
        return Robolectric.setupContentProvider(TestCallLog.class, CallLog.AUTHORITY);
    }

    /**
     * Adds a call without telling the observers.
     */
    void addQuietly(int type, boolean isNew) {
        final ContentValues values = new ContentValues();
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.NEW, isNew ? 1 : 0);
        mDatabase.insert("calls", null, values);
    }

    void add(int type, boolean isNew) {
        addQuietly(type, isNew);
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, new INTEGER, type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is ignored, so every query reads the one calls table, with selection and order
        // passed through as given.
        return mDatabase.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
