/*
 * Draws a ring of 7.5-degree arcs, one per entry of a color array. Each entry that equals the red,
 * green or blue resource color is drawn in that color, and any other value leaves a gap. Ring
 * geometry comes from static center and stroke values. onMeasure sets the center to half the view
 * size, while setAngle and setDrawAngle overwrite center and stroke from screen-size thresholds.
 * Whichever ran last before onDraw decides the geometry.
 */
package com.norsatra.frontier.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norsatra.frontier.R;

public class ColorPickerView extends View {
    /**
     * These are static, so they are shared by every instance: measuring or configuring one view
     * changes the geometry of all of them.
     */
    private static int CENTER_X = 228;
    private static int CENTER_Y = 228;
    private static int STROKE_WIDTH = 28;
    /**
     * Resolved once per instance; onDraw matches array entries against these by exact int
     * equality.
     */
    private final int greenPain = getResources().getColor(R.color.typeb_green);
    private final int bluPain = getResources().getColor(R.color.typeb_blue);
    private final int redPain = getResources().getColor(R.color.typeb_red);
    /**
     * Slot i starts at -90 + 7.5 * i degrees, with 0 at three o'clock and angles increasing
     * clockwise. Slot 0 therefore starts at twelve o'clock, and slot 12 starts at 0 degrees.
     */
    private final double timeDeg = 7.5;
    private int[] mColors;
    private float stangle = 0;
    private float edangle = 0;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default holds 47 zeros, covering 352.5 degrees.
        mColors = new int[47];
    }

    /**
     * The caller's array is kept by reference, so later changes to it appear on the next draw.
     */
    public void setColors(int[] colors) {
        mColors = colors;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint_red = new Paint();
        paint_red.setColor(redPain);
        paint_red.setStyle(Paint.Style.STROKE);
        paint_red.setStrokeWidth(STROKE_WIDTH);
        // Arc radius is the center offset minus half the stroke, so the outer stroke edge reaches
        // exactly CENTER_X from the middle. For example, 228 - 14 gives 214 with a stroke of 28.
        float rectF = CENTER_X - paint_red.getStrokeWidth() * 0.5f;

        Paint paint_green = new Paint();
        paint_green.setColor(greenPain);
        paint_green.setStyle(Paint.Style.STROKE);
        paint_green.setStrokeWidth(STROKE_WIDTH);

        Paint paint_blue = new Paint();
        paint_blue.setColor(bluPain);
        paint_blue.setStyle(Paint.Style.STROKE);
        paint_blue.setStrokeWidth(STROKE_WIDTH);
        // After translating, the origin is the ring center, so one bounding box from -rectF to
        // rectF serves every arc.
        canvas.translate(CENTER_X, CENTER_Y);
        // For example, i = 4 whose entry equals the green color draws from -60 degrees with a
        // 7.5-degree sweep; an entry that matches none of the three colors draws nothing.
        for (int i = 0; i < mColors.length; i++) {
            if (redPain == mColors[i]) {
                canvas.drawArc(new RectF(-rectF, -rectF, rectF, rectF), (float) (-90 + i * timeDeg), (float) timeDeg, false, paint_red);
            } else if (greenPain == mColors[i]) {
                canvas.drawArc(new RectF(-rectF, -rectF, rectF, rectF), (float) (-90 + i * timeDeg), (float) timeDeg, false, paint_green);
            } else if (bluPain == mColors[i]) {
                canvas.drawArc(new RectF(-rectF, -rectF, rectF, rectF), (float) (-90 + i * timeDeg), (float) timeDeg, false, paint_blue);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The center is placed at half the measured size (a width of 456 gives CENTER_X 228); this
        // overrides values from setAngle or setDrawAngle until they are called again.
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int min = Math.min(width, height);
        CENTER_X = (int) (width * 0.5f);
        CENTER_Y = (int) (height * 0.5f);
        this.setMeasuredDimension(width, height);
    }

    /**
     * Branches are tested in order and the first match wins. For example, 1080x1920 gives center
     * 280 and stroke 61, and 720x1280 with screenSize exactly 4.5 gives 183 and 41. screenSize is
     * compared with ==, so 4.50001 falls through to the next branch.
     */
    public void setAngle(float stangle, int screenWidth, int screenHeight, double screenSize) {
        if (screenWidth >= 1080 && screenHeight >= 1920) {
            CENTER_X = 280;
            CENTER_Y = 280;
            STROKE_WIDTH = 61;
        } else if (screenWidth >= 720 && screenHeight >= 1280 && screenSize == 4.5) {
            CENTER_X = 183;
            CENTER_Y = 183;
            STROKE_WIDTH = 41;
        } else if (screenWidth >= 720 && screenHeight >= 1280) {
            CENTER_X = 203;
            CENTER_Y = 203;
            STROKE_WIDTH = 41;
        } else if (screenWidth >= 720 && screenHeight >= 1184) {
            CENTER_X = 183;
            CENTER_Y = 183;
            STROKE_WIDTH = 36;
        } else {
            CENTER_X = 127;
            CENTER_Y = 127;
            STROKE_WIDTH = 28;
        }
        this.stangle = stangle;
    }

    /**
     * Unlike setAngle, this takes height before width, and it forwards them by name to
     * setStrokeWidth in width, height order.
     */
    public void setDrawAngle(float stangle, float edangle, int screenHeight, int screenWidth, double screenSize) {
        setStrokeWidth(screenWidth, screenHeight, screenSize);
        this.stangle = stangle;
        this.edangle = edangle;
    }

    /**
     * Same threshold table as setAngle except the largest-screen branch, which uses center 228 and
     * stroke 43 instead of 280 and 61.
     */
    private void setStrokeWidth(int screenWidth, int screenHeight, double screenSize) {
        if (screenWidth >= 1080 && screenHeight >= 1920) {
            CENTER_X = 228;
            CENTER_Y = 228;
            STROKE_WIDTH = 43;
        } else if (screenWidth >= 720 && screenHeight >= 1280 && screenSize == 4.5) {
            CENTER_X = 183;
            CENTER_Y = 183;
            STROKE_WIDTH = 41;
        } else if (screenWidth >= 720 && screenHeight >= 1280) {
            CENTER_X = 203;
            CENTER_Y = 203;
            STROKE_WIDTH = 41;
        } else if (screenWidth >= 720 && screenHeight >= 1184) {
            CENTER_X = 183;
            CENTER_Y = 183;
            STROKE_WIDTH = 36;
        } else {
            CENTER_X = 127;
            CENTER_Y = 127;
            STROKE_WIDTH = 28;
        }
    }
}
