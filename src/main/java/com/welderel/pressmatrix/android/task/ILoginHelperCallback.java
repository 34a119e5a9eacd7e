package com.welderel.pressmatrix.android.task;

/**
 * Told by the LoginHelper, on the UI thread, when a login, registration or logout is done.
 */
public interface ILoginHelperCallback {

	void onPostLogin(boolean loginSuccessful);

	void onPostRegister(boolean registerSuccessful);

	void onPostLogout();
}
