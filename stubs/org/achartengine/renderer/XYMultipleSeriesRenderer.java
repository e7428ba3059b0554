// Stand-in for AChartEngine's XYMultipleSeriesRenderer: the axes, labels, titles, margins and colours of a chart.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the chart view draws with. Axis limits left unset (NaN) follow the data. Only text labels
 * are drawn on the axes; a text label added again at the same value replaces the old one.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mSeriesRenderers = new ArrayList<XYSeriesRenderer>();
    private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
    private final Map<Double, String> mYTextLabels = new TreeMap<Double, String>();
    private double mXMin = Double.NaN, mXMax = Double.NaN, mYMin = Double.NaN, mYMax = Double.NaN;
    private String mXTitle = "", mYTitle = "";
    private float mAxisTitleTextSize = 12, mLabelsTextSize = 10;
    private float mXLabelsPadding, mYLabelsPadding;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private double mBarSpacing;
    private boolean mApplyBackgroundColor;
    private int mBackgroundColor = Color.BLACK, mMarginsColor = Color.BLACK;
    private int mAxesColor = Color.LTGRAY, mLabelsColor = Color.LTGRAY;
    private int mXLabelsColor = Color.LTGRAY, mYLabelsColor = Color.LTGRAY;
    private int[] mMargins = {20, 30, 10, 20};

    public void addSeriesRenderer(XYSeriesRenderer renderer) { mSeriesRenderers.add(renderer); }
    public int getSeriesRendererCount() { return mSeriesRenderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return mSeriesRenderers.get(index); }

    public void setXAxisMin(double min) { mXMin = min; }
    public void setXAxisMax(double max) { mXMax = max; }
    public void setYAxisMin(double min) { mYMin = min; }
    public void setYAxisMax(double max) { mYMax = max; }
    public double getXAxisMin() { return mXMin; }
    public double getXAxisMax() { return mXMax; }
    public double getYAxisMin() { return mYMin; }
    public double getYAxisMax() { return mYMax; }

    public void addXTextLabel(double x, String text) { mXTextLabels.put(x, text); }
    public void addYTextLabel(double y, String text) { mYTextLabels.put(y, text); }
    public Map<Double, String> getXTextLabels() { return mXTextLabels; }
    public Map<Double, String> getYTextLabels() { return mYTextLabels; }

    /** Number of automatic X labels: none are drawn here, so any value is ignored. */
    public void setXLabels(int count) {
    }

    /** Number of automatic Y labels: none are drawn here, so any value is ignored. */
    public void setYLabels(int count) {
    }

    public void setXTitle(String title) { mXTitle = title; }
    public void setYTitle(String title) { mYTitle = title; }
    public String getXTitle() { return mXTitle; }
    public String getYTitle() { return mYTitle; }

    public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
    public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
    public float getAxisTitleTextSize() { return mAxisTitleTextSize; }
    public float getLabelsTextSize() { return mLabelsTextSize; }

    /** No legend is drawn: ignored. */
    public void setLegendTextSize(float size) {
    }

    /** Space between the X axis and the X labels under it, in pixels. */
    public void setXLabelsPadding(float padding) { mXLabelsPadding = padding; }
    /** Space between the Y labels and the Y axis, in pixels. */
    public void setYLabelsPadding(float padding) { mYLabelsPadding = padding; }
    public float getXLabelsPadding() { return mXLabelsPadding; }
    public float getYLabelsPadding() { return mYLabelsPadding; }
    public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
    public Paint.Align getYLabelsAlign() { return mYLabelsAlign; }

    /** Gap between neighbouring bars, in pixels. */
    public void setBarSpacing(double spacing) { mBarSpacing = spacing; }
    public double getBarSpacing() { return mBarSpacing; }

    public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return mApplyBackgroundColor; }
    /** Fills the plot area when applied. */
    public void setBackgroundColor(int color) { mBackgroundColor = color; }
    public int getBackgroundColor() { return mBackgroundColor; }
    /** Fills the margins around the plot area when the background colour is applied. */
    public void setMarginsColor(int color) { mMarginsColor = color; }
    public int getMarginsColor() { return mMarginsColor; }

    public void setAxesColor(int color) { mAxesColor = color; }
    public int getAxesColor() { return mAxesColor; }
    /** Colour of the axis titles. */
    public void setLabelsColor(int color) { mLabelsColor = color; }
    public int getLabelsColor() { return mLabelsColor; }
    public void setXLabelsColor(int color) { mXLabelsColor = color; }
    public int getXLabelsColor() { return mXLabelsColor; }

    /** There is one Y scale, 0; other scales are ignored. */
    public void setYLabelsColor(int scale, int color) {
        if (scale == 0) mYLabelsColor = color;
    }
    public int getYLabelsColor(int scale) { return mYLabelsColor; }

    /** Margins around the plot area in pixels, in the order top, left, bottom, right. */
    public void setMargins(int[] margins) { mMargins = margins; }
    public int[] getMargins() { return mMargins; }
}
