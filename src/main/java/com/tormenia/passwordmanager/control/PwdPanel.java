/*
 * LinearLayout that infers whether the soft keyboard is visible from its own resizing. On each
 * measure pass it compares its current height with the height offered by the parent, tells an
 * optional listener shown when it is shrinking and hidden otherwise, then measures normally.
 */
package com.tormenia.passwordmanager.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class PwdPanel extends LinearLayout {
	
	OnKeyboardControlListener mOnKeyboardControlListener;
    public PwdPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PwdPanel(Context context) {
        super(context);
    }
    
    public void setOnKeyboardShownListener(OnKeyboardControlListener aOnKeyboardControlListener){
    	mOnKeyboardControlListener = aOnKeyboardControlListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec); 
        // getHeight is the last laid-out height and is 0 before the first layout, so the first
        // pass reports hidden; e.g. a drop from 1200 to 700 reports shown.
        final int actualHeight = getHeight();                                              

        if (mOnKeyboardControlListener != null){
        	if (actualHeight > proposedheight){
        		 // Keyboard is shown
        		mOnKeyboardControlListener.onKeyboardShown();
           } else 
           {
        	 // Keyboard is hidden
        	   mOnKeyboardControlListener.onKeyboardHidden();
           }  	
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  
    public interface OnKeyboardControlListener {
    	/**
    	 * Listener used to capture keyboard hide/show event
    	 */
    	public void onKeyboardShown();
    	public void onKeyboardHidden();
    }
}
