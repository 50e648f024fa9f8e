package com.galmenex.AskMeTellMe;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TermsAndConditionsActivity extends Activity implements AmtmConstants, View.OnClickListener {
	
	
	Button cancelButton;
	Button acceptButton;
	
	BufferedReader reader;
	StringBuilder sb;
	
	TextView text;
	
	private boolean hasAcceptedConditions = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		//the custom title has to be requested before the content is set;
		//it is only applied if supported
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.amtm_conditions_activity_layout);

		if(customTitleSupported ) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.amtm_title_bar);
		}

		text = (TextView)findViewById(R.id.conditions_text);

		InputStream in = getResources().openRawResource(R.raw.terms_and_conditions);
		
		reader = new BufferedReader(new InputStreamReader(in));

		sb = new StringBuilder();
		String line;

		try {
			while ( (line = reader.readLine()) != null ) {

				sb.append(line);

			}
			reader.close();
		} catch (IOException e) {
			Log.d("AMTM", e.toString() );
		}
		
		text.setText(Html.fromHtml(sb.toString()));
		

		cancelButton = (Button)findViewById(R.id.b_cancel);
		cancelButton.setOnClickListener(this);
		
		acceptButton = (Button)findViewById(R.id.b_accept);
		acceptButton.setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		
		if(v == cancelButton) {
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (v == acceptButton) {
			if(hasAcceptedConditions) {
				setResult(RESULT_OK);
				finish();
			}
			else {
				//terms accepted, now show the privacy policy
				InputStream in = getResources().openRawResource(R.raw.privacy_policy);
				
				reader = new BufferedReader(new InputStreamReader(in));

				sb = new StringBuilder();
				String line;

				try {
					while ( (line = reader.readLine()) != null ) {

						sb.append(line);

					}
					reader.close();
				} catch (IOException e) {
					Log.d("AMTM", e.toString() );
				}
				
				text.setText(Html.fromHtml(sb.toString()));
				hasAcceptedConditions = true;
				ScrollView sv = (ScrollView)findViewById(R.id.conditions_scroll_view);
				sv.scrollTo(0, 0);
			}
		}
	} 
	
}
