/*
 * Draws a pie chart of one data set on a View and turns taps and drags on it into highlights and
 * rotation. onDraw first lays out the legend so its height is known, fits the pie into the square
 * left above it, then draws the slices, the optional hole with the total, the slice labels, the
 * legend and the description. Slices, labels and hit-testing all walk the entries in the same
 * order from mRotationAngle, each sweep being |value| / sum × 360 × mPhaseX, so they agree on
 * where a slice lies. mCircleBox, written while drawing, is the state touch handling measures
 * against, so taps only map to slices after a draw.
 */
package com.belritra.mobile1.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.belritra.mobile1.charting.data.Entry;
import com.belritra.mobile1.charting.data.PieData;
import com.belritra.mobile1.charting.data.PieDataSet;
import com.belritra.mobile1.charting.interfaces.OnChartValueSelectedListener;
import com.belritra.mobile1.charting.utils.Highlight;
import com.belritra.mobile1.charting.utils.Legend;
import com.belritra.mobile1.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pie chart of one data set: a slice per entry, sized by the entry's share of the total and
 * drawn from rotationAngle clockwise, with the legend below it. A highlighted slice is pushed
 * out. Tapping a slice highlights it and reports it to the listener; with rotation enabled,
 * dragging turns the pie.
 */
public class PieChart extends View {

    private PieData mData;
    private final Legend mLegend = new Legend();
    private OnChartValueSelectedListener mSelectionListener;
    /**
     * Null means nothing is highlighted; isHighlighted matches entries only by x index and ignores
     * the data set index.
     */
    private Highlight[] mIndicesToHighlight;

    private boolean mDrawHole = true;
    /**
     * 50 makes the hole's radius half of the pie's current radius.
     */
    private float mHoleRadiusPercent = 50f;
    private boolean mDrawCenterText = true;
    private boolean mDrawYValues = true;
    private boolean mDrawXValues = true;
    private boolean mUsePercentValues = false;
    private boolean mRotationEnabled = true;
    private String mDescription = "";

    /**
     * where the first slice starts, in degrees clockwise from 3 o'clock
     */
    private float mRotationAngle = 270f;

    /**
     * animation phases from 0 to 1: X sweeps the slices round, Y grows the radius
     */
    private float mPhaseX = 1f;
    private float mPhaseY = 1f;

    /**
     * The pie's diameter is reduced by twice this shift, so a highlighted slice pushed outward
     * still fits inside the content area.
     */
    private final float mSelectionShift = Utils.convertDpToPixel(10f);
    private final float mOffset = Utils.convertDpToPixel(5f);

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDescriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * mCircleBox is rewritten on each draw and later read by onTap and getAngleForPoint for the
     * centre and radius; mSliceBox is reused for the shifted slice so drawing allocates no
     * rectangles.
     */
    private final RectF mCircleBox = new RectF();
    private final RectF mSliceBox = new RectF();

    /**
     * Recorded on ACTION_DOWN: a drag turns the pie by the angle swept since the start, and
     * mTouchMoved tells a drag from a tap.
     */
    private float mTouchStartAngle;
    private float mTouchStartRotation;
    private boolean mTouchMoved;
    private float mTouchStartX;
    private float mTouchStartY;

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mSlicePaint.setStyle(Paint.Style.FILL);
        mHolePaint.setColor(Color.WHITE);
        mValuePaint.setColor(Color.WHITE);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(Utils.convertDpToPixel(13f));
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(14f));
        mDescriptionPaint.setColor(Color.BLACK);
        mDescriptionPaint.setTextAlign(Paint.Align.RIGHT);
        mDescriptionPaint.setTextSize(Utils.convertDpToPixel(9f));
        mLegendFormPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * A null data set leaves the view blank and hands touches to View.
     */
    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Unlike setData and the highlight methods, this setter and those below do not call
     * invalidate, so a change shows only when the view is next redrawn.
     */
    public void setHoleColor(int color) {
        mHolePaint.setColor(color);
    }

    /**
     * the hole's radius in percent of the pie's radius
     */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    /**
     * The centre text is the total of the values, drawn in the hole.
     */
    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    /**
     * text drawn at the bottom right corner; empty for none
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * whether each slice shows its value (or its percentage, see setUsePercentValues)
     */
    public void setDrawYValues(boolean enabled) {
        mDrawYValues = enabled;
    }

    /**
     * whether each slice shows its x label
     */
    public void setDrawXValues(boolean enabled) {
        mDrawXValues = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setValueTextColor(int color) {
        mValuePaint.setColor(color);
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /**
     * Highlights the given values without telling the listener; null clears the highlight.
     */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    /**
     * Highlights one value, as a tap does, and reports it to the listener; null clears the
     * highlight and reports that nothing is selected.
     */
    public void highlightTouch(Highlight high) {
        if (high == null) {
            mIndicesToHighlight = null;
        } else {
            mIndicesToHighlight = new Highlight[]{high};
        }
        invalidate();

        if (mSelectionListener == null) {
            return;
        }
        // The entry is looked up by x index; if none has that index, the listener is told nothing
        // is selected even though the highlight array is still set.
        Entry entry = high == null ? null : getEntryForXIndex(high.getXIndex());
        if (entry == null) {
            mSelectionListener.onNothingSelected();
        } else {
            mSelectionListener.onValueSelected(entry, high.getDataSetIndex());
        }
    }

    /**
     * Sweeps the slices round over durationMillisX and grows the pie over durationMillisY.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        // Both animators start at 0, so the chart restarts from empty; they run independently, so
        // the sweep and the growth can take different times and both end at phase 1.
        ValueAnimator animatorX = ValueAnimator.ofFloat(0f, 1f);
        animatorX.setDuration(durationMillisX);
        animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });

        ValueAnimator animatorY = ValueAnimator.ofFloat(0f, 1f);
        animatorY.setDuration(durationMillisY);
        animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });

        animatorX.start();
        animatorY.start();
    }

    /**
     * Turns the pie from fromAngle to toAngle over durationMillis.
     */
    public void spin(int durationMillis, float fromAngle, float toAngle) {
        // Set at once so a redraw before the first animator update already shows fromAngle.
        mRotationAngle = fromAngle;
        ValueAnimator spinAnimator = ValueAnimator.ofFloat(fromAngle, toAngle);
        spinAnimator.setDuration(durationMillis);
        spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRotationAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        spinAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }

        // The legend is laid out before the pie because its height decides how much room is left
        // for the pie.
        List<LegendLine> legendLines = layoutLegend(getWidth() - getPaddingLeft() - getPaddingRight());
        float legendHeight = getLegendHeight(legendLines);

        // The pie takes the square that fits above the legend, less room for a pushed-out slice.
        float contentLeft = getPaddingLeft() + mOffset;
        float contentTop = getPaddingTop() + mOffset;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mOffset;
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * mOffset - legendHeight;
        // Taking mOffset as 5 and mSelectionShift as 10 pixels, a 400×500 view without padding and
        // a 60-pixel legend gives a content of 390×430 and a diameter of 390 − 20 = 370.
        float diameter = Math.min(contentWidth, contentHeight) - 2 * mSelectionShift;
        // A view too small for the pie returns here, so neither the legend nor the description is
        // drawn and mCircleBox keeps its last value.
        if (diameter <= 0) {
            return;
        }
        float centerX = contentLeft + contentWidth / 2;
        float centerY = contentTop + contentHeight / 2;
        // The Y phase only scales the radius; the centre stays fixed, so the pie grows from its
        // middle.
        float radius = diameter / 2 * mPhaseY;
        mCircleBox.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        drawSlices(canvas, centerX, centerY, radius);
        if (mDrawHole) {
            canvas.drawCircle(centerX, centerY, radius * mHoleRadiusPercent / 100f, mHolePaint);
            if (mDrawCenterText) {
                drawCenteredText(canvas, formatValue(mData.getDataSet().getYValueSum()), centerX, centerY, mCenterTextPaint);
            }
        }
        drawValues(canvas, centerX, centerY, radius);
        drawLegend(canvas, legendLines, contentTop + contentHeight + mOffset);

        if (mDescription != null && !mDescription.isEmpty()) {
            canvas.drawText(mDescription, getWidth() - getPaddingRight() - mOffset,
                    getHeight() - getPaddingBottom() - mOffset, mDescriptionPaint);
        }
    }

    private void drawSlices(Canvas canvas, float centerX, float centerY, float radius) {
        PieDataSet dataSet = mData.getDataSet();
        float sum = dataSet.getYValueSum();
        // A zero sum would divide by zero in the sweep, so no slice is drawn.
        if (sum == 0) {
            return;
        }
        float angle = mRotationAngle;
        ArrayList<Entry> entries = dataSet.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            // With entries 1 and 3 and a sum of 4, the sweeps are 90 and 270 degrees at mPhaseX 1,
            // and half of that midway through the X animation.
            float sweep = Math.abs(entries.get(i).getVal()) / sum * 360f * mPhaseX;
            mSlicePaint.setColor(dataSet.getColor(i));

            RectF box = mCircleBox;
            if (isHighlighted(entries.get(i).getXIndex())) {
                // The slice is moved along its bisector; a slice from 270 to 360 degrees has its
                // middle at 315, so it moves up and to the right by about 0.71 of the shift on
                // each axis.
                double middle = Math.toRadians(angle + sweep / 2);
                float dx = (float) (mSelectionShift * Math.cos(middle));
                float dy = (float) (mSelectionShift * Math.sin(middle));
                mSliceBox.set(centerX - radius + dx, centerY - radius + dy, centerX + radius + dx, centerY + radius + dy);
                box = mSliceBox;
            }

            // The gap is taken in degrees, half trimmed from each side, and capped at the sweep so
            // the arc never gets a negative sweep: a 2-degree slice with a space of 5 is drawn
            // with a sweep of 0.
            float space = Math.min(dataSet.getSliceSpace(), sweep);
            canvas.drawArc(box, angle + space / 2, sweep - space, true, mSlicePaint);
            angle += sweep;
        }
    }

    private void drawValues(Canvas canvas, float centerX, float centerY, float radius) {
        if (!mDrawYValues && !mDrawXValues) {
            return;
        }
        PieDataSet dataSet = mData.getDataSet();
        float sum = dataSet.getYValueSum();
        if (sum == 0) {
            return;
        }

        // Labels sit halfway across the ring (or across the pie without a hole).
        float innerRadius = mDrawHole ? radius * mHoleRadiusPercent / 100f : 0f;
        float labelRadius = innerRadius + (radius - innerRadius) / 2;
        float lineHeight = mValuePaint.getFontSpacing();

        float angle = mRotationAngle;
        ArrayList<Entry> entries = dataSet.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float sweep = Math.abs(entry.getVal()) / sum * 360f * mPhaseX;
            double middle = Math.toRadians(angle + sweep / 2);
            float x = centerX + (float) (labelRadius * Math.cos(middle));
            float y = centerY + (float) (labelRadius * Math.sin(middle));

            // Percentages use the absolute value over the sum, so an entry of 1 out of 4 reads
            // "25.0 %"; the doubled percent sign prints a literal one.
            String value = mUsePercentValues
                    ? String.format(Locale.getDefault(), "%.1f %%", Math.abs(entry.getVal()) / sum * 100f)
                    : formatValue(entry.getVal());
            // An x index past the end of the x labels gives an empty label instead of an
            // exception.
            String label = entry.getXIndex() < mData.getXVals().size() ? mData.getXVals().get(entry.getXIndex()) : "";

            // With both shown, the value sits half a line above the label's midpoint and the label
            // half a line below, keeping the pair centred on the point.
            if (mDrawYValues && mDrawXValues) {
                drawCenteredText(canvas, value, x, y - lineHeight / 2, mValuePaint);
                drawCenteredText(canvas, label, x, y + lineHeight / 2, mValuePaint);
            } else {
                drawCenteredText(canvas, mDrawYValues ? value : label, x, y, mValuePaint);
            }
            angle += sweep;
        }
    }

    private void drawCenteredText(Canvas canvas, String text, float x, float y, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs on y: ascent −10 and descent 3 draw the baseline at y + 3.5.
        canvas.drawText(text, x, y - (metrics.ascent + metrics.descent) / 2, paint);
    }

    private String formatValue(float value) {
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * A legend entry: a square in the slice's colour and the slice's x label.
     */
    private static class LegendEntry {
        final int color;
        final String label;
        final float width;

        LegendEntry(int color, String label, float width) {
            this.color = color;
            this.label = label;
            this.width = width;
        }
    }

    private static class LegendLine {
        final List<LegendEntry> entries = new ArrayList<>();
        /**
         * Sum of entry widths plus the spacing between them, used to centre the line.
         */
        float width;
    }

    /**
     * Fills lines with legend entries, starting a new line when the next entry does not fit.
     */
    private List<LegendLine> layoutLegend(float availableWidth) {
        mLegendLabelPaint.setTextSize(mLegend.getTextSize());
        mLegendLabelPaint.setColor(mLegend.getTextColor());
        mLegendLabelPaint.setTypeface(mLegend.getTypeface());

        List<LegendLine> lines = new ArrayList<>();
        LegendLine line = null;
        ArrayList<String> labels = mData.getXVals();
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            float width = mLegend.getFormSize() + mLegend.getFormToTextSpace() + mLegendLabelPaint.measureText(label);
            // Only an entry that follows another on the same line adds the horizontal spacing.
            float widthOnLine = line == null || line.entries.isEmpty() ? width : width + mLegend.getXEntrySpace();
            // A new line starts only when the current one already holds an entry, so an entry
            // wider than the available width still gets a line of its own instead of an empty line
            // being left.
            if (line == null || (!line.entries.isEmpty() && line.width + widthOnLine > availableWidth)) {
                line = new LegendLine();
                lines.add(line);
                widthOnLine = width;
            }
            // The colour is taken by the label's position i, not by an entry's x index.
            line.entries.add(new LegendEntry(mData.getDataSet().getColor(i), label, width));
            line.width += widthOnLine;
        }
        return lines;
    }

    private float getLegendLineHeight() {
        return Math.max(mLegend.getFormSize(), mLegendLabelPaint.getFontSpacing());
    }

    private float getLegendHeight(List<LegendLine> lines) {
        if (lines.isEmpty()) {
            return 0;
        }
        // Each line counts one vertical spacing, which covers the gap drawLegend leaves above the
        // first line.
        return lines.size() * getLegendLineHeight() + lines.size() * mLegend.getYEntrySpace();
    }

    /**
     * Draws the lines centred below the pie (BELOW_CHART_CENTER).
     */
    private void drawLegend(Canvas canvas, List<LegendLine> lines, float top) {
        float lineHeight = getLegendLineHeight();
        // Starting one spacing below the top matches the height counted in getLegendHeight.
        float y = top + mLegend.getYEntrySpace();
        float formSize = mLegend.getFormSize();
        for (LegendLine line : lines) {
            // Each line is centred on its own width inside the padding.
            float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - line.width) / 2;
            float centerY = y + lineHeight / 2;
            for (LegendEntry entry : line.entries) {
                mLegendFormPaint.setColor(entry.color);
                canvas.drawRect(x, centerY - formSize / 2, x + formSize, centerY + formSize / 2, mLegendFormPaint);
                mLegendLabelPaint.setTextAlign(Paint.Align.LEFT);
                Paint.FontMetrics metrics = mLegendLabelPaint.getFontMetrics();
                canvas.drawText(entry.label, x + formSize + mLegend.getFormToTextSpace(),
                        centerY - (metrics.ascent + metrics.descent) / 2, mLegendLabelPaint);
                // Advances by the same width and spacing layoutLegend counted, so the drawn line
                // matches its measured width.
                x += entry.width + mLegend.getXEntrySpace();
            }
            y += lineHeight + mLegend.getYEntrySpace();
        }
    }

    private boolean isHighlighted(int xIndex) {
        if (mIndicesToHighlight == null) {
            return false;
        }
        for (Highlight highlight : mIndicesToHighlight) {
            if (highlight != null && highlight.getXIndex() == xIndex) {
                return true;
            }
        }
        return false;
    }

    private Entry getEntryForXIndex(int xIndex) {
        if (mData == null) {
            return null;
        }
        for (Entry entry : mData.getDataSet().getEntries()) {
            if (entry.getXIndex() == xIndex) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) {
            return super.onTouchEvent(event);
        }
        // The angle is measured around mCircleBox from the last draw, for every kind of event.
        float angle = getAngleForPoint(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartAngle = angle;
                mTouchStartRotation = mRotationAngle;
                mTouchMoved = false;
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                // Returning true on the down event makes the view receive the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mRotationEnabled) {
                    // Moves within the touch slop are ignored so a slightly shaky tap stays a tap;
                    // once the slop is passed, mTouchMoved stays true until the next down event.
                    if (!mTouchMoved && Math.hypot(event.getX() - mTouchStartX, event.getY() - mTouchStartY)
                            <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        return true;
                    }
                    mTouchMoved = true;
                    // Starting at rotation 270, a finger moving from 10 to 40 degrees gives 300;
                    // crossing 3 o'clock makes the angle jump by 360, which draws the same pie.
                    mRotationAngle = mTouchStartRotation + angle - mTouchStartAngle;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // With rotation disabled mTouchMoved is never set, so a release after any drag
                // still counts as a tap.
                if (!mTouchMoved) {
                    onTap(event.getX(), event.getY(), angle);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * A tap on a slice highlights it; a tap on the highlighted slice or off the pie clears the
     * highlight.
     */
    private void onTap(float x, float y, float angle) {
        float radius = mCircleBox.width() / 2;
        double distance = Math.hypot(x - mCircleBox.centerX(), y - mCircleBox.centerY());
        float holeRadius = mDrawHole ? radius * mHoleRadiusPercent / 100f : 0f;
        // A point outside the pie or inside the hole maps to −1, which clears the highlight below.
        int xIndex = distance > radius || distance < holeRadius ? -1 : getXIndexForAngle(angle);

        // Tapping the highlighted slice again clears it, so taps toggle a slice.
        if (xIndex < 0 || isHighlighted(xIndex)) {
            highlightTouch(null);
        } else {
            // Data set index 0, since the chart draws a single data set.
            highlightTouch(new Highlight(xIndex, 0));
        }
    }

    /**
     * The angle of a point around the pie's centre, in degrees clockwise from 3 o'clock.
     */
    private float getAngleForPoint(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - mCircleBox.centerY(), x - mCircleBox.centerX()));
        // atan2 returns −180 to 180 degrees; adding 360 to negatives maps the result into 0 to
        // 360.
        return (float) (angle < 0 ? angle + 360 : angle);
    }

    private int getXIndexForAngle(float angle) {
        PieDataSet dataSet = mData.getDataSet();
        float sum = dataSet.getYValueSum();
        if (sum == 0) {
            return -1;
        }
        // Java's % keeps the sign of the dividend, so 360 is added before a second % to land in 0
        // to 360: an angle of 10 with rotation 270 gives −260, then 100.
        float relative = ((angle - mRotationAngle) % 360f + 360f) % 360f;
        float end = 0f;
        for (Entry entry : dataSet.getEntries()) {
            // Ends accumulate in drawing order; while the X animation runs the slices cover less
            // than the full circle, so a point past the last end gives −1.
            end += Math.abs(entry.getVal()) / sum * 360f * mPhaseX;
            if (relative < end) {
                return entry.getXIndex();
            }
        }
        return -1;
    }
}
