/*
 * Shows a slider plus a check box, and on OK writes the result straight into the ProfileEditor
 * that opened it, through its fields and methods. A SeekBar only counts up from 0, so the range
 * min..max is shifted down to 0..max-min for the bar and shifted back whenever the value is read
 * or shown.
 */
package com.acme.android.powermanagerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A slider with a check box for ProfileEditor. With a null key the slider sets the trigger level
 * (unchecked means no level, 101); otherwise it sets the value stored under the key (unchecked
 * removes it).
 */
public class DialogWithSlider extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	ProfileEditor mEditor;
	String mKey;
	int mMin;

	SeekBar mSeekBar;
	TextView mProgressText;
	CheckBox mCheckBox;

	public DialogWithSlider(Context context, int titleResId, String key, int checked,
			String checkboxText, int value, int min, int max) {
		super(context);
		// The context must be a ProfileEditor; any other activity makes this cast throw.
		mEditor = (ProfileEditor)context;
		mKey = key;
		mMin = min;

		View v = LayoutInflater.from(context).inflate(R.layout.dialog_slider_with_checkbox, null);
		mProgressText = (TextView)v.findViewById(R.id.dialog_slider_progress);
		mSeekBar = (SeekBar)v.findViewById(R.id.dialog_slider_seek);
		// With min 10, max 255 and value 63, the bar runs 0..245 and starts at 53; reading back
		// gives 53 + 10 = 63.
		mSeekBar.setMax(max - min);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setProgress(value - min);
		// The label is set directly because setProgress makes no callback when the progress does
		// not change, for example when the value equals min.
		mProgressText.setText(String.valueOf(value));
		((TextView)v.findViewById(R.id.dialog_slider_checkbox_text)).setText(checkboxText);
		mCheckBox = (CheckBox)v.findViewById(R.id.dialog_slider_checkbox);
		// Only exactly 1 ticks the box; any other value leaves it clear.
		mCheckBox.setChecked(checked == 1);

		setIcon(R.drawable.alert_dialog_icon);
		setTitle(titleResId);
		setView(v);
		setButton(BUTTON_POSITIVE, context.getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				save();
			}
		});
		setButton(BUTTON_NEGATIVE, context.getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// keep the original value
			}
		});
	}

	void save() {
		int value = mSeekBar.getProgress() + mMin;
		if (mKey == null) {
			// like the trigger type dialog, an unchanged level saves nothing
			mEditor.mTriggerLevel = mCheckBox.isChecked() ? value : Profile.TRIGGER_LEVEL_NONE;
			if (mEditor.mTriggerLevel != mEditor.mInitialTriggerLevel)
				mEditor.update(true);
		}
		else {
			if (mCheckBox.isChecked())
				mEditor.updateValueInHashtable(mKey, value);
			else
				mEditor.removeValueFromHashtable(mKey);
			// Unlike the trigger path, this saves even when nothing changed.
			mEditor.update(false);
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The label shows the real value, not the raw bar position.
		mProgressText.setText(String.valueOf(progress + mMin));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
