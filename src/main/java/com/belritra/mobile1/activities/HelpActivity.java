/*
 * Shows a swipeable series of help images for the screen named by the "ActivityName" extra.
 * setHelpLayout loads every asset in a folder whose path is built from the helpContent string and
 * that name. Each image goes on its own full-screen page in the ViewFlipper, with one dot per
 * page. Touch events go to a GestureDetector whose fling handler moves forward or back with
 * matching animations and stops at the first and last page. After each fling the dots are
 * recoloured so that only the shown page's dot is white.
 */
package com.belritra.mobile1.activities;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belritra.mobile1.R;
import com.belritra.mobile1.services.ImageService;

import java.io.IOException;
import java.io.InputStream;

public class HelpActivity extends BaseActivity {
	/**
	 * Minimum horizontal distance, in pixels, between the start and end of a fling for it to turn
	 * a page.
	 */
	private static final float flipSensitivity = 50;
	private static final int activeDotColour = Color.WHITE;
	private static final int inactiveDotColour = Color.GRAY;
	private Animation animFlipInForward;
	private Animation animFlipOutForward;
	private Animation animFlipInBackward;
	private Animation animFlipOutBackward;

	private ViewFlipper helpViewFlipper;
	private GestureDetector gestureDetector;
	private LinearLayout dotsLayout;
	private int dotCount;
	/**
	 * One dot per page, in the same order as the flipper's children; null when the help folder is
	 * empty.
	 */
	private TextView[] dotViews;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		this.setHelpLayout(this.getIntent().getStringExtra("ActivityName"));
		this.setAnimations();
		this.setGestureDetector();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			this.finish();
		}

		// Every item is reported as handled, including items other than Up, so none reach the base
		// class.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}


	private void setHelpLayout(String activityName) {
		helpViewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		AssetManager assetManager = getAssets();
		// helpContent is a format string; the activity name is inserted to form the asset folder
		// path.
		String activityHelpPath = String.format(this.getString(R.string.helpContent), activityName);
		try {
			String[] files = assetManager.list(activityHelpPath);
			// An empty folder leaves the flipper without pages and dotViews null, which
			// updateDotColour checks for.
			if (files.length > 0) {
				for (String f : files) {
					InputStream imageStream = assetManager.open(String.format("%s/%s", activityHelpPath, f));
					Drawable drawable;
					try {
						drawable = Drawable.createFromStream(imageStream, null);
					}
					finally {
						// The stream is closed even when decoding throws.
						imageStream.close();
					}
					ImageView imageView = getHelpImageView();
					imageView.setImageDrawable(drawable);
					LinearLayout linearLayout = getHelpLinearLayout();
					linearLayout.addView(imageView);
					helpViewFlipper.addView(linearLayout);
				}

				this.dotsLayout = (LinearLayout) findViewById(R.id.image_count);

				this.dotCount = files.length;
				this.createDots();				
			}
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private void setGestureDetector() {
		gestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
				int x = helpViewFlipper.getDisplayedChild();
				
				// A leftward move of more than 50 pixels, such as from x=300 to x=200 (100), goes
				// forward; a rightward move goes back. The index checks keep the flipper from
				// wrapping past the last or first page.
				if ((event1.getX() - event2.getX()) > flipSensitivity) {
					if (x != helpViewFlipper.getChildCount() - 1) {
						HelpActivity.this.SwipeLeft();
					}
				}
				else if ((event2.getX() - event1.getX()) > flipSensitivity) {
					if (x != 0) {
						HelpActivity.this.SwipeRight();
					}
				}
				
				// Runs after every fling, including short ones that turned no page.
				HelpActivity.this.updateDotColour();
				return true;
			}
		});
	}

	private void setAnimations() {
		animFlipInForward = AnimationUtils.loadAnimation(this, R.anim.flipin);
		animFlipOutForward = AnimationUtils.loadAnimation(this, R.anim.flipout);
		animFlipInBackward = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
		animFlipOutBackward = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
	}

	private ImageView getImageViewForBitmapStream(InputStream inputStream) {
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		int bitmapWidth = ETrackApp.getApp().getResources().getDisplayMetrics().widthPixels;
		int bitmapHeight = ETrackApp.getApp().getResources().getDisplayMetrics().heightPixels;

		//Subtracting bitmap height with 10% of the bitmap height
		bitmapHeight = bitmapHeight - Math.round(bitmapHeight / 10);
		// On a screen 1920 pixels high the target height is 1920 - 192 = 1728.
		bitmap = ImageService.resizeBitmap(bitmap, bitmapWidth, bitmapHeight);

		ImageView imageView = getHelpImageView();
		imageView.setImageBitmap(bitmap);
		return imageView;
	}


	private ImageView getHelpImageView() {
		ImageView imageView = new ImageView(this);
		LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		imageViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		// FIT_XY stretches the image to fill the view and does not keep its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(imageViewLayoutParams);
		return imageView;
	}

	// Full-screen page that holds one help image
	private LinearLayout getHelpLinearLayout() {
		LinearLayout linearLayout = new LinearLayout(HelpActivity.this);
		LinearLayout.LayoutParams linearLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		linearLayout.setLayoutParams(linearLayoutLayoutParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setBackgroundColor(HelpActivity.this.getResources().getColor(R.color.xpo_black));
		return linearLayout;
	}

	/********** Animation part, flipping help pages on swipe **********/

	private void SwipeRight() {
		helpViewFlipper.setInAnimation(animFlipInBackward);
		helpViewFlipper.setOutAnimation(animFlipOutBackward);
		helpViewFlipper.showPrevious();
	}

	private void SwipeLeft() {
		helpViewFlipper.setInAnimation(animFlipInForward);
		helpViewFlipper.setOutAnimation(animFlipOutForward);
		helpViewFlipper.showNext();
	}

	private void updateDotColour(){
		// no help pages, so no dots were created
		if (this.dotViews == null)
			return;
		// All dots are set to grey, then the shown page's dot is set to white; indexes line up
		// because pages and dots were added in the same order.
		for(int index =0; index < this.dotCount; index++)
			this.dotViews[index].setTextColor(inactiveDotColour);
		
		int position = this.helpViewFlipper.getDisplayedChild();
		this.dotViews[position].setTextColor(activeDotColour);
	}
	
	private void createDots(){
		this.dotViews = new TextView[this.dotCount];
		for(int index = 0; index < this.dotCount; index++){
			this.dotViews[index] = new TextView(this);
			this.dotViews[index].setText(".");
			this.dotViews[index].setTextSize(45);
			this.dotViews[index].setTypeface(null, Typeface.BOLD);
			this.dotViews[index].setTextColor(this.getResources().getColor(R.color.xpo_dark_gray));
			this.dotsLayout.addView(this.dotViews[index]);
		}
		// The first page is shown first, so its dot starts white. Other dots keep the
		// xpo_dark_gray colour until the first fling, after which inactiveDotColour is used.
		this.dotViews[0].setTextColor(Color.WHITE);
	}
}
