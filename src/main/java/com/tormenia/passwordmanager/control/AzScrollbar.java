/*
 * Horizontally scrolling strip of 27 buttons, '#' then A to Z, built in code inside one
 * LinearLayout. A tap marks only the tapped button as selected, resets every button's text to
 * white, then reports that button's character to the registered listener, if any.
 */
package com.tormenia.passwordmanager.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.tormenia.passwordmanager.R;

class AzScrollbar extends HorizontalScrollView {
	 static final String mAlphabetString = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	 OnLetterClickListener mOnLetterClickListener;
	
	 public AzScrollbar(Context context, AttributeSet attrs) {
		  super(context, attrs);
		  LinearLayout.LayoutParams  layoutLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1);
		  layoutLP.gravity=Gravity.CENTER;
		  layoutLP.leftMargin	= 2;
		  layoutLP.rightMargin	= 2;
		  layoutLP.topMargin	= 2;
		  layoutLP.bottomMargin	= 2;
		  final LinearLayout layout = new LinearLayout(context);
		  layout.setLayoutParams(layoutLP);
		  layout.setGravity(Gravity.LEFT);
		  layout.setBackgroundResource(R.drawable.az_link_plate);
		  // One button per character, in string order, so child index j holds character j.
		  for(int i = 0; i < mAlphabetString.length(); i++){
			   final Button newBtn 	= new Button(context);
			   newBtn.setBackgroundResource(R.drawable.az_btn_sel);
			   newBtn.setTextAppearance(context, R.style.textSmallOnWhiteBkgStyle);
			   newBtn.setTextColor(Color.WHITE);
				  
			   newBtn.setPadding(5, 2, 5, 2);
			   newBtn.setSelected(false);
			   newBtn.setText(""+mAlphabetString.charAt(i));
			   newBtn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1));
			   newBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						    // Walks all siblings so that only the tapped button stays selected and
						    // every other one is cleared.
						    for (int j = 0; j < layout.getChildCount(); j++) {
								 Button btn = (Button) layout.getChildAt(j);
								 btn.setSelected(btn == view);
								 btn.setTextColor(Color.WHITE);
							    }
							// The letter is read back from the button text, its single character
							// such as 'K'.
							if (mOnLetterClickListener != null)
								mOnLetterClickListener
										.onClick(newBtn.getText().charAt(0));
					}
			   });
			   layout.addView(newBtn);
		  }
		  // The strip holds only this one row, since a HorizontalScrollView accepts a single
		  // direct child.
		  addView(layout);
	 }


	public void setOnLetterClickListener(OnLetterClickListener aOnLetterClickListener){
		mOnLetterClickListener = aOnLetterClickListener;
	}
	
	 public interface OnLetterClickListener{
	  public void onClick(char aLetterPressed);
	 }
	}
