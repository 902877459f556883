package com.norsatra.frontier;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's one typeface, loaded once from the asset font.
 */
public class FontManage {
    private static final String FONT_PATH = "fonts/app_font.ttf";
    private static Typeface typeface;

    public static synchronized Typeface setFont(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
        }
        return typeface;
    }
}
