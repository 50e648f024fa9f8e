package com.galmenex.AskMeTellMe;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galmenex.AskMeTellMe.models.User;

import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class SettingsTwitterLoginActivity extends AmtmBaseActivity {


	final String CONSUMER_KEY="YOUR_TWITTER_CONSUMER_KEY";
	final String CONSUMER_SECRET="YOUR_TWITTER_CONSUMER_SECRET";

	final OAuthConsumer consumer=new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

	final OAuthProvider provider=new CommonsHttpOAuthProvider("http://api.twitter.com/oauth/request_token",
			"http://api.twitter.com/oauth/access_token",
			"http://api.twitter.com/oauth/authorize");

	private static final int RECEIVED_TW_PIN = 0;
	private static final int RECEIVED_TW_USER = 1;	

	final Handler twitterHandler= new Handler(){

		String username;

		@Override 
		public void handleMessage(Message msg) 
		{
			if(msg.what==RECEIVED_TW_USER) {
				username = (String)msg.obj;
				if(username.equals("")) {
					username = null;
				}

			}
			if(msg.what==RECEIVED_TW_PIN){
				if(username == null) {
					//no username was captured from the login form, so give up
					finish();
				}
				else {
					final String pinCode=(String)msg.obj;
					if(pinCode.length()>0) {
						//the token exchange and the server request run off the UI thread
						new AsyncTask<Void, Void, Void>() {
							boolean success = false;
							User user;

							@Override
							protected Void doInBackground(Void... params) {
								try {
									provider.retrieveAccessToken(consumer, pinCode);
									success = true;
								} catch (OAuthMessageSignerException e) {
									Log.d("AMTM", e.toString());
								} catch (OAuthNotAuthorizedException e) {
									Log.d("AMTM", e.toString());
								} catch (OAuthExpectationFailedException e) {
									Log.d("AMTM", e.toString());
								} catch (OAuthCommunicationException e) {
									Log.d("AMTM", e.toString());
								}

								if (success) {

									//register the twitter credentials with the server
									String token = consumer.getToken();

									String secret = consumer.getTokenSecret();
									URL url = UrlHelper.getTwitterLoginUrl(username, token, secret, getDeviceString());
									user = xmlHelper.getUser(url);
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								if (success && user.twLoggedIn()) {
									Toast.makeText(getApplicationContext(), getString(R.string.toast_pin_success), Toast.LENGTH_SHORT).show();
									SharedPreferences settings = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);
									SharedPreferences.Editor editor = settings.edit();
									editor.putBoolean("com.galmenex.AskMeTellMe.tw_created", true).commit();
									setResult(RESULT_OK);
									finish();
								}
								else {
									//the PIN was refused or the server didn't confirm the login
									Toast.makeText(getApplicationContext(), getText(R.string.toast_tw_fail), Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						}.execute();
					}
				}
			}
		}//end handleMessage
	};


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState, R.layout.settings_twitter_login);
		System.setProperty("twitter4j.oauth.consumerKey", CONSUMER_KEY);
		System.setProperty("twitter4j.oauth.consumerSecret", CONSUMER_SECRET);

		new TwitterBgTask().execute();		
	}


	class ExtractDataFromTwitter
	{
		public void extractPin(String pincode)
		{
			Message msg = new Message();
			msg.what=RECEIVED_TW_PIN;
			msg.obj=pincode;

			twitterHandler.sendMessage(msg);
		}

		public void processFormData(String username)
		{
			Message msg = new Message();
			msg.what=RECEIVED_TW_USER;
			msg.obj=username;

			twitterHandler.sendMessage(msg);		
		}
	}

	class TwitterBgTask extends AsyncTask<Void, Void, Void> {

		final ProgressDialog dialog = new ProgressDialog(SettingsTwitterLoginActivity.this);
		String authUrl;

		boolean success;

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.tw_bg_dialog));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			success = false;
			try {
				authUrl = provider.retrieveRequestToken(consumer, "oob");
				success = true;

			} catch (OAuthMessageSignerException e) {
				Log.d("AMTM", e.toString());
			} catch (OAuthNotAuthorizedException e) {
				Log.d("AMTM", e.toString());
			} catch (OAuthExpectationFailedException e) {
				Log.d("AMTM", e.toString());
			} catch (OAuthCommunicationException e) {
				Log.d("AMTM", e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if(success) {
				WebView wvTwitterLogin = (WebView)findViewById(R.id.wv_twitter_login);
				wvTwitterLogin.getSettings().setJavaScriptEnabled(true);
				wvTwitterLogin.addJavascriptInterface(new ExtractDataFromTwitter(), "EXTRACTDATA");

				//this custom webview basically stops it from popping up a browser window
				//for non-twitter pages.
				wvTwitterLogin.setWebViewClient(new WebViewClient(){


					@Override
					public void onPageFinished(WebView view, String url){

						if(url.equalsIgnoreCase(authUrl)) {
							view.loadUrl("javascript:(function() { "
									+ "function parseForm(event) { "
									+ "var field = document.getElementById('username_or_email');"
									+ "var username = field.value;"
									+ "window.EXTRACTDATA.processFormData(username);"
									+	"}"
									+ "var button = document.getElementById('allow');"
									+ "button.addEventListener('click', parseForm, false);"
									+ "var form = document.getElementById('login_form');"
									+ "form.addEventListener('submit', parseForm, false);"
									+"})()");
						}
						if(url.equalsIgnoreCase("http://api.twitter.com/oauth/authorize")) {
							view.loadUrl("javascript:(function() { "
									+ "function parseForm(event) { "
									+ "var field = document.getElementById('username_or_email');"
									+ "var username = field.value;"
									+ "window.EXTRACTDATA.processFormData(username);"
									+	"}"
									+ "var button = document.getElementById('allow');"
									+ "button.addEventListener('click', parseForm, false);"
									+ "var form = document.getElementById('login_form');"
									+ "form.addEventListener('submit', parseForm, false);"
									+"})()");
							//the authorize page shows the pin, so read it out and hand it to the app
							view.loadUrl("javascript:window.EXTRACTDATA.extractPin(document.getElementById('oauth_pin').innerHTML);");

						}
					}

				});

				CookieManager cman = CookieManager.getInstance();
				cman.removeAllCookie();

				wvTwitterLogin.loadUrl(authUrl);
				wvTwitterLogin.requestFocus(View.FOCUS_DOWN);
			}
			else {
				Toast.makeText(SettingsTwitterLoginActivity.this, "Failed to contact Twitter", Toast.LENGTH_LONG).show();
				finish();
			}




			if (dialog.isShowing()) dialog.dismiss();
		}

	}

}//end SettingsTwitterLoginActivity
