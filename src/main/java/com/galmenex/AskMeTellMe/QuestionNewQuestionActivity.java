/*
 * Takes the text of a new question and posts it to the server on a background task, with the
 * device's coordinates when they are available. A successful send clears the field, may start the
 * response polling service, and returns RESULT_OK before closing so the caller can reload its
 * list. A failed send keeps the screen open and shows a toast.
 */
package com.galmenex.AskMeTellMe;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galmenex.AskMeTellMe.service.ResponsesPollService;

public class QuestionNewQuestionActivity extends AmtmBaseActivity
	implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.question_new_question);

		TextView textView = (TextView) findViewById(R.id.tv_title);
		textView.setText( getString(R.string.new_question_title) );

		Button button = (Button) findViewById(R.id.b_send_question);
		button.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.b_send_question:
				EditText etQuestionText  = (EditText) findViewById(R.id.et_question_text);
				// Only a completely empty field is rejected; text made of spaces alone still goes
				// to the task.
				if ( !etQuestionText.getText().toString().equals("") ) {
					new AskQuestionBgTask().execute();
				}
				break;
		}
	}
	
	class AskQuestionBgTask
		extends AsyncTask<Void, Void, Void> {
		final ProgressDialog dialog = new ProgressDialog(QuestionNewQuestionActivity.this);
		boolean wasSent = false;
		boolean wasSentWithLocation = false;

		@Override
		protected void onPreExecute() {
			dialog.setMessage( getString(R.string.ask_question_bg_dialog) );
			dialog.show();
		}

		@Override
		protected Void doInBackground( Void... voids ) {
			EditText etQuestionText  = (EditText) findViewById(R.id.et_question_text);
			Editable questionText = etQuestionText.getText();

			// When cantGetCoords reports true the question is posted without a location; otherwise
			// mLatitude and mLongitude are sent with it.
			if ( cantGetCoords() ) {
				wasSent = UrlHelper.postNewQuestion(questionText.toString(), getDeviceString());
			} else {
				wasSent = UrlHelper.postNewQuestionWithLocation(
					mLatitude, 
					mLongitude, 
					questionText.toString(), 
					getDeviceString());
			}

			return null;
		}

		@Override
		protected void onPostExecute( Void voids ) {
			if ( dialog.isShowing() ) {
				dialog.dismiss();
			}

			if ( wasSent ) {
				EditText et = (EditText) findViewById(R.id.et_question_text);
				et.setText("");
				//might want to start question polling service
				SharedPreferences settings = getSharedPreferences( "com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE );
				// A missing preference counts as false, so the polling service starts only after
				// auto update has been saved as on.
				boolean isAutoChecked = settings.getBoolean( "com.galmenex.AskMeTellMe.auto_update", false );

				if ( isAutoChecked ) {
					// The static isRunning flag keeps a second start request from being sent while
					// the service reports itself as running.
					if ( !ResponsesPollService.isRunning )
						startService( new Intent( QuestionNewQuestionActivity.this, ResponsesPollService.class ) );
				}
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText( QuestionNewQuestionActivity.this, "Question wasn't sent", Toast.LENGTH_LONG ).show();
			}
		}
	}
}
