package com.welderel.pressmatrix.android.util.io;

import com.welderel.pressmatrix.android.util.Constants;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client of the app: a DefaultHttpClient that gives up on connecting and reading after
 * Constants.TIMEOUT_URL_CONNECTION milliseconds.
 */
public class PmxHttpClient extends DefaultHttpClient {

	public PmxHttpClient() {
		super();
		HttpParams params = getParams();
		HttpConnectionParams.setConnectionTimeout(params, Constants.TIMEOUT_URL_CONNECTION);
		HttpConnectionParams.setSoTimeout(params, Constants.TIMEOUT_URL_CONNECTION);
	}
}
