/*
 * Runs account handling against the server's mobile auth endpoints: login, registration, voucher
 * redemption and logout. Each one runs on an AsyncTask that does the network or file work in the
 * background and reports back in onPostExecute on the UI thread. Session state lives in shared
 * preferences: the auth token under HASH, the login name, and a login type of "temp" or "normal".
 * The login type decides whether requests also send the current token. The temporary-user flow
 * chains registerUser, then this object's onPostRegister, then loginUser, then onPostLogin, which
 * hands the result to the caller's callback once.
 */
package com.welderel.pressmatrix.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.task.ILoginHelperCallback;
import com.welderel.pressmatrix.android.task.ParseProfileTask;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.android.util.io.PmxHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * SingleTon Helper class that checks and performs login stuff
 */
public final class LoginHelper implements ILoginHelperCallback {
	private static final String LOG_TAG = LoginHelper.class.getSimpleName();
	/**
	 * Created eagerly when the class loads, so the application instance and its preferences must
	 * already exist by then.
	 */
	private static LoginHelper mInstance = new LoginHelper();
	
	private final Context mContext;
	private final SharedPreferencesHelper mPreferences;
	private String mVoucherCode;
	private String mUniqueDeviceIdentifier;
	/**
	 * Derived from the device identifier, so each device gets its own temporary account address.
	 */
	private final String mDefaultEmailConstruction;
	private ILoginHelperCallback mReturnCallback;
	/**
	 * Picks the device identifier once: the telephony device id, or the Android id when that is
	 * null.
	 */
	private LoginHelper() {
		mContext = PressMatrixApplication.getApplicationInstance();
		mPreferences = PressMatrixApplication.getPreferences();
		mUniqueDeviceIdentifier = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (mUniqueDeviceIdentifier == null) {
			// no device id available, fall back to the android id
			mUniqueDeviceIdentifier = Settings.Secure.getString(mContext.getContentResolver(), 
					Settings.Secure.ANDROID_ID);
		}
		mDefaultEmailConstruction = mUniqueDeviceIdentifier + ".android_default@pressmatrix.de"; 
	}

	public static LoginHelper getInstance() {
		return mInstance;
	}
	
	public void loginUser(final String email, final String password, final ILoginHelperCallback callback) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean returnValue = false;
				BufferedReader reader = null;

				try {
					HttpResponse response;
					HttpPost request = new HttpPost(PressMatrixApplication.getStringValue("server_address") + "mobile/auth/login");
					// With a temporary login active, the stored token goes along as
					// original_user_token; otherwise the body holds only the profile id, email and
					// password.
					if (getLoginType().equalsIgnoreCase("temp")) {
						// JSONObject.quote adds the surrounding quotes and escapes, so the %s
						// slots have none. The profile id is formatted with %d inside quotes and
						// is therefore sent as a JSON string.
						request.setEntity(new StringEntity(String.format("{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":%s,\"password\":%s,\"original_user_token\":\"%s\"}}", PressMatrixApplication.getIntegerValue("profile_id"), JSONObject.quote(email), JSONObject.quote(password), mPreferences.getString(SharedPreferencesHelper.HASH))));
					} else {
						request.setEntity(new StringEntity(String.format("{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":%s,\"password\":%s}}", PressMatrixApplication.getIntegerValue("profile_id"), JSONObject.quote(email), JSONObject.quote(password))));
					}
					request.addHeader("Content-Type", "application/json");
					request.addHeader("Accept", "application/json");

					response = new PmxHttpClient().execute(request);
					reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					// Only the first line of the body is parsed, and it must be a JSON object;
					// anything else throws and the login counts as failed.
					JSONObject jObject = new JSONObject(reader.readLine());

					// Only status 200 succeeds. It stores the auth token and email and sets the
					// type to "normal"; onPostLogin may later overwrite that with "temp".
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						mPreferences.putString(SharedPreferencesHelper.HASH, jObject.getString("auth_token"));
						mPreferences.putString("loginName", email);
						setLoginType("normal");
						returnValue = true;
						break;
					default:
						break;
					}

				} catch (Exception ex) {
					// Network, JSON and missing-field errors all end here, leaving the result
					// false.
					Log.e(LOG_TAG, ex.getMessage(), ex);

				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							Log.e(LOG_TAG, e.toString(), e);
						}
					}
				}
				return returnValue;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the UI thread; the callback must not be null.
				callback.onPostLogin(result);
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * Only registers; no token is stored, so a login must follow to get a session.
	 */
	public void registerUser(final String email, final String password, final String passwordConfim, final ILoginHelperCallback callback) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean returnValue = false;
				BufferedReader reader = null;

				try {
					HttpResponse response;
					HttpPost request = new HttpPost(PressMatrixApplication.getStringValue("server_address") + "mobile/auth");
					if (getLoginType().equalsIgnoreCase("temp")) {
						request.setEntity(new StringEntity(String.format("{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":%s,\"password\":%s,\"password_confirmation\":%s,\"original_user_token\":\"%s\"}}", PressMatrixApplication.getIntegerValue("profile_id"), JSONObject.quote(email), JSONObject.quote(password), JSONObject.quote(passwordConfim), mPreferences.getString(SharedPreferencesHelper.HASH))));
					} else {
						request.setEntity(new StringEntity(String.format("{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":%s,\"password\":%s,\"password_confirmation\":%s}}", PressMatrixApplication.getIntegerValue("profile_id"), JSONObject.quote(email), JSONObject.quote(password), JSONObject.quote(passwordConfim))));
					}
					request.addHeader("Content-Type", "application/json");
					request.addHeader("Accept", "application/json");
					response = new PmxHttpClient().execute(request);
					reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					// the response has to be valid JSON
					new JSONObject(reader.readLine());

					// A 200 is the only success, and nothing from the body is kept.
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						returnValue = true;
						break;
					default:
						break;
					}

				} catch (Exception ex) {
					Log.e(LOG_TAG, ex.getMessage(), ex);

				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							Log.e(LOG_TAG, e.toString(), e);
						}
					}
				}
				return returnValue;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				callback.onPostRegister(result);
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	public void logOut(final ILoginHelperCallback callback) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Removes every session key, plus the stored server version hash, so profile data
				// is fetched fresh on the next run.
				mPreferences.remove("login_type");
				mPreferences.remove("loginName");
				mPreferences.remove(SharedPreferencesHelper.HASH);
				mPreferences.remove(ParseProfileTask.SERVER_VERSION_HASH);

				// Downloads are stopped and the database entries reset before their files are
				// deleted below.
				DownloadManager.getInstance().cancelAllLowPrioDownloads();
				PressMatrixApplication.getDatabaseAdapter().resetAllEmags();
				
				String contentPath = FileHelper.getFullPath("content/");

				for (String path : FileHelper.getAllFiles(contentPath, true)) {
					// The last path segment must be exactly "1" or "2": ".../content/2" is kept,
					// while ".../content/12" is deleted because the pattern matches a single
					// character only.
					if (path.substring(path.lastIndexOf("/") + 1).matches("[12]")) {
						// the help editions 1 and 2 are kept
						continue;
					}
					FileHelper.deleteDirectory(new File(path), true);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				callback.onPostLogout();
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	public boolean isLoggedIn() {
		// A temporary account counts as logged in just like a normal one.
		return mPreferences.getString("login_type", "none") != "none";
	}
	
	private void setLoginType(String type) {
		mPreferences.putString("login_type", type);
	}

	public String getLoginType() {
		return mPreferences.getString("login_type", "none");
	}
	
	public String getLoginName() {
		return mPreferences.getString("loginName", null);
	}
	
	public void redeemVoucher(final String voucher){
		// Kept so that onPostExecute can name the voucher in the toast.
		mVoucherCode = voucher;
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean returnValue = false;
				BufferedReader reader = null;
				try {
					// The auth token is part of the URL, so a voucher can only be redeemed with a
					// stored token.
					HttpPost request = new HttpPost(PressMatrixApplication.getStringValue("server_address") + mPreferences.getString(SharedPreferencesHelper.HASH) + PressMatrixApplication.getStringValue("server_voucher_path"));
					request.setEntity(new StringEntity(String.format("{\"voucher\":%s}", JSONObject.quote(voucher))));
					request.addHeader("Content-Type", "application/json");
					request.addHeader("Accept", "application/json");
					HttpResponse voucherResponse = new PmxHttpClient().execute(request);

					// Only the status is checked; the response body is never read.
					switch (voucherResponse.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						returnValue = true;
						FlurryHelper.logEvent("enter_voucher_code", FlurryHelper.collectParams());
						break;
					default:
						break;
					}

				} catch (Exception ex) {
					Log.e(LOG_TAG, ex.toString(), ex);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							Log.e(LOG_TAG, e.toString(), e);
						}
					}
				}
				return returnValue;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				String output = mContext.getString(R.string.voucher_name) + " " + mVoucherCode;
				// On success the profile download starts again to pick up the newly unlocked
				// content; on failure the UI blocker is dismissed instead. Either way a toast
				// reports the outcome.
				if (result) {
					output = mContext.getString(R.string.toast_voucher_success_postfix, output);
					PressMatrixApplication.getParseProfileTask().startDownload();
					
				} else {
					output = mContext.getString(R.string.toast_voucher_error_postfix, output);
					PressMatrixApplication.dismissUiBlocker();
				}
				Toast.makeText(mContext, output, Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}
	
	/**
	 * Stores the caller's callback, then starts registration with this object as callback; the
	 * chain ends in onPostLogin.
	 */
	public void registerAndLogInTempUser(ILoginHelperCallback returnCallback) {
		mReturnCallback = returnCallback;
		registerUser(mDefaultEmailConstruction, "pressmatrix11", "pressmatrix11", this);
	}
	
	public String getUniqueDeviceIdentifier() {
		return mUniqueDeviceIdentifier;
	}
	
	@Override
	public void onPostLogin(boolean loginSuccessful) {
		if (loginSuccessful) {
			// loginUser has already set the type to "normal" in the background, so this turns it
			// into "temp" for the device account.
			setLoginType("temp");
		}
		// The callback is cleared after one use, so a later login through this object reports to
		// no one.
		if (mReturnCallback != null) {
			mReturnCallback.onPostLogin(loginSuccessful);
			mReturnCallback = null;
		}
	}

	@Override
	public void onPostLogout() {
	}

	/**
	 * Login is attempted whatever the registration result.
	 */
	@Override
	public void onPostRegister(boolean registerSuccessful) {
		loginUser(mDefaultEmailConstruction, "pressmatrix11", this);
	}
}
