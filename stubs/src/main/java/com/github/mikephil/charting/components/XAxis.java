// Stand-in for MPAndroidChart (com.github.mikephil.charting), with only the members this app calls.
package com.github.mikephil.charting.components;

/** The x axis; its labels (the x values) are drawn under the plot when enabled. */
public class XAxis extends AxisBase {
}
