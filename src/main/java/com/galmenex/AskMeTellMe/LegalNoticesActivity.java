/*
 * Shows either the terms and conditions or the privacy policy, read from raw HTML resources and
 * rendered into a scrolling text view. onCreate shows the privacy policy first, and the options
 * menu switches between the two documents. Each switch starts a new DisplayTextBgTask. The task
 * reads the resource off the UI thread through readRawResource and then, on the UI thread, scrolls
 * to the top and sets the text.
 */
package com.galmenex.AskMeTellMe;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LegalNoticesActivity extends Activity {
	
	/**
	 * Private final ints with constant initializers are constant variables, which lets the switch
	 * in DisplayTextBgTask use them as case labels.
	 */
	private final int TERMS_TEXT = 0;
	private final int PRIVACY_TEXT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Get rid of the title bar and assign AMTM custom titlebar
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			
		// requestWindowFeature has to run before setContentView, which is why it comes ahead of
		// both super.onCreate and the layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legal_notices);
		
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.amtm_title_bar);
		}
		
		new DisplayTextBgTask().execute(PRIVACY_TEXT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.legal_notices_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result;
		
		switch (item.getItemId()) {
		
		case R.id.terms:
			new DisplayTextBgTask().execute(TERMS_TEXT);
			result = true;
			break;
			
		case R.id.privacy:
			new DisplayTextBgTask().execute(PRIVACY_TEXT);
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private String readRawResource(int resource) {
		
		InputStream is = this.getResources().openRawResource(resource);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		
		StringBuilder sb = new StringBuilder();
 
		String buffer = "";
		String line;
		
		try {
			// readLine strips line terminators and nothing is added between lines, so the lines
			// "a" and "b" are joined as "ab".
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			buffer = sb.toString();
		} catch (IOException e) {
			// On a read error an empty string is returned
		}
		return buffer;		
	}
	
	private class DisplayTextBgTask extends AsyncTask<Integer, Void, Void> {

		String text;
		
		@Override
		protected Void doInBackground(Integer... resourceToDisplay) {
			
			// Only the first argument is used; a value other than the two constants leaves text
			// unset.
			switch(resourceToDisplay[0]) {
			
			case TERMS_TEXT:
				text = readRawResource(R.raw.terms_and_conditions);
				break;
				
			case PRIVACY_TEXT:
				text = readRawResource(R.raw.privacy_policy);
				break;
				
			default:
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			
			ScrollView view = (ScrollView) findViewById(R.id.scroll_view);
			// Resets the scroll position so that switching documents starts at the top rather than
			// at the old offset.
			view.scrollTo(0, 0);
			((TextView)findViewById(R.id.text)).setText(Html.fromHtml(text));
		}	
	}
}
