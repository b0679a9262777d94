/*
 * Compound layout that inflates the A-Z link bar, registers itself as the letter listener of its
 * AzScrollbar, and relays each tapped letter to one external listener, dropping it when none is
 * set.
 */
package com.tormenia.passwordmanager.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tormenia.passwordmanager.R;

public class AzLinkControl extends LinearLayout implements AzScrollbar.OnLetterClickListener{
	
	private OnClickListenerAzControlListener  mOnClickListenerExternal;
	
	public AzLinkControl(Context context, AttributeSet attrs) {
		 super(context, attrs);  
		 
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View mainView = inflater.inflate(R.layout.az_link_control, null);
		 // Zero width with weight 1 lets the inflated bar take all free horizontal space in this
		 // layout.
		 addView(mainView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1));
		 
		 AzScrollbar azScrollBar = (AzScrollbar) findViewById(R.id.azLinkScrollView);
		 azScrollBar.setOnLetterClickListener(this);
	}
	
	
	/**
	 * Replaces any earlier listener; passing null stops relaying.
	 */
	public void setOnClickListener(OnClickListenerAzControlListener externalListener){
		mOnClickListenerExternal = externalListener;
	}

	@Override
	public void onClick(char aLetterPressed) {
		if (mOnClickListenerExternal != null) mOnClickListenerExternal.onClick(aLetterPressed);
	}
	
	public interface OnClickListenerAzControlListener {
		public void onClick(char aLetterPressed);
	}


}
