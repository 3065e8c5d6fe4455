/*
 * Holds a TextView used as a comment-style toggle button and tracks whether it is pressed. Colors
 * come from the commentButtonSelected and commentButtonUnselected theme attributes plus grey text
 * colors. setDefault forces the pressed look and toggleBackgroundColor flips it. setTextView must
 * be called first, since every styling method dereferences the view.
 */
package Models.InspectionViewModels;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cherry.android.com.cherry.R;

public class TextViewHolder {
	int id;
	private boolean isPressed;
	private TextView textView;

	public TextViewHolder() {
		this.isPressed = false;
	}
	
	/**
	 * Marks the button pressed without reading the old state, so a following toggleBackgroundColor
	 * switches it to unpressed.
	 */
	public void setDefault(Context context) {
		isPressed = true;
		textView.setBackgroundResource(getPressedColor(context));
		textView.setTextColor(ContextCompat.getColor(context, getTextPressedColor()));
	}

	public TextView getTextView() {
		return textView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public boolean isPressed() {
		return isPressed;
	}

	public void setPressed(boolean b) {
		this.isPressed = b;
	}
	public static int getPressedColor(Context context) {
		TypedArray array = context.getTheme()
				.obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.commentButtonSelected});
		int pressedColor = array.getResourceId(0, 0);
		array.recycle();
		return pressedColor;
	}

	public static int getUnpressedColor(Context context) {
		TypedArray array = context.getTheme()
				.obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.commentButtonUnselected});
		int unpressedColor = array.getResourceId(0, 0);
		array.recycle();
		return unpressedColor;
	}

	public static int getTextPressedColor() {
		return R.color.grey_50;
	}

	public static int getTextUnpressedColor() {
		return R.color.grey_600;
	}

	/**
	 * Colors are chosen from the state before the flip, then the flag is inverted. These static
	 * calls bind to this class's comment colors even when invoked on a subclass instance.
	 */
	public void toggleBackgroundColor(Context context) {
		if (isPressed) {
			textView.setBackgroundResource(getUnpressedColor(context));
			textView.setTextColor(ContextCompat.getColor(context, getTextUnpressedColor()));
		} else {
			textView.setBackgroundResource(getPressedColor(context));
			textView.setTextColor(ContextCompat.getColor(context, getTextPressedColor()));
		}
		isPressed = !isPressed;
	}
}
