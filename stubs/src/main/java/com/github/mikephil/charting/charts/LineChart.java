// Stand-in for MPAndroidChart (com.github.mikephil.charting), with only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A line chart: the data sets scaled into the view, one line per set in its colour with a circle
 * at each point, the enabled axes' labels, the legend and the description. No touch or zoom.
 */
public class LineChart extends View {
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private LineData data;
    /**
     * Stored only: this stub handles no touch, unlike MPAndroidChart, where touch drags and
     * highlights and pinch zoom scales both axes together.
     */
    private boolean pinchZoom = false;
    private boolean touchEnabled = true;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                }
            }
        }
        if (minX > maxX) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        // A flat range grows by one upward only, where MPAndroidChart widens it by one each way;
        // no 10% headroom is added above or below the y data either, unlike MPAndroidChart's y
        // axes.
        if (maxX == minX) {
            maxX = minX + 1;
        }
        if (maxY == minY) {
            maxY = minY + 1;
        }

        float pad = 8 * density;
        float textHeight = textPaint.getTextSize();
        float left = pad + (axisLeft.isEnabled() ? axisLabelWidth(axisLeft, minY, maxY) + pad : 0);
        float right = getWidth() - pad - (axisRight.isEnabled() ? axisLabelWidth(axisRight, minY, maxY) + pad : 0);
        float top = pad + textHeight / 2;
        float legendTop = getHeight() - pad - textHeight;
        float bottom = legendTop - pad - (xAxis.isEnabled() ? textHeight + pad : 0);

        // y labels at five even steps
        for (int i = 0; i <= 4; i++) {
            // Labels fall at exact fifths of the range, with no grid lines; MPAndroidChart rounds
            // label steps to tidy values and draws grid lines by default.
            float value = minY + (maxY - minY) * i / 4;
            float y = bottom - (value - minY) / (maxY - minY) * (bottom - top) + textHeight / 3;
            if (axisLeft.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(value), left - pad, y, textPaint);
            }
            if (axisRight.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getValueFormatter().getFormattedValue(value), right + pad, y, textPaint);
            }
        }
        // Only the two end x values are labelled, under the plot; MPAndroidChart labels evenly
        // spaced values and puts the x axis on top by default.
        if (xAxis.isEnabled()) {
            float y = bottom + pad + textHeight;
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(minX), left, y, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(maxX), right, y, textPaint);
        }

        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getEntries()) {
                float x = left + (e.getX() - minX) / (maxX - minX) * (right - left);
                float y = bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top);
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);
            for (Entry e : set.getEntries()) {
                float x = left + (e.getX() - minX) / (maxX - minX) * (right - left);
                float y = bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top);
                fillPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, 4 * density, fillPaint);
                fillPaint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, 2 * density, fillPaint);
                if (set.isDrawValuesEnabled()) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    // Uses the left axis formatter, whereas MPAndroidChart formats drawn values
                    // with each data set's own formatter.
                    canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(e.getY()), x, y - 6 * density, textPaint);
                }
            }
        }

        drawLegend(canvas, pad, legendTop, textHeight);

        if (description != null && description.getText() != null && !description.getText().isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), right, bottom - pad, textPaint);
        }
    }

    private float axisLabelWidth(YAxis axis, float minY, float maxY) {
        return Math.max(textPaint.measureText(axis.getValueFormatter().getFormattedValue(minY)),
                textPaint.measureText(axis.getValueFormatter().getFormattedValue(maxY)));
    }

    private void drawLegend(Canvas canvas, float pad, float top, float textHeight) {
        float box = textHeight;
        float width = 0;
        for (ILineDataSet set : data.getDataSets()) {
            width += box + pad / 2 + textPaint.measureText(set.getLabel()) + pad * 2;
        }
        float x;
        switch (legend.getHorizontalAlignment()) {
            case CENTER:
                x = (getWidth() - width) / 2;
                break;
            case RIGHT:
                x = getWidth() - pad - width;
                break;
            default:
                x = pad;
                break;
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : data.getDataSets()) {
            fillPaint.setColor(set.getColor());
            canvas.drawRect(x, top, x + box, top + box, fillPaint);
            x += box + pad / 2;
            canvas.drawText(set.getLabel(), x, top + box * 0.85f, textPaint);
            x += textPaint.measureText(set.getLabel()) + pad * 2;
        }
    }
}
