// Stand-in for MPAndroidChart (com.github.mikephil.charting), with only the members this app calls.
package com.github.mikephil.charting.components;

/** Text drawn at the chart's bottom right; empty means none. */
public class Description {
    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
