package com.acme.android.powermanagerpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Applies a window brightness (the "Brightness" extra, 0..1) to the screen for
 * SoundAndDisplaySettings.setBrightness, then finishes.
 */
public class BrightnessActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// A missing extra keeps the current value.
		lp.screenBrightness = getIntent().getFloatExtra("Brightness", lp.screenBrightness);
		// Brightness is a window attribute, so it needs an activity's window.
		getWindow().setAttributes(lp);
		finish();
	}
}
