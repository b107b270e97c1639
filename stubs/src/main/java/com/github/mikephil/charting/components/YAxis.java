// Stand-in for MPAndroidChart (com.github.mikephil.charting), with only the members this app calls.
package com.github.mikephil.charting.components;

/** A y axis; its labels are drawn beside the plot when enabled. */
public class YAxis extends AxisBase {
}
