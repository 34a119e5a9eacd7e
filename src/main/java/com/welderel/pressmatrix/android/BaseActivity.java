package com.welderel.pressmatrix.android;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.Utils;

/**
 * The base of the app's screens: applies the branded screen orientation and keeps the analytics
 * session open while the screen is visible.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.applyScreenOrientation(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, PressMatrixApplication.getStringValue(Constants.BRANDING_FLURRY_API_KEY));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
