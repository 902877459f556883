/*
 * Holds one list row's view references as public fields: two text views, two layouts, battery and
 * heat images, and an image button. It has no behavior of its own.
 */
package com.norsatra.frontier;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norsatra.frontier.view.CustomTextView;

/**
 * Row views of the device, search and share lists.
 */
public class ViewHolder {
    public CustomTextView temperatureCustomTextView;
    public CustomTextView deviceNameCustomTextView;
    public RelativeLayout deviceHouseRelativeLayout;
    public RelativeLayout circleRelativeLayout;
    public ImageView batteryImageView;
    public ImageView heatImageView;
    public ImageButton deviceImageView;
}
