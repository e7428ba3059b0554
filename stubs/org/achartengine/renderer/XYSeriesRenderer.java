// Stand-in for AChartEngine's XYSeriesRenderer: how one series is drawn (its colour).
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {
    private int mColor = Color.BLUE;

    public void setColor(int color) { mColor = color; }
    public int getColor() { return mColor; }

    /** Points are not drawn as such in a bar chart: ignored. */
    public void setFillPoints(boolean fill) {
    }
}
