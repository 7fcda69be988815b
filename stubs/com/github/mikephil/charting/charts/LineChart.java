// Stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// LineChart, a View that keeps its LineData and draws each data set's line in its colour against
// its left or right axis, with x labels, highlights and a legend. A tap selects the entry nearest
// to it and tells OnChartValueSelectedListener; gestures go to OnChartGestureListener.
// It does not zoom or pan.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * A View that draws only from the data's own bounds. Each y axis side spans exactly its sets'
 * lowest to highest y, with no extra room above or below, unlike MPAndroidChart, whose y axes
 * leave space past the data by default. The visible-x getters return the x bounds of all the data.
 * The description is kept for its getter but never drawn, while MPAndroidChart draws it in a
 * corner of the chart.
 */
public class LineChart extends View {
    private static final int X_LABELS = 5;
    // values are written at the points only while a set has fewer entries than this
    private static final int MAX_VALUE_LABELS = 100;

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final float density;
    private final GestureDetector gestureDetector;
    private LineData data;
    private Highlight[] highlights;
    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    private ChartGesture lastGesture = ChartGesture.NONE;
    private boolean drawGridBackground = true;
    private boolean drawBorders;
    // data bounds: x over all sets, y ({min, max}) per axis side and over all sets
    private float xMin;
    private float xMax;
    private final float[] leftRange = new float[2];
    private final float[] rightRange = new float[2];
    private final float[] allRange = new float[2];

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lastGesture = ChartGesture.SINGLE_TAP;
                if (gestureListener != null) gestureListener.onChartSingleTapped(e);
                selectNearest(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                lastGesture = ChartGesture.DOUBLE_TAP;
                if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                lastGesture = ChartGesture.LONG_PRESS;
                if (gestureListener != null) gestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                lastGesture = ChartGesture.DRAG;
                if (gestureListener != null) gestureListener.onChartTranslate(e2, -distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastGesture = ChartGesture.FLING;
                if (gestureListener != null) gestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
    }

    public Description getDescription() {
        return description;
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

    public Legend getLegend() {
        return legend;
    }

    /** Accepted and ignored: this chart does not zoom. */
    public void setScaleXEnabled(boolean enabled) {
    }

    /** Accepted and ignored: this chart does not zoom. */
    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setData(LineData data) {
        this.data = data;
        highlights = null;
        calcBounds();
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Drops the data and any highlight. */
    public void clear() {
        data = null;
        highlights = null;
        invalidate();
    }

    /** Highlights these values; null removes every highlight. */
    public void highlightValues(Highlight[] highs) {
        highlights = highs;
        invalidate();
    }

    public float getLowestVisibleX() {
        return xMin;
    }

    public float getHighestVisibleX() {
        return xMax;
    }

    public float getXChartMin() {
        return xMin;
    }

    public float getXChartMax() {
        return xMax;
    }

    public float getYChartMin() {
        return allRange[0];
    }

    public float getYChartMax() {
        return allRange[1];
    }

    private void calcBounds() {
        xMin = leftRange[0] = rightRange[0] = allRange[0] = Float.MAX_VALUE;
        xMax = leftRange[1] = rightRange[1] = allRange[1] = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            float[] range = rangeOf(set);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                range[0] = Math.min(range[0], e.getY());
                range[1] = Math.max(range[1], e.getY());
                allRange[0] = Math.min(allRange[0], e.getY());
                allRange[1] = Math.max(allRange[1], e.getY());
            }
        }
        if (xMin > xMax) xMin = xMax = 0;
        for (float[] range : new float[][] {leftRange, rightRange, allRange}) {
            if (range[0] > range[1]) range[0] = range[1] = 0;
        }
    }

    private float[] rangeOf(LineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.LEFT ? leftRange : rightRange;
    }

    private static float span(float min, float max) {
        return max > min ? max - min : 1f;
    }

    private float toPixelX(float x) {
        return content.left + (x - xMin) / span(xMin, xMax) * content.width();
    }

    private float toPixelY(float y, float[] range) {
        return content.bottom - (y - range[0]) / span(range[0], range[1]) * content.height();
    }

    private float px(float dp) {
        return dp * density;
    }

    private static String yLabel(float value) {
        return String.valueOf(Math.round(value));
    }

    private float labelWidth(YAxis axis, float[] range) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return 0;
        paint.setTextSize(px(axis.getTextSize()));
        return Math.max(paint.measureText(yLabel(range[0])), paint.measureText(yLabel(range[1]))) + px(4);
    }

    private float legendHeight() {
        float row = px(legend.getTextSize()) + px(4);
        return legend.getOrientation() == Legend.LegendOrientation.HORIZONTAL ? row : row * data.getDataSets().size();
    }

    /** The plot area: the view less the room of the y labels, x labels and an outside legend. */
    private void layoutContent() {
        float margin = px(5);
        float left = margin + labelWidth(axisLeft, leftRange);
        float right = getWidth() - margin - labelWidth(axisRight, rightRange);
        float top = margin;
        float bottom = getHeight() - margin;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            float h = px(xAxis.getTextSize()) + margin;
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= h;
            else top += h;
        }
        if (legend.isEnabled() && !legend.isDrawInsideEnabled()) {
            if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) bottom -= legendHeight();
            else top += legendHeight();
        }
        content.set(left, top, right, Math.max(top, bottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, while MPAndroidChart writes its no-data text in
        // the middle of the view.
        if (data == null) return;
        layoutContent();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawXAxis(canvas);
        drawYAxis(canvas, axisLeft, leftRange, content.left, Paint.Align.RIGHT, -px(2));
        drawYAxis(canvas, axisRight, rightRange, content.right, Paint.Align.LEFT, px(2));
        for (LineDataSet set : data.getDataSets()) drawSet(canvas, set);
        drawHighlights(canvas);
        if (drawBorders) {
            stroke(Color.BLACK, 1);
            canvas.drawRect(content, paint);
        }
        drawLegend(canvas);
    }

    private void stroke(int color, float widthDp) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(px(widthDp));
        paint.setColor(color);
    }

    private void text(int color, float sizeDp, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(px(sizeDp));
        paint.setTextAlign(align);
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) return;
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float y = bottom ? content.bottom : content.top;
        if (xAxis.isDrawAxisLineEnabled()) {
            stroke(xAxis.getAxisLineColor(), 1);
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        // Always five x labels, spread evenly over the data's x span: xMin 0 and xMax 60 give 0,
        // 15, 30, 45 and 60. MPAndroidChart instead picks the positions from the axis label count
        // and granularity.
        for (int i = 0; i < X_LABELS; i++) {
            float value = xMin + (xMax - xMin) * i / (X_LABELS - 1);
            float x = toPixelX(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                stroke(Color.LTGRAY, 1);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                text(xAxis.getTextColor(), xAxis.getTextSize(), Paint.Align.CENTER);
                canvas.drawText(xAxis.getFormattedLabel(value), x, bottom ? y + paint.getTextSize() + px(2) : y - px(2), paint);
            }
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] range, float x, Paint.Align align, float offset) {
        if (!axis.isEnabled()) return;
        if (axis.isDrawAxisLineEnabled()) {
            stroke(axis.getAxisLineColor(), 1);
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
        // Only two y labels and grid lines per side, at that side's lowest and highest y, each
        // rounded to a whole number, where MPAndroidChart spreads its axis label count over the
        // range.
        for (float value : range) {
            float y = toPixelY(value, range);
            if (axis.isDrawGridLinesEnabled()) {
                stroke(Color.LTGRAY, 1);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                text(axis.getTextColor(), axis.getTextSize(), align);
                canvas.drawText(yLabel(value), x + offset, y + paint.getTextSize() / 2, paint);
            }
        }
        if (axis.isDrawZeroLineEnabled() && range[0] <= 0 && range[1] >= 0) {
            stroke(Color.GRAY, 1);
            float y = toPixelY(0, range);
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    private void drawSet(Canvas canvas, LineDataSet set) {
        int count = set.getEntryCount();
        if (count == 0) return;
        float[] range = rangeOf(set);
        Path line = new Path();
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) line.moveTo(toPixelX(e.getX()), toPixelY(e.getY(), range));
            else line.lineTo(toPixelX(e.getX()), toPixelY(e.getY(), range));
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(toPixelX(set.getEntryForIndex(count - 1).getX()), content.bottom);
            fill.lineTo(toPixelX(set.getEntryForIndex(0).getX()), content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
        }
        stroke(set.getColor(), set.getLineWidth());
        canvas.drawPath(line, paint);
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = toPixelX(e.getX());
            float y = toPixelY(e.getY(), range);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, px(set.getCircleRadius()), paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, px(set.getCircleRadius()) / 2, paint);
                }
            }
            if (set.isDrawValuesEnabled() && count < MAX_VALUE_LABELS) {
                text(data.getValueTextColor(), data.getValueTextSize(), Paint.Align.CENTER);
                canvas.drawText(yLabel(e.getY()), x, y - px(4), paint);
            }
        }
    }

    private void drawHighlights(Canvas canvas) {
        if (highlights == null) return;
        List<LineDataSet> sets = data.getDataSets();
        for (Highlight h : highlights) {
            if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= sets.size()) continue;
            LineDataSet set = sets.get(h.getDataSetIndex());
            float x = toPixelX(h.getX());
            float y = toPixelY(h.getY(), rangeOf(set));
            stroke(set.getHighLightColor(), 1);
            if (set.isVerticalHighlightIndicatorEnabled()) canvas.drawLine(x, content.top, x, content.bottom, paint);
            if (set.isHorizontalHighlightIndicatorEnabled()) canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) return;
        List<LineDataSet> sets = data.getDataSets();
        float textSize = px(legend.getTextSize());
        float gap = px(4);
        boolean horizontal = legend.getOrientation() == Legend.LegendOrientation.HORIZONTAL;
        text(legend.getTextColor(), legend.getTextSize(), Paint.Align.LEFT);
        float width = 0;
        for (LineDataSet set : sets) {
            float w = textSize + gap + paint.measureText(set.getLabel());
            width = horizontal ? width + w + 2 * gap : Math.max(width, w);
        }
        float x;
        switch (legend.getHorizontalAlignment()) {
            case CENTER: x = (getWidth() - width) / 2; break;
            case RIGHT: x = getWidth() - px(5) - width; break;
            default: x = px(5);
        }
        boolean top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float y;
        if (legend.isDrawInsideEnabled()) y = top ? content.top : content.bottom - legendHeight();
        else y = top ? px(5) : getHeight() - px(5) - legendHeight();
        for (LineDataSet set : sets) {
            float mid = y + textSize / 2;
            if (legend.getForm() == Legend.LegendForm.LINE) {
                stroke(set.getColor(), 2);
                canvas.drawLine(x, mid, x + textSize, mid, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(x, y, x + textSize, y + textSize, paint);
            }
            text(legend.getTextColor(), legend.getTextSize(), Paint.Align.LEFT);
            canvas.drawText(set.getLabel(), x + textSize + gap, y + textSize * 0.85f, paint);
            if (horizontal) x += textSize + gap + paint.measureText(set.getLabel()) + 2 * gap;
            else y += textSize + gap;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (gestureListener != null) gestureListener.onChartGestureStart(event, lastGesture);
        }
        gestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null) {
            gestureListener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    /** Highlights the entry nearest the tap (by x on screen, then y) and reports it. */
    private void selectNearest(float touchX, float touchY) {
        Entry nearest = null;
        int nearestSet = -1;
        float bestX = Float.MAX_VALUE;
        float bestY = Float.MAX_VALUE;
        if (data != null && data.isHighlightEnabled()) {
            layoutContent();
            List<LineDataSet> sets = data.getDataSets();
            for (int s = 0; s < sets.size(); s++) {
                LineDataSet set = sets.get(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float dx = Math.abs(toPixelX(e.getX()) - touchX);
                    float dy = Math.abs(toPixelY(e.getY(), rangeOf(set)) - touchY);
                    if (dx < bestX || (dx == bestX && dy < bestY)) {
                        bestX = dx;
                        bestY = dy;
                        nearest = e;
                        nearestSet = s;
                    }
                }
            }
        }
        if (nearest == null) {
            highlightValues(null);
            if (selectionListener != null) selectionListener.onNothingSelected();
            return;
        }
        // Tapping the entry that is already highlighted selects it again, while MPAndroidChart
        // clears the highlight in that case.
        Highlight h = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
        highlightValues(new Highlight[] {h});
        if (selectionListener != null) selectionListener.onValueSelected(nearest, h);
    }
}
