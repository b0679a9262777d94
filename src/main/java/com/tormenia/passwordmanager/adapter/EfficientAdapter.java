/*
 * Base class for array adapters over a list or an array, where subclasses supply getView using the
 * stored inflater.
 */
package com.tormenia.passwordmanager.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

abstract public class EfficientAdapter extends ArrayAdapter<Object> {
	protected LayoutInflater mInflater;
	protected Resources mResources;
	
	public EfficientAdapter(Context context, List dataList, int dropdownLayout) {
        super(context, dropdownLayout, dataList);
        mInflater = LayoutInflater.from(context);
    }
	
	public EfficientAdapter(Context context, Object[] dataList, int dropdownLayout) {
        super(context, dropdownLayout, dataList);
        mInflater = LayoutInflater.from(context);
    }
	
	@Override
	public void setNotifyOnChange (boolean notifyOnChange){
		// The argument is ignored and true is always passed on, so every change made through the
		// adapter notifies its views.
		super.setNotifyOnChange(true);
	}
	
	abstract public View getView(int position, View convertView, ViewGroup parent);
	
	@Override
    public long getItemId(int position) {
		// The id is the position itself, so an item's id changes when items before it are added or
		// removed.
		return position;
    }
}
