/*
 * A button whose typeface comes from FontManage.setFont in each constructor. The call is skipped
 * when isInEditMode() reports a layout preview, so the editor renders with the default font.
 */
package com.norsatra.frontier.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.norsatra.frontier.FontManage;

public class CustomButton extends AppCompatButton {

	public CustomButton(Context context) {
		super(context);
		// Edit mode means the view is running in a layout preview; the font lookup is skipped
		// there.
		if (!isInEditMode()) {
			setTypeface(FontManage.setFont(context));
		}

	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			setTypeface(FontManage.setFont(context));
		}
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			setTypeface(FontManage.setFont(context));
		}
	}
}
