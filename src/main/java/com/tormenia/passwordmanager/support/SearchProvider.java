/*
 * Serves search suggestions: it scans every record from RecordMgr and returns the matches as a
 * MatrixCursor with icon, two text lines and uuid columns. The key chain type and the display line
 * to match come from static fields set through setSearchType and setSearchLine. Every query shares
 * these fields, so they must be set before a search runs. Insert, delete and update change
 * nothing.
 */
package com.tormenia.passwordmanager.support;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.record.OnePasswordRecord;

import java.util.List;

public class SearchProvider extends ContentProvider {
	public static final int SEARCH_BY_LINE1 = 0;
	public static final int SEARCH_BY_LINE2 = 1;
	private static int mSearchType = 0;
	private static int mSearchLine = 0;

	public static void setSearchType(int searchType) {
		mSearchType = searchType;
	}

	public static void setSearchLine(int searchLine) {
		mSearchLine = searchLine;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public String getType(Uri uri) {
		return "Column1";
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public boolean onCreate() {
		return false;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		List<OnePasswordRecord> recordList;
		// Each row carries its position as the row id, the record's icon resource id as a string,
		// its two display lines, and its uuid as the intent data id.
		MatrixCursor matrixCursor = new MatrixCursor(new String[] {
				BaseColumns._ID, SearchManager.SUGGEST_COLUMN_ICON_1,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID });
		// An empty first argument, or no arguments at all, yields an empty cursor rather than a
		// list of every record. A null selectionArgs array would throw here.
		if (selectionArgs.length > 0 && !TextUtils.isEmpty(selectionArgs[0])) {
			recordList = RecordMgr.getRecordMgr(getContext()).getDataList();
			if (recordList != null && !recordList.isEmpty()) {
				for (OnePasswordRecord rec : recordList) {
					// The row id is the cursor's count before the row is added, so matches are
					// numbered 0, 1, 2 in list order.
					if (isSelectedBySearch(rec, selectionArgs[0], mSearchType))
						matrixCursor.addRow(new String[] {
								String.valueOf(matrixCursor.getCount()),
								String.valueOf(rec.getIconResId()),
								rec.getDisplayListStrLine1(),
								rec.getDisplayListStrLine2(), rec.getUuid() });
				}
				return matrixCursor;
			} else {
				return matrixCursor;
			}
		} else {
			return matrixCursor;
		}
	}

	public static boolean isSelectedBySearch(OnePasswordRecord rec,
			String selectionString,int searchType) {
		// A record must belong to the stored search type before its text is compared at all.
		if (rec.belongsToKeyChainType(mSearchType) && !TextUtils.isEmpty(selectionString)) {
			if (mSearchLine == SEARCH_BY_LINE1) {
				// The query is trimmed and both sides are lowercased. For example, the query "
				// Bank " matches a line reading "My bank login".
				if (rec.getDisplayListStrLine1().toLowerCase()
						.contains(selectionString.trim().toLowerCase()))
					return true;
				else
					return false;
			} else {
				if (rec.getDisplayListStrLine2().toLowerCase()
						.contains(selectionString.trim().toLowerCase()))
					return true;
				else
					return false;
			}
		} else {
			return false;
		}
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
