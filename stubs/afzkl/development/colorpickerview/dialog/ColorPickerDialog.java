/*
 * Stand-in for the colour picker library's dialog, whose package no registry serves: an
 * AlertDialog in which the user picks a colour with one slider per channel (alpha, red, green,
 * blue) over a preview of the colour; getColor returns what was picked.
 */
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	private final SeekBar[] channels = new SeekBar[4];
	private final View preview;

	public ColorPickerDialog(Context context, int color) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		preview = new View(context);
		preview.setBackgroundColor(color);
		layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 96);
		for (int i = 0; i < channels.length; i++) {
			channels[i] = new SeekBar(context);
			channels[i].setMax(255);
			channels[i].setProgress((color >>> (24 - 8 * i)) & 0xFF);
			channels[i].setOnSeekBarChangeListener(this);
			layout.addView(channels[i]);
		}
		setAlphaSliderVisible(false);
		setView(layout);
	}

	public void setAlphaSliderVisible(boolean visible) {
		channels[0].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public int getColor() {
		return Color.argb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress(),
				channels[3].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		preview.setBackgroundColor(getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
