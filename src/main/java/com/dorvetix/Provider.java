/*
 * Exposes one SQLite table through a content provider that sorts URIs into seven path codes: the
 * whole table, one row by numeric id, the rows of a named sequence, and filtered row sets. Query,
 * insert, update and delete each call openDatabase first and return an empty result if the shared
 * db field is still null. Writes call notifyChange once they succeed, and query registers its
 * cursor on the requested URI so the cursor hears of later changes. Errors in these four methods
 * are swallowed and logged only when the system property DEBUG is "1".
 */
package com.dorvetix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class Provider extends ContentProvider {

	public static final String PROVIDER_NAME = "com.dorvetix.MetaData";
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/MetaData");
	private static final int MetaData = 1;
	private static final int MetaData_ID = 2;
	private static final int SequenceName_ID = 3;
	private static final int CloseDataBase_ID = 4;
	private static final int ListView_ID = 5;
	private static final int NonSequence_ID = 6;
	private static final int Sequence_ID = 7;

	public static final String _ID = "row_id";
	
	/**
	 * Lazily created helper shared by all data methods; null means it has not been opened yet or
	 * opening failed.
	 */
	Database db = null;
	
	String dbPath = null;
	
	private static final UriMatcher uriMatcher;
	static{
		// With NO_MATCH, unknown URIs match as -1; "#" accepts only digits and "*" any single
		// segment, so MetaData/abc matches nothing while SequenceName/abc gets code 3.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "MetaData", MetaData);
		uriMatcher.addURI(PROVIDER_NAME, "MetaData/#", MetaData_ID);
		uriMatcher.addURI(PROVIDER_NAME, "SequenceName/*", SequenceName_ID);
		uriMatcher.addURI(PROVIDER_NAME, "CloseDataBase", CloseDataBase_ID);
		uriMatcher.addURI(PROVIDER_NAME, "ListView", ListView_ID);
		uriMatcher.addURI(PROVIDER_NAME, "NonSequence", NonSequence_ID);
		uriMatcher.addURI(PROVIDER_NAME, "Sequence", Sequence_ID);
	}
	
	public Provider() {
	}
	
	@Override
	public boolean onCreate() {
		// the database is opened lazily on first access
		return true;
	}

	/**
	 * Builds the helper only once; if construction throws, db stays null and the calling method
	 * returns its empty result instead of failing.
	 */
	private void openDatabase() {
		try {
			if(db==null) db = new Database(getContext());
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Clears the field so the next openDatabase builds a new helper; if close throws, the field
	 * keeps its old value and the error is ignored.
	 */
	private void closeDatabase() {
		try {
			if(db!=null) db.close();
			db = null;
		} catch (Exception e) {
		}
	}
	
    @Override
    public void finalize() {
        try {
            if (db != null) {
                db.close();
                db = null;
            }
            super.finalize();
        } catch (Throwable t) {
        	t.printStackTrace();
        }
    }
	
	@Override
	public String getType(Uri uri) {
		String type = null;
		
		// The table URI gets a dir type and every other known pattern an item type; an unmatched
		// URI throws here, and nothing in this method catches it.
		switch (uriMatcher.match(uri)) {
			case MetaData:
				type = "vnd.android.cursor.dir/vnd.dorvetix.MetaData";
				break;
			case MetaData_ID:
				type = "vnd.android.cursor.item/vnd.dorvetix.MetaData";
				break;
			case SequenceName_ID:
				type = "vnd.android.cursor.item/vnd.dorvetix.SequenceName";
				break;
			case CloseDataBase_ID:
				type = "vnd.android.cursor.item/vnd.dorvetix.CloseDataBase";
				break;
			case ListView_ID:
				type = "vnd.android.cursor.item/vnd.dorvetix.ListView";
				break;
			case NonSequence_ID:
				type = "vnd.android.cursor.item/vnd.dorvetix.NonSequence";
				break;
			case Sequence_ID:
				type = "vnd.android.cursor.item/vnd.dorvetix.Sequence";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		return type;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		
		try {
			openDatabase();
			if(db==null) return count;
			
			switch (uriMatcher.match(uri)) {
				case MetaData:
					// delete all the records of the table
					count = db.getDatabase().delete("dorvetix", selection, selectionArgs);
					break;
				case MetaData_ID:
					String id = uri.getPathSegments().get(1);
					// The id is combined with any caller selection, so MetaData/5 with selection
					// "sequence_number = ?" deletes where "row_id = 5 AND (sequence_number = ?)";
					// an empty selection leaves only the id test.
					count = db.getDatabase().delete("dorvetix", "row_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
					break;
				// Sequence and list URIs also throw here; the catch below swallows the exception,
				// so the caller just gets 0.
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
		
			getContext().getContentResolver().notifyChange(uri, null);
		}
		catch (Exception e) {
			if(System.getProperty("DEBUG", "0").equals("1")) Log.i("Provider delete exception", e.toString());
		}
		
		return count;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri _uri = null;
		
		try {
			openDatabase();
			if(db==null) throw new SQLException("Failed to insert row into " + uri);
			
			// Every URI inserts into the same table, because the matcher is not consulted.
			// SQLiteDatabase.insert returns -1 on failure, so only a positive id counts as
			// success; otherwise the thrown SQLException is caught and null is returned.
			long rowID = db.getDatabase().insert("dorvetix", null, values);
			// If rowId is greater than 0 insert was succesful
			if (rowID>0) {
				// return the Uri of inserted row 
				_uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
			}
			else throw new SQLException("Failed to insert row into " + uri);
		}
		catch (Exception e) {
			if(System.getProperty("DEBUG", "0").equals("1")) Log.i("Provider insert exception", e.toString());
		}
		
		return _uri;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		
		try {
			openDatabase();
			if(db==null) return c;
		
			SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
			sqlBuilder.setTables("dorvetix");
			
			// Each test below adds a WHERE term for one match code. MetaData, CloseDataBase and
			// unmatched URIs add none, so they read the whole table, narrowed only by the caller's
			// selection, which the builder ANDs with these terms.
			if (uriMatcher.match(uri) == MetaData_ID)	
				//---if getting a particular record---
				sqlBuilder.appendWhere("row_id = " + uri.getPathSegments().get(1));
			
			if (uriMatcher.match(uri) == SequenceName_ID) {
				//---if getting a sequence named record---
				sqlBuilder.appendWhere("sequence_name = ");
				// The name is appended as a quoted, escaped SQL literal, so a quote inside the
				// name cannot end the literal early.
				sqlBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
				if(System.getProperty("DEBUG", "0").equals("1")) Log.i("Provider query sequence name", "sequence_name = '" + uri.getPathSegments().get(1) + "'");
			}
			
			// ListView keeps sequence_number below 2, NonSequence below 1 and Sequence exactly 1,
			// so a row numbered 1 appears in ListView and Sequence but not in NonSequence.
			if(uriMatcher.match(uri) == ListView_ID)
				//---if getting a listview records---
				sqlBuilder.appendWhere("sequence_number < " + 2);
			
			if(uriMatcher.match(uri) == NonSequence_ID)
					//---if getting a non-sequence records---
					sqlBuilder.appendWhere("sequence_number < " + 1);
			
			if(uriMatcher.match(uri) == Sequence_ID)
					//---if getting a sequence records (first only)---
					sqlBuilder.appendWhere("sequence_number = " + 1);
			
			if (sortOrder == null || sortOrder.equals(""))
				sortOrder = "row_id";
			c = sqlBuilder.query(
					db.getDatabase(), 
					projection, 
					selection, selectionArgs, null, null, 
					sortOrder
			);
		
			//---register to watch a content URI for changes---
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		catch (Exception e) {
			if(System.getProperty("DEBUG", "0").equals("1")) Log.i("Provider query exception", e.toString());
		}
		
		return c;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		
		try {
			openDatabase();
			if(db==null) return count;
			
			// Only the table and single-row URIs accept updates; for MetaData/7 the caller's
			// selection becomes "row_id = 7 AND (selection)", and any other code throws, which the
			// catch turns into a return of 0.
			switch (uriMatcher.match(uri)){
				case MetaData_ID:
					count = db.getDatabase().update("dorvetix", values,
							"row_id = " + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
							selectionArgs);
					break;
				case MetaData:
					count = db.getDatabase().update("dorvetix", values,
							selection,
							selectionArgs);
					break;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
			
			getContext().getContentResolver().notifyChange(uri, null);
		}
		catch (Exception e) {
			if(System.getProperty("DEBUG", "0").equals("1")) Log.i("Provider update exception", e.toString());
		}
		
		return count;
	}

}
