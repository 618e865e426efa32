/*
 * Custom RelativeLayout that inflates a star-chart layout into itself and shows a rating as a bar
 * across five star views. setStarChart writes the legend at once but defers the bar until the
 * first global layout pass, because star positions exist only after layout. showRating then
 * measures the star row and animates the bar to its share of that width.
 */
package com.belritra.mobile1.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.animations.ResizeWidthAnimation;
import com.belritra.mobile1.framework.Utility;

public class StarChart extends RelativeLayout {

	LayoutInflater mInflater;

	public StarChart(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	public StarChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
		init();
	}

	public StarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		init();
	}

	public void init()
	{
		// Passing this view as the attached root makes the inflated layout its child, and the
		// drawing area is then forced visible.
		View layout = mInflater.inflate(R.layout.star_chart_view, this, true);
		RelativeLayout drawingLayout = (RelativeLayout) layout.findViewById(R.id.drawing);
		drawingLayout.setVisibility(View.VISIBLE);
	}

	
	public void setStarChart(RelativeLayout lyt, double keyValue,double baseValue)
	{
		View v1 = lyt.findViewById(R.id.star_chart_1);
		View v2 = lyt.findViewById(R.id.star_chart_2);
		View v3 = lyt.findViewById(R.id.star_chart_3);
		View v4 = lyt.findViewById(R.id.star_chart_4);
		View v5 = lyt.findViewById(R.id.star_chart_5);
		// Raising each star keeps it drawn over its siblings, including the bar.
		v1.bringToFront();
		v2.bringToFront();
		v3.bringToFront();
		v4.bringToFront();
		v5.bringToFront();
		TextView legendView = (TextView) lyt.findViewById(R.id.legend_text);
		final String legendFormat = lyt.getContext().getString(R.string.metric_chart_legend);
		
		// The legend gets keyValue with two decimals and baseValue with none.
		legendView.setText(String.format(legendFormat, Utility.format(keyValue, 2), Utility.format(baseValue, 0)));
		final ViewTreeObserver vto = lyt.getViewTreeObserver();
		// The bar can only be sized once the stars have been laid out
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = lyt.getViewTreeObserver();
				// The listener is removed first so the bar is sized and animated once, not on
				// every later layout pass.
				obs.removeGlobalOnLayoutListener(this);
				showRating(lyt,keyValue,baseValue);
				// showRating brings the bar to the front, so the stars are raised again to sit on
				// top of it.
				lyt.findViewById(R.id.star_chart_1).bringToFront();
				lyt.findViewById(R.id.star_chart_2).bringToFront();
				lyt.findViewById(R.id.star_chart_3).bringToFront();
				lyt.findViewById(R.id.star_chart_4).bringToFront();
				lyt.findViewById(R.id.star_chart_5).bringToFront();
			}
		});
	}

	public void showRating(RelativeLayout lyt, double keyValue, double baseValue)
	{
		
		TextView barView = (TextView) lyt.findViewById(R.id.rating_bar);
		int point1[] = new int[2];
		int point2[] = new int[2];
		lyt.findViewById(R.id.star_chart_1).getLocationOnScreen(point1);
		lyt.findViewById(R.id.star_chart_5).getLocationOnScreen(point2);
		// Screen-pixel span from the left edge of the first star to the right edge of the fifth.
		int totalWidth = (point2[0]-point1[0]) + lyt.findViewById(R.id.star_chart_5).getWidth();
		// The bar length is keyValue/baseValue of the span, truncated; for example, 3.5 of 5
		// across 200 pixels gives 70 * 200 / 100 = 140.
		int pixelAmnt  = (int) ((100*keyValue/baseValue)*totalWidth/100);
		
		// The bar starts at zero width, aligned to the first star's top and bottom, and its target
		// width goes to ResizeWidthAnimation over 500 ms.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.star_chart_1);
		params.addRule(RelativeLayout.ALIGN_LEFT, lyt.getId());
		params.addRule(RelativeLayout.ALIGN_TOP, R.id.star_chart_1);
		
		barView.setLayoutParams(params);
		barView.bringToFront();
		
		final ResizeWidthAnimation anim = new ResizeWidthAnimation(barView, pixelAmnt);
		anim.setDuration(500);
		barView.startAnimation(anim);
	}
}
