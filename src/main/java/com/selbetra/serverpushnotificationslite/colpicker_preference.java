/*
 * A preference that, when clicked, opens a color picker dialog with an alpha slider, starting from
 * the int stored under pref_notificationcolor in the default shared preferences. OK writes the
 * picker's current color back under the same key; Cancel closes the dialog without writing.
 */
package com.selbetra.serverpushnotificationslite;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class colpicker_preference extends Preference
{

	public colpicker_preference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}

	//The class does not override getView() so it will use the one defined in the mapped layout.
	@Override
	public void onClick() 
	{
		super.onClick();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The fallback applies only when nothing has been stored under the key yet.
		int iColor = preferences.getInt("pref_notificationcolor", 0x50000050);
		final ColorPickerDialog dialog = new ColorPickerDialog(getContext(), iColor);
		dialog.setAlphaSliderVisible(true);
		dialog.setTitle(getContext().getResources().getString(R.string.ColorPicker_ChooseAColor));
		dialog.setButton(Dialog.BUTTON_POSITIVE, getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				SharedPreferences.Editor editor = preferences.edit();
				// The color is read when OK is pressed, so it is the picker's final selection;
				// commit writes it synchronously.
				editor.putInt("pref_notificationcolor", dialog.getColor());
				editor.commit();
			}
		});
		dialog.setButton(Dialog.BUTTON_NEGATIVE, getContext().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				return;
			}
		});
		dialog.show();
	}
}
