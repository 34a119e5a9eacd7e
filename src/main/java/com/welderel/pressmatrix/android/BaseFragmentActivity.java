/*
 * Gives screens that hold fragments the same lifecycle as BaseActivity: the branded orientation is
 * applied when the screen is created, and the analytics session runs from onStart to onStop under
 * the branding's Flurry API key.
 */
package com.welderel.pressmatrix.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.Utils;

/**
 * The base of the app's screens that hold fragments; does what BaseActivity does.
 */
public class BaseFragmentActivity extends FragmentActivity {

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
