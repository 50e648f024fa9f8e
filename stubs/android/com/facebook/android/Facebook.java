// Stand-in for the Facebook sign-in service (com.facebook.android), which can't be had here. It
// signs in at once, without a dialog, and hands out an access token made from the app id; see
// README.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {
	private String accessToken;

	public void authorize(Activity activity, String appId, String[] permissions, DialogListener listener) {
		accessToken = appId + "|" + Long.toHexString(System.nanoTime());
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
