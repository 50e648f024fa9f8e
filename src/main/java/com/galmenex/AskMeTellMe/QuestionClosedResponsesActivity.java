/*
 * Shows one closed question with its responses and lets the user delete the question. The question
 * id comes from the starting intent. LoadClosedResponsesBgTask fetches the question and, when that
 * succeeds, its responses, then writes the question into the header or the empty view and refills
 * the adapter's list. Two delete buttons, one in the list footer and one in the empty view, both
 * start DeleteClosedQuestionFromResponsesBgTask, which deactivates the question and finishes the
 * activity on success. The delete path and getClosedResponsesFromXml both read currentQuestion,
 * which the load task sets.
 */
package com.galmenex.AskMeTellMe;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.Question;
import com.galmenex.AskMeTellMe.models.Response;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class QuestionClosedResponsesActivity extends AmtmBaseActivity implements
		View.OnClickListener {

	/**
	 * Extra holding the id of the question to show; onCreate reads it from the extras with no
	 * fallback, so starters must supply it.
	 */
	public static final String QUESTION_ID = "com.galmenex.AskMeTellMe.question_closed_responses_activity.question_id";

	ListView closedResponsesListView;
	ArrayList<Response> closedResponses;
	ResponseAdapter closedResponsesAdapter;
	Question currentQuestion;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.question_closed_responses);

		closedResponses = new ArrayList<Response>();

		closedResponsesListView = (ListView) findViewById(R.id.lv_closed_responses_list);

		// Add the question text header view to the list
		View headerView = View.inflate(this, R.layout.responses_question_header, null);
		// Header and footer are both added before setAdapter, as ListView requires on older
		// platform versions.
		closedResponsesListView.addHeaderView(headerView);
		
		// Add the footer with the delete button 
		View footerView = View.inflate(this, R.layout.question_closed_responses_footer, null);
		Button deleteClosedQuestionButton = (Button) footerView.findViewById(R.id.b_delete_closed_question);
		deleteClosedQuestionButton.setOnClickListener(this);
		closedResponsesListView.addFooterView(footerView);
		
		// Set up the empty view (appears when there are no responses)	
		View emptyView = findViewById(R.id.question_closed_responses_empty);
		// The empty view carries its own delete button with the same id, so a single case in
		// onClick serves both buttons.
		Button b = (Button) emptyView.findViewById(R.id.b_delete_closed_question);
		b.setOnClickListener(this);
		closedResponsesListView.setEmptyView(emptyView);
				
		// Finally set up the list adapter
		closedResponsesAdapter = new ResponseAdapter(this, R.layout.responses_list_item, closedResponses);
		closedResponsesListView.setAdapter(closedResponsesAdapter);
		
		// Extract the question ID from the intent
		String qId = this.getIntent().getExtras()
				.getString(QUESTION_ID);

		// The task resolves this id into currentQuestion on its worker thread.
		new LoadClosedResponsesBgTask().execute(qId);
	}

	@Override
	public void onClick(View view) {

		// The loading dialog can be cancelled before the question has been fetched.
		if (currentQuestion == null)
			return;
		switch (view.getId()) {

		case R.id.b_delete_closed_question:
			new DeleteClosedQuestionFromResponsesBgTask().execute();
			break;

		default:
		}
	}

	/**
	 * Needs currentQuestion already loaded, because the responses URL is built from its id.
	 * Returns them newest first; the task refills closedResponses with them on the UI thread.
	 */
	ArrayList<Response> getClosedResponsesFromXml() {
		// Besides the question id, the request carries the device string and the geostring from
		// the base activity.
		URL url = UrlHelper.getResponsesUrlForReading(currentQuestion.id(),
				this.getDeviceString(), this.getGeostring());
		ArrayList<Response> rs = xmlHelper.getResponses(url);
		Collections.reverse(rs);
		return rs;
	}

	class DeleteClosedQuestionFromResponsesBgTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Created when the task is constructed, which happens in onClick on the UI thread.
		 */
		final ProgressDialog dialog = new ProgressDialog(QuestionClosedResponsesActivity.this);

		private boolean wasSent;
		
		@Override
		protected void onPreExecute() {

			dialog.setMessage("Deleting Question...");
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			wasSent = UrlHelper.deactivateQuestion(
							QuestionClosedResponsesActivity.this.currentQuestion.id(),
							QuestionClosedResponsesActivity.this.getDeviceString());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// On failure the activity stays open with the question still shown, and only the
			// dialog is dismissed.
			if (wasSent) {
				QuestionClosedResponsesActivity.this.finish();
			} 
			
			if (dialog.isShowing()) {
				dialog.dismiss();
			}	
		}
	}

	class LoadClosedResponsesBgTask extends AsyncTask<String, Void, Void> {

		final ProgressDialog dialog = new ProgressDialog(QuestionClosedResponsesActivity.this);
		private ArrayList<Response> rs;

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.load_closed_responses_bg_dialog));
			dialog.show();
			
		}

		@Override
		protected Void doInBackground(String... questionId) {
			URL url = UrlHelper.getQuestionUrl(questionId[0],
					QuestionClosedResponsesActivity.this.getDeviceString(),
					QuestionClosedResponsesActivity.this.getGeostring());
			
			// Written on the worker thread and read in onPostExecute on the UI thread; AsyncTask
			// orders these accesses.
			currentQuestion = xmlHelper.getQuestion(url);
			if (currentQuestion != null) {
				rs = getClosedResponsesFromXml();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (currentQuestion != null) {
				// Refilled in place on the UI thread rather than reassigned, because the adapter
				// holds this list.
				closedResponses.clear();
				closedResponses.addAll(rs);
				
				View questionHeader;
				
				// A responseCount of 0 is taken to mean the list is showing its empty view, so the
				// question goes there; with 4 responses it goes into the list header instead.
				if (currentQuestion.responseCount() == 0) {
					questionHeader = findViewById(R.id.question_closed_responses_empty);	
				}
				else {
					questionHeader = findViewById(R.id.responses_question_header);
				}
						
				((TextView)questionHeader.findViewById(R.id.question_date)).setText(currentQuestion.prettyDate());
				((TextView)questionHeader.findViewById(R.id.question_text)).setText(currentQuestion.questionText());
				((TextView)questionHeader.findViewById(R.id.question_responses)).setText(String.valueOf(currentQuestion.responseCount()));
				
				closedResponsesAdapter.notifyDataSetChanged();	
			}

			// The dialog is dismissed whether or not the question loaded.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
