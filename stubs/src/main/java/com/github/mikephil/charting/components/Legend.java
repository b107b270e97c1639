// Stand-in for MPAndroidChart (com.github.mikephil.charting), with only the members this app calls.
package com.github.mikephil.charting.components;

/** One colour box and label per data set, drawn along the chart's bottom. */
public class Legend {
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;

    public void setHorizontalAlignment(LegendHorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }
}
