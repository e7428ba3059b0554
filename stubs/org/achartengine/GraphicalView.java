// Stand-in for AChartEngine's GraphicalView: a view that draws the bar chart of a dataset.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

/**
 * Draws one bar per series point, from the Y minimum up to the point's value, scaled between the
 * renderer's Y minimum and maximum, inside the renderer's margins. The X text labels go under the
 * bars (one line per '\n'), the Y text labels at the left, the axis titles along the axes.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
    }

    /** Draws again from the dataset and renderer as they are now. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = mRenderer;
        int w = getWidth(), h = getHeight();
        int[] m = r.getMargins();
        float left = m[1], top = m[0], right = w - m[3], bottom = h - m[2];
        if (right <= left || bottom <= top) return;

        if (r.isApplyBackgroundColor()) {
            fill(canvas, r.getMarginsColor(), 0, 0, w, top);
            fill(canvas, r.getMarginsColor(), 0, bottom, w, h);
            fill(canvas, r.getMarginsColor(), 0, top, left, bottom);
            fill(canvas, r.getMarginsColor(), right, top, w, bottom);
            fill(canvas, r.getBackgroundColor(), left, top, right, bottom);
        }

        // Limits left unset follow the data: half a unit beside the outer bars, Y from 0.
        double[] ext = {Double.MAX_VALUE, -Double.MAX_VALUE, 0, 0};
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                ext[0] = Math.min(ext[0], series.getX(i) - 0.5);
                ext[1] = Math.max(ext[1], series.getX(i) + 0.5);
                ext[2] = Math.min(ext[2], series.getY(i));
                ext[3] = Math.max(ext[3], series.getY(i));
            }
        }
        double xMin = orElse(r.getXAxisMin(), ext[0]), xMax = orElse(r.getXAxisMax(), ext[1]);
        double yMin = orElse(r.getYAxisMin(), ext[2]), yMax = orElse(r.getYAxisMax(), ext[3]);
        if (!(xMax > xMin) || !(yMax > yMin)) return;

        double xUnit = (right - left) / (xMax - xMin);
        double yUnit = (bottom - top) / (yMax - yMin);
        int seriesCount = mDataset.getSeriesCount();

        // Bars: the series of one x side by side, a gap of the bar spacing between neighbours.
        mPaint.setStyle(Paint.Style.FILL);
        float groupWidth = (float) Math.max(1, xUnit - r.getBarSpacing());
        for (int s = 0; s < seriesCount; s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            int rendererCount = r.getSeriesRendererCount();
            mPaint.setColor(rendererCount == 0 ? Color.BLUE
                    : r.getSeriesRendererAt(Math.min(s, rendererCount - 1)).getColor());
            float barWidth = groupWidth / seriesCount;
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i);
                if (x < xMin || x > xMax) continue;
                float barLeft = (float) (left + (x - xMin) * xUnit) - groupWidth / 2 + s * barWidth;
                double y = Math.max(yMin, Math.min(yMax, series.getY(i)));
                float barTop = (float) (bottom - (y - yMin) * yUnit);
                canvas.drawRect(Math.max(left, barLeft), barTop, Math.min(right, barLeft + barWidth), bottom, mPaint);
            }
        }

        mPaint.setColor(r.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        canvas.drawLine(left, top, left, bottom, mPaint);

        // X text labels, centred under their x, one line per '\n'.
        mPaint.setTextSize(r.getLabelsTextSize());
        mPaint.setColor(r.getXLabelsColor());
        mPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (Map.Entry<Double, String> e : r.getXTextLabels().entrySet()) {
            double x = e.getKey();
            if (x < xMin || x > xMax) continue;
            float baseline = bottom + r.getXLabelsPadding() - fm.ascent;
            for (String line : e.getValue().split("\n")) {
                canvas.drawText(line, (float) (left + (x - xMin) * xUnit), baseline, mPaint);
                baseline += mPaint.getFontSpacing();
            }
        }

        // Y text labels in a column left of the axis, aligned within it as the renderer says.
        mPaint.setColor(r.getYLabelsColor(0));
        Paint.Align align = r.getYLabelsAlign();
        mPaint.setTextAlign(align);
        float columnRight = left - r.getYLabelsPadding(), columnWidth = 0;
        for (String label : r.getYTextLabels().values()) {
            columnWidth = Math.max(columnWidth, mPaint.measureText(label));
        }
        float anchor = align == Paint.Align.RIGHT ? columnRight
                : align == Paint.Align.CENTER ? columnRight - columnWidth / 2 : columnRight - columnWidth;
        for (Map.Entry<Double, String> e : r.getYTextLabels().entrySet()) {
            double y = e.getKey();
            if (y < yMin || y > yMax) continue;
            float centre = (float) (bottom - (y - yMin) * yUnit);
            canvas.drawText(e.getValue(), anchor, centre - (fm.ascent + fm.descent) / 2, mPaint);
        }

        // Axis titles: X centred in the bottom margin's lowest line, Y upright along the left edge.
        mPaint.setTextSize(r.getAxisTitleTextSize());
        mPaint.setColor(r.getLabelsColor());
        mPaint.setTextAlign(Paint.Align.CENTER);
        fm = mPaint.getFontMetrics();
        if (r.getXTitle() != null && r.getXTitle().length() > 0) {
            canvas.drawText(r.getXTitle(), (left + right) / 2, h - fm.descent, mPaint);
        }
        if (r.getYTitle() != null && r.getYTitle().length() > 0) {
            float x = -fm.ascent, y = (top + bottom) / 2;
            canvas.save();
            canvas.rotate(-90, x, y);
            canvas.drawText(r.getYTitle(), x, y, mPaint);
            canvas.restore();
        }
    }

    private void fill(Canvas canvas, int color, float l, float t, float r, float b) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        canvas.drawRect(l, t, r, b, mPaint);
    }

    private static double orElse(double value, double fallback) {
        return Double.isNaN(value) ? fallback : value;
    }
}
