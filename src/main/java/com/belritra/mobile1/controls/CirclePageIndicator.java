/*
 * Draws one circle per page of the followed pager's adapter, filling the current page's circle and
 * outlining the rest, with radius, gap and stroke given in dp and turned into pixels once in the
 * constructor. setViewPager attaches the view as the pager's page-change listener and sets the
 * starting page, and onPageSelected then moves the fill and redraws. onMeasure and onDraw both
 * take the count from getPageCount, so with no pager or adapter the view measures to padding plus
 * stroke and draws nothing.
 */
package com.belritra.mobile1.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of circles under a ViewPager, one per page, with the current page's circle filled. It
 * follows the pager through ViewPager.OnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * These are dp values; at density 2 they give a 8px radius, 12px gap and 2px stroke.
     */
    private static final float RADIUS_DP = 4f;
    private static final float GAP_DP = 6f;
    private static final float STROKE_WIDTH_DP = 1f;

    /**
     * The fill paint marks the current page and the stroke paint outlines every other page.
     */
    private final Paint pageFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pageStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;

    private ViewPager viewPager;
    /**
     * Index of the filled circle; a value outside 0 to count-1 leaves every circle outlined, since
     * the draw loop only fills when page equals it.
     */
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = RADIUS_DP * density;
        gap = GAP_DP * density;

        pageFillPaint.setStyle(Paint.Style.FILL);
        pageFillPaint.setColor(Color.DKGRAY);
        pageStrokePaint.setStyle(Paint.Style.STROKE);
        pageStrokePaint.setColor(Color.GRAY);
        pageStrokePaint.setStrokeWidth(STROKE_WIDTH_DP * density);
    }

    /**
     * Follows the given pager from now on (a pager followed before is let go) and marks
     * initialPosition as the current page.
     */
    public void setViewPager(ViewPager pager, int initialPosition) {
        // Drops the listener from a previously followed pager so its page changes no longer move
        // the fill.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(initialPosition);
        // currentPage is set directly here rather than left to the onPageSelected callback, so the
        // fill is right from the first draw.
        currentPage = initialPosition;
        // requestLayout because a new pager may have a different page count and so a different
        // width; invalidate to redraw the fill.
        requestLayout();
        invalidate();
    }

    /**
     * Returns 0 when there is no pager or no adapter, which measure and draw treat as an empty
     * row.
     */
    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // The stroke width is added because outlines reach half a stroke past the radius on each
        // side; max(0, count - 1) keeps the gap term from going negative at zero pages. Example
        // with 3 pages, density 2 and no padding: 3 * 16 + 2 * 12 + 2 = 74px wide and 16 + 2 =
        // 18px high.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * gap
                + pageStrokePaint.getStrokeWidth());
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + pageStrokePaint.getStrokeWidth());
        // resolveSize lets an exact or at-most size from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        // Stops here on zero pages, where count - 1 below would subtract a gap.
        if (count == 0) {
            return;
        }

        // The row is centred in the space inside the padding.
        float rowWidth = count * 2 * radius + (count - 1) * gap;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // x is the first circle's centre, hence the added radius; with a 100px content width and a
        // 72px row it is 14 + 8 = 22.
        float x = getPaddingLeft() + (contentWidth - rowWidth) / 2 + radius;
        float y = getPaddingTop() + contentHeight / 2;

        for (int page = 0; page < count; page++) {
            canvas.drawCircle(x, y, radius, page == currentPage ? pageFillPaint : pageStrokePaint);
            // Steps one diameter plus one gap to the next centre.
            x += 2 * radius + gap;
        }
    }

    /**
     * Scroll offsets are ignored, so the fill jumps only when a page becomes selected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Moves the fill to the selected page and redraws.
        currentPage = position;
        invalidate();
    }

    /**
     * Scroll state changes do not affect the drawing.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
