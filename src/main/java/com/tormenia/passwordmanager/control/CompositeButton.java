/*
 * Buttons are created at run time. addButtons appends equal-width buttons whose clicks push their
 * own index through setPushedButtonIndex and then report it to the listener. The pushed index is
 * kept across later addButtons calls and repainted onto the new set; clearButtons removes every
 * button and resets it.
 */
package com.tormenia.passwordmanager.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of buttons of which one is pushed; clicking a button pushes it and reports its index.
 */
public class CompositeButton extends LinearLayout {
	private static final int COLOR_PUSHED = Color.rgb(0x3a, 0x5f, 0x8f);
	private static final int COLOR_RELEASED = Color.rgb(0xd0, 0xd0, 0xd0);

	private List<Button> mButtons = new ArrayList<Button>();
	/**
	 * -1 means no button is pushed; any index with no matching button also leaves all buttons
	 * released.
	 */
	private int mPushedButtonIndex = -1;
	private OnClickListenerSegmentedButton mOnClickListener;

	public interface OnClickListenerSegmentedButton {
		public void onClick(int index);
	}

	public CompositeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void clearButtons() {
		removeAllViews();
		mButtons.clear();
		mPushedButtonIndex = -1;
	}

	public void addButtons(String... texts) {
		for (String text : texts) {
			// Buttons are only appended, so each button's index is its position in mButtons, fixed
			// when it is created.
			final int index = mButtons.size();
			Button button = new Button(getContext());
			button.setText(text);
			// A width of 0 with weight 1 gives every button an equal share of the row.
			button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pushed state changes before the listener runs, so the listener already
					// sees the new state.
					setPushedButtonIndex(index);
					if (mOnClickListener != null) {
						mOnClickListener.onClick(index);
					}
				}
			});
			mButtons.add(button);
			addView(button);
		}
		// Repaints every button, so the new ones get their colours. For example,
		// setPushedButtonIndex(2) before any buttons, then addButtons with three texts, shows the
		// third button pushed.
		setPushedButtonIndex(mPushedButtonIndex);
	}

	public void setPushedButtonIndex(int index) {
		mPushedButtonIndex = index;
		for (int i = 0; i < mButtons.size(); i++) {
			Button button = mButtons.get(i);
			boolean pushed = (i == index);
			button.setSelected(pushed);
			button.setBackgroundColor(pushed ? COLOR_PUSHED : COLOR_RELEASED);
			button.setTextColor(pushed ? Color.WHITE : Color.BLACK);
		}
	}

	/**
	 * This overloads View.setOnClickListener with another parameter type. The single listener is
	 * replaced; with null, clicks still push buttons but report nothing.
	 */
	public void setOnClickListener(OnClickListenerSegmentedButton listener) {
		mOnClickListener = listener;
	}
}
