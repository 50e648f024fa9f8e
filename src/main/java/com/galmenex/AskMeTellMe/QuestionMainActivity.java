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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.Question;

import java.net.URL;
import java.util.ArrayList;

/**
 * Lists the user's open questions. The header and the empty view carry buttons with the same ids,
 * so one onClick handles both.
 */
public class QuestionMainActivity extends AmtmBaseActivity
	implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * onActivityResult ignores the request code. Any RESULT_OK from these requests triggers a
	 * refresh.
	 */
	final private int REQUEST_ASK_QUESTION = 0;
	final private int REQUEST_OPEN_RESPONSES = 1;
	final private int REQUEST_SEND_FOLLOWUP = 2;
	ArrayList<Question> openQuestions;
	ListView openQuestionsListView;
	QuestionAdapter openQuestionsAdapter;
	ImageView refreshImage;
	ImageView refreshImageEmpty;
	/**
	 * Set on the UI thread when a question is chosen. The close and delete tasks are handed the
	 * chosen question as their argument, so a later selection does not change what they act on.
	 */
	Question currentQuestion; //question that can be closed
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.question_main);
		View view; //reusable view for changing header/footer

		//questions
		openQuestions = new ArrayList<Question>();

		openQuestionsListView = (ListView) findViewById(R.id.lv_open_questions_list);

		//header
		view = View.inflate(this, R.layout.question_main_header, null);
		Button button = (Button) view.findViewById(R.id.b_ask_question);
		button.setOnClickListener(this);
		TextView textView = (TextView) view.findViewById(R.id.tv_title);
		textView.setText(getString(R.string.tv_open_questions_title));

		refreshImage = (ImageView) view.findViewById(R.id.refresh);
		refreshImage.setVisibility(View.VISIBLE);
		refreshImage.setOnClickListener(this);

		// The header takes list position 0, so the question at list position n is openQuestions
		// index n - 1.
		openQuestionsListView.addHeaderView(view);

		//footer
		view = View.inflate(this, R.layout.question_main_footer, null);
		button = (Button) view.findViewById(R.id.b_closed_questions);
		button.setOnClickListener(this);
		openQuestionsListView.addFooterView(view);

		//empty
		view = findViewById(R.id.open_questions_list_empty);
		// The empty view repeats the header's controls with the same ids, so the same click cases
		// cover both layouts.
		button = (Button) view.findViewById(R.id.b_ask_question);
		button.setOnClickListener(this);
		textView = (TextView) view.findViewById(R.id.tv_title);
		textView.setText(getString(R.string.tv_open_questions_title));
		
		refreshImageEmpty = (ImageView) view.findViewById(R.id.refresh);
		refreshImageEmpty.setVisibility(View.VISIBLE);
		refreshImageEmpty.setOnClickListener(this);

		button = (Button) view.findViewById(R.id.b_closed_questions);
		button.setOnClickListener(this);
		// Shown instead of the list whenever the adapter holds no questions.
		openQuestionsListView.setEmptyView(view);

		//set adapter
		openQuestionsAdapter = new QuestionAdapter(this, R.layout.questions_list_item, openQuestions);
		openQuestionsListView.setAdapter(openQuestionsAdapter);

		//click listener
		openQuestionsListView.setOnItemClickListener(this);

		//context menu
		registerForContextMenu(openQuestionsListView);

		//get the questions
		new RefreshOpenQuestionsBgTask().execute();
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) { 
			case R.id.b_ask_question:
				Intent i = new Intent(this, QuestionNewQuestionActivity.class);
				startActivityForResult(i, REQUEST_ASK_QUESTION);
				break;
			case R.id.refresh:
				new RefreshOpenQuestionsBgTask().execute();
				break;
			case R.id.b_closed_questions:
				startActivity(new Intent(this, QuestionClosedQuestionsActivity.class));
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			new RefreshOpenQuestionsBgTask().execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int qpos;

		switch (parent.getId()) {
			case R.id.lv_open_questions_list:
				// The header (position 0) and the footer (after the last question) hold no question.
				if (position == 0 || position > openQuestions.size())
					break;
				// subtract 1 from position to get sub position, which starts at 1
				qpos = position - 1;
				currentQuestion = openQuestions.get(qpos);
				Intent intent = new Intent(this, QuestionOpenResponsesActivity.class);
				intent.putExtra(QuestionOpenResponsesActivity.QUESTION_ID, currentQuestion.id());
				startActivityForResult(intent, REQUEST_OPEN_RESPONSES);
				break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	
		MenuInflater inflater = getMenuInflater();

		switch ( v.getId() ) {
			case R.id.lv_open_questions_list:
				inflater.inflate(R.menu.open_questions_context_menu, menu);
				break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo info;
		Intent intent;
		boolean itemHandled = true;

		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The header (position 0) and the footer (after the last question) hold no question.
		if (info.position == 0 || info.position > openQuestions.size())
			return true;
		switch (item.getItemId()){
			case R.id.context_menu_delete_question:
				// info.position counts the header row, hence the - 1.
				currentQuestion = openQuestions.get(info.position - 1);
				new DeleteOpenQuestionFromContextBgTask().execute(currentQuestion);
				break;
			case R.id.close_question:
				currentQuestion = openQuestions.get(info.position - 1);
				new CloseQuestionFromContextBgTask().execute(currentQuestion);
				break;
			case R.id.send_followup:
				// subtract 1 from position to get sub position, which starts at 1
				currentQuestion = openQuestions.get(info.position - 1);
				intent = new Intent(this, QuestionNewFollowupActivity.class);
				intent.putExtra(QuestionNewFollowupActivity.QUESTION_ID, currentQuestion.id());
				startActivityForResult(intent, REQUEST_SEND_FOLLOWUP);
				break;
			default:
				itemHandled = super.onContextItemSelected(item);
		}
		return itemHandled;
	}

	//called by AsyncTasks
	ArrayList<Question> getOpenQuestionsFromXml() {
		URL url;
		ArrayList<Question> qs;

		url = UrlHelper.getOpenQuestionsUrl( getDeviceString(), getGeostring() );
		qs = xmlHelper.getQuestions( url );

		for ( Question q: qs ) {
			if ( q.hasCoupon() ) {
				url = UrlHelper.getCouponUrl( q.couponId(), getSessionKey() );
				q.coupon(xmlHelper.getCoupon(url));
			}
		}

		// Returned to the task, which refills openQuestions on the UI thread.
		return qs;
	}

	/**
	 * Closes the given question on the server and re-fetches the list only if the close was sent.
	 * Otherwise the shown list is left as it was.
	 */
	class CloseQuestionFromContextBgTask
		extends AsyncTask<Question, Void, Void> {
		private boolean result;
		private ArrayList<Question> qs;

		@Override
		protected void onPreExecute() {
			// Both refresh icons are animated because either the header or the empty view may be
			// the one on screen.
			Animation anim = AnimationUtils.loadAnimation(QuestionMainActivity.this, R.anim.b_refresh);
			refreshImage.startAnimation(anim);
			refreshImageEmpty.startAnimation(anim);
		}

		@Override
		protected Void doInBackground(Question... question) {
			boolean wasSent = UrlHelper.closeQuestion(question[0].id(), QuestionMainActivity.this.getDeviceString());
			if (wasSent) {
				qs = getOpenQuestionsFromXml();
			}

			result = wasSent;

			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			// The list was only reloaded when the request succeeded, so it is only refilled, on
			// the UI thread, and the adapter notified then. The animation stops either way.
			if (result) {
				openQuestions.clear();
				openQuestions.addAll(qs);
				openQuestionsAdapter.notifyDataSetChanged();
			}
			refreshImage.clearAnimation();
			refreshImageEmpty.clearAnimation();
		}
	}

	/**
	 * Deactivates the given question on the server. A successful send is followed by a list
	 * reload, the same as closing.
	 */
	class DeleteOpenQuestionFromContextBgTask
		extends AsyncTask<Question, Void, Void> {
		private boolean result;
		private ArrayList<Question> qs;

		@Override
		protected void onPreExecute() {
			Animation anim = AnimationUtils.loadAnimation(QuestionMainActivity.this, R.anim.b_refresh);
			refreshImage.startAnimation(anim);
			refreshImageEmpty.startAnimation(anim);
		}

		@Override
		protected Void doInBackground(Question... question) {
			boolean wasSent = UrlHelper.deactivateQuestion(question[0].id(), QuestionMainActivity.this.getDeviceString());
			if (wasSent) {
				qs = getOpenQuestionsFromXml();
			}
			result = wasSent;

			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			if (result) {
				openQuestions.clear();
				openQuestions.addAll(qs);
				openQuestionsAdapter.notifyDataSetChanged();
			}
			refreshImage.clearAnimation();
			refreshImageEmpty.clearAnimation();
		}
	}

	/**
	 * Reloads the open questions. Used on create, on the refresh icon and after any child activity
	 * returns RESULT_OK.
	 */
	class RefreshOpenQuestionsBgTask
		extends AsyncTask<Void, Void, Void> {
		private ArrayList<Question> qs;

		@Override
		protected void onPreExecute() {
			Animation anim = AnimationUtils.loadAnimation(QuestionMainActivity.this, R.anim.b_refresh);
			refreshImage.startAnimation(anim);
			refreshImageEmpty.startAnimation(anim);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			qs = getOpenQuestionsFromXml();
			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			// Refilled in place on the UI thread rather than reassigned, because the adapter holds
			// this list.
			openQuestions.clear();
			openQuestions.addAll(qs);
			openQuestionsAdapter.notifyDataSetChanged();
			refreshImage.clearAnimation();
			refreshImageEmpty.clearAnimation();
		}
	}
}
