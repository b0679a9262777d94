/*
 * Pairs a type id and name with a count that starts at 0 and only grows by one per
 * incrementItemCount. Nothing resets it, so a recount needs a new instance.
 */
package com.tormenia.passwordmanager.support;

/**
 * One item type of the keychain and the number of loaded items counted for it.
 */
public class KeyChainItemType {
	private int mItemTypeId;
	private String mName;
	private int mNoOfItems = 0;

	public KeyChainItemType(int typeId, String name) {
		mItemTypeId = typeId;
		mName = name;
	}

	public int getItemTypeId() {
		return mItemTypeId;
	}

	public int getNoOfItems() {
		return mNoOfItems;
	}

	public void incrementItemCount() {
		mNoOfItems++;
	}
}
