package com.galmenex.AskMeTellMe;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.Question;

import java.net.URL;
import java.util.ArrayList;

public class QuestionClosedQuestionsActivity extends AmtmBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	ListView closedQuestionsListView;
	ArrayList<Question> closedQuestions;
	QuestionAdapter closedQuestionsAdapter;
	ImageView refreshButton;
	Question currentQuestion;
	/**
	 * Request code for the responses screen. onActivityResult refreshes no matter which code or
	 * result comes back.
	 */
	private final int REFRESH_QUESTIONS = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState, R.layout.question_closed_questions);

		closedQuestions = new ArrayList<Question>();		

		closedQuestionsListView = (ListView) findViewById(R.id.lv_closed_questions_list);
		closedQuestionsListView.setEmptyView((TextView)findViewById(R.id.tv_closed_questions_empty_text));
		closedQuestionsAdapter = new QuestionAdapter(this, R.layout.questions_list_item, closedQuestions);
		closedQuestionsListView.setAdapter(closedQuestionsAdapter);
		closedQuestionsListView.setOnItemClickListener(this);
		// A long press on a row opens the delete context menu built in onCreateContextMenu.
		registerForContextMenu(closedQuestionsListView);
		((TextView)findViewById(R.id.tv_title)).setText("Closed Questions");

		refreshButton = (ImageView)findViewById(R.id.refresh);
		refreshButton.setVisibility(ImageView.VISIBLE);
		refreshButton.setOnClickListener(this);
		
		new RefreshClosedQuestionsBgTask().execute();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.refresh:
			new RefreshClosedQuestionsBgTask().execute();
			break;

		default:
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

		switch (parent.getId()) {

		case R.id.lv_closed_questions_list:

			// Stored in a field because the delete task reads the question from there.
			currentQuestion = closedQuestions.get(position);

			Intent i = new Intent(QuestionClosedQuestionsActivity.this, QuestionClosedResponsesActivity.class);
			i.putExtra(QuestionClosedResponsesActivity.QUESTION_ID, currentQuestion.id());
			// The result is only used as a signal to reload, since a question may have been
			// deleted on the next screen.
			startActivityForResult(i, REFRESH_QUESTIONS);
			break;

		default:
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 

		super.onCreateContextMenu(menu, v, menuInfo); 
		MenuInflater inflater = getMenuInflater(); 

		if (v.getId() == R.id.lv_closed_questions_list) {
			
			inflater.inflate(R.menu.closed_questions_context_menu, menu); 
		}	
	}  

	@Override
	public boolean onContextItemSelected(MenuItem item) { 
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		boolean result;

		switch (item.getItemId()) {

		case R.id.context_menu_delete_closed_question:
			// This list has no header view, so info.position maps straight to an index in
			// closedQuestions.
			currentQuestion = closedQuestions.get(info.position);
			new DeleteClosedQuestionFromContextBgTask().execute();
			result = true;
			break;

		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		// Reloads after every return from the responses screen, including a cancel.
		new RefreshClosedQuestionsBgTask().execute();		
	}

	/**
	 * Fetches closed questions for this device and refills the list the adapter holds, so the same
	 * instance is kept. The caller must call notifyDataSetChanged afterwards.
	 */
	void getClosedQuestionsFromXml() {
		
		URL url = UrlHelper.getClosedQuestionsUrl(getDeviceId_2());
		ArrayList<Question> qs = xmlHelper.getQuestions(url);
		closedQuestions.clear();
		closedQuestions.addAll(qs);
	}
	
	class DeleteClosedQuestionFromContextBgTask extends AsyncTask<Void, Void, Void> {

		private boolean result;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Animation rotateAnimation = AnimationUtils.loadAnimation(
					QuestionClosedQuestionsActivity.this, R.anim.b_refresh);
			QuestionClosedQuestionsActivity.this.refreshButton.startAnimation(rotateAnimation);		
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// The list is reloaded only when the server call succeeded. On failure, the list and
			// adapter stay as they were.
			boolean wasSent = UrlHelper.deactivateQuestion(currentQuestion.id(),
							QuestionClosedQuestionsActivity.this.getDeviceId_2());

			if (wasSent) {
				getClosedQuestionsFromXml();
			} 
			
			result = wasSent;
			return null;
		}

		@Override
		protected void onPostExecute(Void wasSent) {

			// On failure, only the spinner is stopped and the deleted row stays visible.
			if (result) {
				QuestionClosedQuestionsActivity.this.closedQuestionsAdapter.notifyDataSetChanged();			
			}

			QuestionClosedQuestionsActivity.this.refreshButton.clearAnimation();
		}
	}

	/**
	 * Shared by the initial load, the refresh button and the return from the responses screen.
	 */
	class RefreshClosedQuestionsBgTask extends AsyncTask<Void, Void, Void> { 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Animation rotateAnimation = AnimationUtils.loadAnimation(
					QuestionClosedQuestionsActivity.this, R.anim.b_refresh);
			QuestionClosedQuestionsActivity.this.refreshButton.startAnimation(rotateAnimation);		
		}

		@Override
		protected Void doInBackground(Void... params) {
			getClosedQuestionsFromXml();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			QuestionClosedQuestionsActivity.this.closedQuestionsAdapter.notifyDataSetChanged();
			QuestionClosedQuestionsActivity.this.refreshButton.clearAnimation();
		}
	}
}
