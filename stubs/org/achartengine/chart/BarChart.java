// Stand-in for AChartEngine's BarChart: only its Type, which the bar chart view is asked for.
package org.achartengine.chart;

public final class BarChart {
    private BarChart() {
    }

    /** DEFAULT: the series' bars side by side, one per point. */
    public enum Type { DEFAULT }
}
