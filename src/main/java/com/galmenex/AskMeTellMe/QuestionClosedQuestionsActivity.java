/*
 * Lists the device's closed questions and lets the user refresh them, open a question's responses
 * with a tap, or delete a question from a long-press context menu. RefreshClosedQuestionsBgTask
 * only refetches the list. DeleteClosedQuestionFromContextBgTask first deactivates the question
 * and refetches only when that succeeds. Both tasks spin the refresh button while they run, and
 * both replace the contents of closedQuestions on the UI thread. Returning from the responses
 * screen starts another refresh, so a question deleted there disappears from this list.
 */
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
	/**
	 * Holds the last question tapped or picked from the context menu; the delete task gets its
	 * question as an argument rather than reading this field.
	 */
	Question currentQuestion;
	/**
	 * Request code passed to startActivityForResult; onActivityResult does not check it.
	 */
	private final int REFRESH_QUESTIONS = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState, R.layout.question_closed_questions);

		closedQuestions = new ArrayList<Question>();		

		closedQuestionsListView = (ListView) findViewById(R.id.lv_closed_questions_list);
		closedQuestionsListView.setEmptyView(findViewById(R.id.tv_closed_questions_empty_text));
		closedQuestionsAdapter = new QuestionAdapter(this, R.layout.questions_list_item, closedQuestions);
		closedQuestionsListView.setAdapter(closedQuestionsAdapter);
		closedQuestionsListView.setOnItemClickListener(this);
		// Registering the list makes a long press on a row call onCreateContextMenu with the list
		// as the view.
		registerForContextMenu(closedQuestionsListView);
		((TextView)findViewById(R.id.tv_title)).setText("Closed Questions");

		refreshButton = (ImageView)findViewById(R.id.refresh);
		// The icon is made visible here, so it serves both as the manual refresh button and as the
		// progress spinner for both tasks.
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

			// No header views are added to this list, so the position indexes closedQuestions
			// directly.
			currentQuestion = closedQuestions.get(position);

			Intent i = new Intent(QuestionClosedQuestionsActivity.this, QuestionClosedResponsesActivity.class);
			i.putExtra(QuestionClosedResponsesActivity.QUESTION_ID, currentQuestion.id());
			// Started for a result so that coming back, whatever the outcome, leads to a refetch
			// in onActivityResult.
			startActivityForResult(i, REFRESH_QUESTIONS);
			break;

		default:
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 

		super.onCreateContextMenu(menu, v, menuInfo); 
		MenuInflater inflater = getMenuInflater(); 

		// Only the closed questions list adds this menu; any other registered view would get only
		// what super added.
		if (v.getId() == R.id.lv_closed_questions_list) {
			
			inflater.inflate(R.menu.closed_questions_context_menu, menu); 
		}	
	}  

	@Override
	public boolean onContextItemSelected(MenuItem item) { 
		
		// For list rows this info is an AdapterContextMenuInfo whose position, with no headers, is
		// the index into closedQuestions.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		boolean result;

		switch (item.getItemId()) {

		case R.id.context_menu_delete_closed_question:
			currentQuestion = closedQuestions.get(info.position);
			// Handed to the task, so a later selection does not change what it deletes.
			new DeleteClosedQuestionFromContextBgTask().execute(currentQuestion);
			result = true;
			break;

		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		// Refreshes whatever the request or result code, including when the user just backs out.
		new RefreshClosedQuestionsBgTask().execute();		
	}

	/**
	 * Fetches closed questions for this device. The caller refills the list the adapter holds with
	 * them on the UI thread, so the same instance is kept, and calls notifyDataSetChanged.
	 */
	ArrayList<Question> getClosedQuestionsFromXml() {
		
		URL url = UrlHelper.getClosedQuestionsUrl(getDeviceString());
		return xmlHelper.getQuestions(url);
	}
	
	class DeleteClosedQuestionFromContextBgTask extends AsyncTask<Question, Void, Void> {

		private boolean result;
		private ArrayList<Question> qs;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Animation rotateAnimation = AnimationUtils.loadAnimation(
					QuestionClosedQuestionsActivity.this, R.anim.b_refresh);
			QuestionClosedQuestionsActivity.this.refreshButton.startAnimation(rotateAnimation);		
		}

		@Override
		protected Void doInBackground(Question... params) {
			
			// The list is refetched only after a successful deactivation; otherwise qs stays null
			// and onPostExecute leaves the list as it was.
			boolean wasSent = UrlHelper.deactivateQuestion(params[0].id(),
							QuestionClosedQuestionsActivity.this.getDeviceString());

			if (wasSent) {
				qs = getClosedQuestionsFromXml();
			} 
			
			// Kept in a field because the task's Void result carries nothing to onPostExecute.
			result = wasSent;
			return null;
		}

		@Override
		protected void onPostExecute(Void wasSent) {

			if (result) {
				closedQuestions.clear();
				closedQuestions.addAll(qs);
				QuestionClosedQuestionsActivity.this.closedQuestionsAdapter.notifyDataSetChanged();			
			}

			// The spinner stops in both outcomes.
			QuestionClosedQuestionsActivity.this.refreshButton.clearAnimation();
		}
	}

	class RefreshClosedQuestionsBgTask extends AsyncTask<Void, Void, Void> { 
		private ArrayList<Question> qs;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Animation rotateAnimation = AnimationUtils.loadAnimation(
					QuestionClosedQuestionsActivity.this, R.anim.b_refresh);
			QuestionClosedQuestionsActivity.this.refreshButton.startAnimation(rotateAnimation);		
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the worker thread; qs is only read in onPostExecute, after this has
			// finished.
			qs = getClosedQuestionsFromXml();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Refilled in place on the UI thread rather than reassigned, because the adapter holds
			// this list.
			closedQuestions.clear();
			closedQuestions.addAll(qs);
			QuestionClosedQuestionsActivity.this.closedQuestionsAdapter.notifyDataSetChanged();
			QuestionClosedQuestionsActivity.this.refreshButton.clearAnimation();
		}
	}
}
