/*
 * Groups records under a folder by matching each record's parent UUID against this folder's UUID.
 * findChildren fills the child list, and isEmpty and the small icon both read that list, so they
 * report an empty folder until findChildren has run.
 */
package com.tormenia.passwordmanager.record;

import android.content.Context;
import android.text.TextUtils;

import com.tormenia.passwordmanager.R;

import java.util.ArrayList;
import java.util.List;

public class Folder extends OnePasswordRecord {	
	private static final long serialVersionUID = 1968315515528135917L;
	private List<OnePasswordRecord> children = new ArrayList<OnePasswordRecord>();
	
	/**
	 * Appends each non-deleted record to the existing children when its parent UUID is non-empty
	 * and equals this folder's UUID, ignoring case.
	 */
	public void findChildren(List<OnePasswordRecord> allRecords) {
		if (allRecords.isEmpty()) return; // no records
		for (OnePasswordRecord rec: allRecords) {
			String parentUuid = rec.getParentUuid();
			if (! rec.isDeleted()) {
				if ((! TextUtils.isEmpty(parentUuid)) && getUuid().equalsIgnoreCase(parentUuid)) {
					children.add(rec);
				}				
			}
		}
	}

	@Override
	public boolean isFolder() { 
		return true; 
	} 
	
	public List<OnePasswordRecord> getChildren() {
		return children;
	}
	
	public boolean isEmpty() {
		return children.isEmpty();
	}
	
	@Override
	protected int getKeyChainType() { 
		return -1; 
	}
	
	@Override
	public void initPropertiesList(Context ctx) { }

	@Override
	public int getSmallIconResId() {
		return isEmpty() ? R.drawable.folder_empty : R.drawable.folder_full;
	}
}
