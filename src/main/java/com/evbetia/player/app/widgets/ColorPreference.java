/*
 * Builds its dialog in code, with a preview strip and one 0–255 slider per channel. The sliders
 * start from the color that the shared store reports. getEditedColor rebuilds the color from all
 * three sliders for the live preview and again when the dialog closes. On confirm the color is
 * saved as an unsigned long.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evbetia.player.app.conf.AppContext;

/**
 * Screen color setting (a long ARGB value, always opaque), edited with one slider per channel.
 */
public class ColorPreference extends DialogClosablePreference {

	/**
	 * The order matters: index i is shifted by 16 - 8*i, so Red sits at bits 16–23, Green at 8–15
	 * and Blue at 0–7.
	 */
	private static final String[] CHANNELS = {"Red", "Green", "Blue"};

	private SeekBar[] channelBars;
	private View preview;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The color in effect, defaults included.
	 */
	private int getColor() {
		return AppContext.getInstance().getSharedStore().getScreenColor();
	}

	private int getEditedColor() {
		// Alpha is fixed at 0xFF, whatever alpha the stored color had.
		int color = 0xFF000000;
		for (int i = 0; i < channelBars.length; i++) {
			// For example progress 255, 128, 0 gives 0xFFFF8000.
			color |= channelBars[i].getProgress() << (16 - 8 * i);
		}
		return color;
	}

	/**
	 * @return the color as "#RRGGBB"
	 */
	public String getColorLabel() {
		// Alpha is masked off, so 0xFF336699 reads "#336699".
		return String.format("#%06X", getColor() & 0xFFFFFF);
	}

	@Override
	protected View onCreateDialogView() {
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp in pixels, used as padding; the preview is three of them tall.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		preview = new View(context);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding));
		int color = getColor();
		channelBars = new SeekBar[CHANNELS.length];
		for (int i = 0; i < CHANNELS.length; i++) {
			TextView label = new TextView(context);
			label.setText(CHANNELS[i]);
			layout.addView(label);
			channelBars[i] = new SeekBar(context);
			channelBars[i].setMax(255);
			// The progress is set before the listener is attached, so the preview is drawn once,
			// after the loop.
			channelBars[i].setProgress((color >> (16 - 8 * i)) & 0xFF);
			channelBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					preview.setBackgroundColor(getEditedColor());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// the preview follows onProgressChanged
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// the value is taken when the dialog closes
				}
			});
			layout.addView(channelBars[i]);
		}
		preview.setBackgroundColor(getEditedColor());
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// As an int, an opaque color is negative; the mask makes it unsigned, so 0xFF336699 is
			// saved as 4281558681.
			long value = getEditedColor() & 0xFFFFFFFFL;
			if (callChangeListener(value)) {
				persistLong(value);
				notifyChanged();
			}
		}
		super.onDialogClosed(positiveResult);
	}
}
