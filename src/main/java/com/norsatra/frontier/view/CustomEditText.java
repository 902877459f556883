/*
 * An editable text field whose typeface comes from FontManage.setFont in each constructor. Unlike
 * CustomButton, it applies the font even in layout-editor edit mode.
 */
package com.norsatra.frontier.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.norsatra.frontier.FontManage;

public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
        setTypeface(FontManage.setFont(context));
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontManage.setFont(context));
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(FontManage.setFont(context));
    }
}
