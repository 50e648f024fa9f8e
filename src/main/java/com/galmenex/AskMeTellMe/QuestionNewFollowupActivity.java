/*
 * Collects a followup for one question and posts it in the background. The caller must supply the
 * question id as a String extra under QUESTION_ID. The task reads that id and the text field, and
 * posts both with the device string. On success it clears the field, returns RESULT_OK and closes,
 * so the list screen reloads.
 */
package com.galmenex.AskMeTellMe;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class QuestionNewFollowupActivity extends AmtmBaseActivity
	implements View.OnClickListener {

	/**
	 * Intent extra key for the id of the question being followed up; it is read back with
	 * getString, so the caller must store it as a String.
	 */
	public static final String QUESTION_ID = "com.galmenex.AskMeTellMe.question_new_followup_activity.question_id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.question_new_followup);

		TextView textView = (TextView) findViewById(R.id.tv_title);
		textView.setText("Send a Followup");

		Button button = (Button) findViewById(R.id.b_submit_followup);
		button.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.b_submit_followup:
				new SubmitFollowupBgTask().execute();
				break;
		}
	}

	class SubmitFollowupBgTask
		extends AsyncTask<Void, Void, Void> {
		final ProgressDialog dialog = new ProgressDialog(QuestionNewFollowupActivity.this);
		boolean wasSent = false;

		@Override
		protected void onPreExecute() {
			dialog.setMessage( getString(R.string.submit_followup_bg_dialog) );
			dialog.show();
		}

		@Override
		protected Void doInBackground( Void... params ) {
			Editable followupText;
			String questionId;
			
			EditText tv = (EditText) findViewById(R.id.et_followup_text);
			followupText = tv.getText();
			questionId = getIntent().getExtras().getString(QUESTION_ID);
			wasSent = UrlHelper.postFollowup( followupText.toString(), questionId, getDeviceString() );

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// On failure the activity stays open with the typed text kept and no message shown;
			// only the progress dialog goes away.
			if (wasSent) {
				EditText et = (EditText) findViewById(R.id.et_followup_text);
				et.setText("");
				setResult(RESULT_OK);
				finish();
			}
			if (dialog.isShowing())
				dialog.dismiss();
		}
	}
}
