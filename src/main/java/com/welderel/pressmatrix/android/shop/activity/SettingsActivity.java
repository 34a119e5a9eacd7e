/*
 * Settings screen for account login, registration, logout, voucher redemption and three on/off
 * preferences. onCreate loads the widgets and sets the checkbox states from
 * SharedPreferencesHelper before attaching listeners. It then picks which account sections are
 * visible from branding flags and the current login type. Account actions show the shared UI
 * blocker and hand off to the LoginHelper singleton, whose onPostLogin, onPostRegister and
 * onPostLogout callbacks switch the visible sections. A successful registration triggers an
 * automatic login with the same credentials, and mInstantResponse lets a caller receive RESULT_OK
 * as soon as a login succeeds.
 */
package com.welderel.pressmatrix.android.shop.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welderel.pressmatrix.android.BaseActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.task.ILoginHelperCallback;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.LoginHelper;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;

public class SettingsActivity extends BaseActivity implements View.OnKeyListener, ILoginHelperCallback, CompoundButton.OnCheckedChangeListener {
	/**
	 * Boolean extra; when it is true, a successful login ends this activity with RESULT_OK instead
	 * of switching to the logout section.
	 */
	public static final String INTENT_KEY_INSTANT_RESPONSE = "intent_key_instant_response";

	private TextView mTextViewLoggedInName;
	private EditText mTextLoginMail;
	private EditText mTextLoginPassword;
	private EditText mTextRegisterMail;
	private EditText mTextRegisterPassword;
	private EditText mTextRegisterPasswordConfirm;
	private EditText mTextVoucher;
	private CheckBox mTabBarTitlesCheckBox;
	private CheckBox mOnlyViaWifiCheckBox;
	private CheckBox mHotzoneHighlightCheckBox;
	private InputMethodManager mInputMethodManager;
	private SharedPreferencesHelper mPreferences;
	private boolean mInstantResponse;

	private LoginHelper mLoginHelper;
	/**
	 * Set by onPostRegister so the automatic login that follows shows no login toast; onPostLogin
	 * clears it after every result.
	 */
	boolean mHideLoginToast = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		mPreferences = PressMatrixApplication.getPreferences();
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		mInstantResponse = getIntent().getBooleanExtra(INTENT_KEY_INSTANT_RESPONSE, false);
		mLoginHelper = LoginHelper.getInstance();

		// initWidgets must run before setListeners, because setListeners attaches to the fields it
		// assigns. Setting the checkboxes before their listeners exist also keeps the initial
		// values from being written back to the preferences.
		initWidgets();
		setListeners();

		// apply branding stuff
		applyBrandingSettings();
	}

	/**
	 * The voucher section is hidden whenever disable_voucher is set. The login and register forms
	 * are shown only when show_registration_form is set, and in that case the logout section is
	 * not shown here. Otherwise the logout section appears only for the "normal" login type.
	 */
	private void applyBrandingSettings() {
		if (PressMatrixApplication.getBooleanValue("disable_voucher")) {
			hideVoucher();
		}
		if (PressMatrixApplication.getBooleanValue("show_registration_form")) {
			showLoginAndRegister();
		} else {
			if (mLoginHelper.getLoginType().equalsIgnoreCase("normal")) {
				// logged in -> show logout stuff
				showLogout();
			}
		}
	}

	private void setListeners() {
		mTextLoginPassword.setOnKeyListener(this);
		mTextRegisterPasswordConfirm.setOnKeyListener(this);
		mTextVoucher.setOnKeyListener(this);
		mTabBarTitlesCheckBox.setOnCheckedChangeListener(this);
		mOnlyViaWifiCheckBox.setOnCheckedChangeListener(this);
		mHotzoneHighlightCheckBox.setOnCheckedChangeListener(this);
	}

	/**
	 * Handles only the Enter key-up. In the login password field it logs in; in the
	 * confirm-password field it registers only when the voucher is disabled; in the voucher field
	 * it redeems only non-empty text. The keyboard is hidden and true is returned only for a
	 * handled case, so every other key reaches the field unchanged.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean returnValue = false;
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
			if (v.getId() == R.id.activity_settings_login_password) {
				performLogin();
				returnValue = true;
			} else if (v.getId() == R.id.activity_settings_register_password_confirm) {
				if (PressMatrixApplication.getBooleanValue("disable_voucher")) {
					performRegister();
					returnValue = true;
				}
			} else if (v.getId() == R.id.activity_settings_voucher_code
					&& !mTextVoucher.getText().toString().equalsIgnoreCase("")) {
				PressMatrixApplication.setUpUiBlocker(this);
				PressMatrixApplication.showUiBlocker(true);
				mLoginHelper.redeemVoucher(mTextVoucher.getText().toString());
				returnValue = true;
			}

			// hide keyboard once the event was handled
			if (returnValue) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		return returnValue;
	}

	private void initWidgets() {
		// get TextViews, EditTexts, etc..
		mTextViewLoggedInName = (TextView) findViewById(R.id.activity_settings_logout_logged_in_name);
		mTextLoginMail = (EditText) findViewById(R.id.activity_settings_login_mailaddress);
		mTextLoginPassword = (EditText) findViewById(R.id.activity_settings_login_password);
		mTextRegisterMail = (EditText) findViewById(R.id.activity_settings_register_mailaddress);
		mTextRegisterPassword = (EditText) findViewById(R.id.activity_settings_register_password);
		mTextRegisterPasswordConfirm = (EditText) findViewById(R.id.activity_settings_register_password_confirm);
		mTextVoucher = (EditText) findViewById(R.id.activity_settings_voucher_code);
		mTabBarTitlesCheckBox = (CheckBox) findViewById(R.id.toggle_menu_title_button);
		mOnlyViaWifiCheckBox = (CheckBox) findViewById(R.id.toggle_download_only_via_wifi);
		mHotzoneHighlightCheckBox = (CheckBox) findViewById(R.id.toggle_hotzone_highlighting);

		/* init checkbox values from shared preferences */
		mTabBarTitlesCheckBox.setChecked(mPreferences.getBoolean("hide_tab_bar_titles", false));
		// These three keys default to unchecked and are the same keys onCheckedChanged writes, so
		// a toggle persists for the next time the screen opens.
		mOnlyViaWifiCheckBox.setChecked(mPreferences.getBoolean("download_only_via_wifi", false));
		mHotzoneHighlightCheckBox.setChecked(mPreferences.getBoolean("disable_hotzones_button", false));
	}

	private void showLoginAndRegister() {
		findViewById(R.id.activity_settings_login_container).setVisibility(View.VISIBLE);
		findViewById(R.id.activity_settings_register_container).setVisibility(View.VISIBLE);
		findViewById(R.id.activity_settings_under_login_seperator).setVisibility(View.VISIBLE);
		findViewById(R.id.activity_settings_under_register_seperator).setVisibility(View.VISIBLE);
	}

	/**
	 * Fills in the login name from LoginHelper each time the section is shown, so it reflects the
	 * latest login.
	 */
	private void showLogout() {
		mTextViewLoggedInName.setText(mLoginHelper.getLoginName());
		findViewById(R.id.activity_settings_logout_container).setVisibility(View.VISIBLE);
		findViewById(R.id.activity_settings_under_voucher_seperator).setVisibility(View.VISIBLE);
	}

	private void hideLoginAndRegister() {
		findViewById(R.id.activity_settings_login_container).setVisibility(View.GONE);
		findViewById(R.id.activity_settings_register_container).setVisibility(View.GONE);
		findViewById(R.id.activity_settings_under_login_seperator).setVisibility(View.GONE);
		findViewById(R.id.activity_settings_under_register_seperator).setVisibility(View.GONE);
	}

	private void hideVoucher() {
		findViewById(R.id.activity_settings_voucher_container).setVisibility(View.GONE);
		// hideVoucher and hideLoginAndRegister both hide the separator under the register
		// container.
		findViewById(R.id.activity_settings_under_register_seperator).setVisibility(View.GONE);
		findViewById(R.id.activity_settings_under_voucher_seperator).setVisibility(View.GONE);
	}

	private void hideLogout() {
		findViewById(R.id.activity_settings_logout_container).setVisibility(View.GONE);
		findViewById(R.id.activity_settings_under_voucher_seperator).setVisibility(View.GONE);
	}

	private void hideAppSettings() {
		findViewById(R.id.activity_settings_app_settings_container).setVisibility(View.GONE);
		findViewById(R.id.activity_settings_under_voucher_code_seperator).setVisibility(View.GONE);
	}

	/**
	 * The UI blocker is set up for this activity and shown before the request; onPostLogin
	 * dismisses it on failure or when responding instantly.
	 */
	private void performLogin() {
		PressMatrixApplication.setUpUiBlocker(this);
		PressMatrixApplication.showUiBlocker(true);
		mLoginHelper.loginUser(mTextLoginMail.getText().toString(), mTextLoginPassword.getText().toString(), this);
	}

	private void performRegister() {
		PressMatrixApplication.setUpUiBlocker(this);
		PressMatrixApplication.showUiBlocker(true);
		// Passes the password and its confirmation exactly as entered, without comparing them
		// here.
		mLoginHelper.registerUser(mTextRegisterMail.getText().toString(), mTextRegisterPassword.getText().toString(), mTextRegisterPasswordConfirm.getText().toString(), this);
	}

	public void onClickLogin(View view) {
		performLogin();
		mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void onClickRegister(View view) {
		performRegister();
		mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void onClickLogout(View view) {
		PressMatrixApplication.setUpUiBlocker(this);
		PressMatrixApplication.showUiBlocker(false);
		mLoginHelper.logOut(this);
	}

	/**
	 * An empty voucher field sends nothing, but the keyboard is hidden either way.
	 */
	public void onClickSendVoucher(View view) {
		if (!mTextVoucher.getText().toString().equalsIgnoreCase("")) {
			PressMatrixApplication.setUpUiBlocker(this);
			PressMatrixApplication.showUiBlocker(true);
			mLoginHelper.redeemVoucher(mTextVoucher.getText().toString());
		}
		mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * On success, low-priority downloads are cancelled and the profile download is started. The
	 * screen then either swaps the login and register forms for the logout section or, with
	 * mInstantResponse, dismisses the blocker and finishes with RESULT_OK. On failure a toast is
	 * shown and the blocker dismissed.
	 */
	@Override
	public void onPostLogin(boolean loginSuccessful) {
		if (loginSuccessful) {
			if (!mHideLoginToast) {
				Toast.makeText(this, getString(R.string.toast_login_success), Toast.LENGTH_SHORT).show();
			}
			DownloadManager.getInstance().cancelAllLowPrioDownloads();

			PressMatrixApplication.getParseProfileTask().startDownload();

			if (!mInstantResponse) {
				hideLoginAndRegister();
				showLogout();
			} else {
				PressMatrixApplication.dismissUiBlocker();
				setResult(RESULT_OK);
				finish();
			}
		} else {
			Toast.makeText(this, getString(R.string.toast_login_failed), Toast.LENGTH_SHORT).show();
			PressMatrixApplication.dismissUiBlocker();
		}
		// Reset after every result, so only the automatic login right after registering is silent.
		mHideLoginToast = false;
	}

	@Override
	public void onPostRegister(boolean registerSuccessful) {
		if (registerSuccessful) {
			mHideLoginToast = true;
			Toast.makeText(this, getString(R.string.toast_register_success), Toast.LENGTH_SHORT).show();
			// Logs in with the registration mail and password rather than the login fields; the
			// blocker stays up until onPostLogin handles the result.
			mLoginHelper.loginUser(mTextRegisterMail.getText().toString(), mTextRegisterPassword.getText().toString(), this);
		} else {
			Toast.makeText(this, getString(R.string.toast_register_failed), Toast.LENGTH_SHORT).show();
			PressMatrixApplication.dismissUiBlocker();
		}
	}

	@Override
	public void onPostLogout() {
		// After logout the profile download starts again, and the login and register forms replace
		// the logout section regardless of the branding flags.
		PressMatrixApplication.getParseProfileTask().startDownload();
		showLoginAndRegister();
		hideLogout();
	}

	/**
	 * Each checkbox maps to one preference key, the same key initWidgets reads; any other button
	 * is ignored.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.toggle_menu_title_button) {
			mPreferences.putBoolean("hide_tab_bar_titles", isChecked);
		} else if (buttonView.getId() == R.id.toggle_download_only_via_wifi) {
			mPreferences.putBoolean("download_only_via_wifi", isChecked);
		} else if (buttonView.getId() == R.id.toggle_hotzone_highlighting) {
			mPreferences.putBoolean("disable_hotzones_button", isChecked);
		}
	}
}
