/*
 * Shows the welcome layout only when there is enough vertical room, deciding what to show during
 * measurement. onMeasure rebuilds the content whenever the measured size or the pending
 * orientation differs from what it last used. onConfigurationChanged records a new orientation
 * through updateOrientation, which clears the children and makes the view visible so the next
 * measure pass rebuilds them. The four fields carry this state between the two paths.
 */
package com.evbetia.player.app.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;

public class WelcomeScreen extends RelativeLayout {

	/**
	 * Starts at -1 so it cannot equal newOrientation on the first measure, which forces the first
	 * build.
	 */
	int lastOrientation = -1;
	/**
	 * Starts at 0, which equals Configuration.ORIENTATION_UNDEFINED, so the first measure resolves
	 * it through getOrientation.
	 */
	int newOrientation = 0;
	int specWidth = 0;
	int specHeight = 0;

	public WelcomeScreen(Context context) {
		super(context);
	}

	public WelcomeScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WelcomeScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @return the configured orientation, or one derived from the display size if undefined
	 */
	private int getOrientation() {
		int orientation = this.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			if (dm.widthPixels >= dm.heightPixels) {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
			else {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}
		}
		return orientation;
	}

	private void updateOrientation(int confOrientation) {
		AppContext.logger().trace(this.getClass().getSimpleName(), "updateOrientation");
		this.newOrientation = confOrientation;
		// Clearing the children and forcing VISIBLE undoes a GONE set by onMeasure, so layout runs
		// again and the pane is rebuilt for the new orientation.
		removeAllViews();
		this.setVisibility(View.VISIBLE);
		invalidate();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	@SuppressLint("DrawAllocation")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// SKIP spec changed
		if (this.specWidth != widthSize || this.specHeight != heightSize || this.newOrientation != this.lastOrientation) {
			if (this.newOrientation == Configuration.ORIENTATION_UNDEFINED) {
				this.newOrientation = getOrientation();
			}
			this.lastOrientation = this.newOrientation;
			this.specWidth = widthSize;
			this.specHeight = heightSize;
			// The orientation used for the height thresholds is read again from the configuration
			// here, replacing the value assigned just above.
			this.lastOrientation = getOrientation();
			float density = this.getResources().getDisplayMetrics().density;
			
			// Pixels become dp, rounded down: 700 px at density 2.0 gives 350 dp, which passes the
			// portrait minimum of 330 but is under 370, so the header is hidden below.
			int heightDp = (int)Math.floor( (float)heightSize / density );
			int minHeight = this.lastOrientation != Configuration.ORIENTATION_PORTRAIT ? 170 : 330;
			if (heightDp >= minHeight ) {
				 removeAllViews();
				
				// Inflated without a parent, then added with MATCH_PARENT params so the pane fills
				// this view.
				View welcomePane = LayoutInflater.from( this.getContext() ).inflate(R.layout.welcome, null);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				this.addView(welcomePane, lp);
				if (this.lastOrientation == Configuration.ORIENTATION_PORTRAIT && heightDp < 370) {
					View welcomeHeader = welcomePane.findViewById(R.id.welcomeHeader);
					// If the id is not found, falls back to the pane's first child, which requires
					// the pane to be a ViewGroup.
					if (welcomeHeader == null) {
						welcomeHeader = ((ViewGroup)welcomePane).getChildAt(0);
					}
					welcomeHeader.setVisibility(GONE);
					View welcomePoster = welcomePane.findViewById(R.id.welcomeThumbnail);
					if (welcomePoster == null) {
						welcomePoster = ((ViewGroup)welcomePane).getChildAt(1);
					}
					welcomePoster.setPadding(0, 0, 0, 0);
				}
			}
			else {
				// The view becomes visible again on the next orientation change.
				this.setVisibility(View.GONE);
			}
		}		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation != this.lastOrientation) {
			updateOrientation(newConfig.orientation);
		}
		super.onConfigurationChanged(newConfig);
	}
}
