/*
 * Colors an ImageView background to show the state of a service button. The static helper resolves
 * a theme attribute from R.style.AppTheme to a resource id, choosing the pressed attribute from
 * the view's id. The instance methods apply that id with setBackgroundResource. setImageView must
 * be called before either toggle method, because both read the stored view's id.
 */
package Models.InspectionViewModels;

import Models.Service.Service;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.ImageView;

import cherry.android.com.cherry.R;

public class InspectionButtonImage {
	ImageView imageView;
	private boolean isPressed;

	public boolean isPressed() {
		return isPressed;
	}

	public void setPressed(boolean b) {
		this.isPressed = b;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	/**
	 * Maps the view id to a theme attribute: ok gives green, attention yellow, recommended red,
	 * and any other id dark blue. getResourceId returns 0 when the theme does not define the
	 * attribute, and recycle hands the TypedArray back to the system.
	 */
	public static int getPressedColor(Context context, int id) {
		int[] attrs;
		if (id == R.id.ok) {
			attrs = new int[]{R.attr.serviceButtonSelectedGreen};
		}
		else if (id == R.id.attention) {
			attrs = new int[]{R.attr.serviceButtonSelectedYellow};
		}
		else if (id == R.id.recommended) {
			attrs = new int[]{R.attr.serviceButtonSelectedRed};
		}
		else {
			attrs = new int[]{R.attr.serviceButtonSelectedDarkBlue};
		}
		TypedArray array = context.getTheme().obtainStyledAttributes(R.style.AppTheme, attrs);
		int pressedColor = array.getResourceId(0, 0);
		array.recycle();
		return pressedColor;
	}

	public static int getUnpressedColor(Context context) {
		TypedArray array = context.getTheme()
				.obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.serviceButtonUnselected});
		int unpressedColor = array.getResourceId(0, 0);
		array.recycle();
		return unpressedColor;
	}

	/**
	 * Always applies the pressed color and sets the flag to true, whatever the current state.
	 */
	public void toggleBackgroundColor(Context context) {
		int pressedColor  = getPressedColor(context, getImageView().getId());
		imageView.setBackgroundResource(pressedColor);
		setPressed(true);
	}
	/**
	 * Picks the pressed or unpressed color from service.hasMedia(). Unlike toggleBackgroundColor,
	 * it leaves the isPressed flag unchanged.
	 */
	public void togglePressedIfValue(Context context, Service service) {
		if(service.hasMedia()) {
			int pressedColor  = getPressedColor(context, getImageView().getId());
			imageView.setBackgroundResource(pressedColor);
		}
		else {
			int unPressedColor  = getUnpressedColor(context);
			imageView.setBackgroundResource(unPressedColor);
		}
	}


}
