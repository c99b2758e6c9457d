/*
 * A TextView that loads the MontserratSemiBold font from the app's assets in each of its three
 * constructors, so it looks the same whether it is built in code or inflated from a layout, with
 * or without a default style.
 */
package com.fenvalin.vmenrollment;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomTextView extends AppCompatTextView {

	public CustomTextView(Context context) {
		super(context);
		applyFont();
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont();
	}

	private void applyFont() {
		// The font file is read from assets on every call, so each new view creates its own
		// Typeface.
		Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/MontserratSemiBold.ttf");
		this.setTypeface(myTypeface);
	}

}
