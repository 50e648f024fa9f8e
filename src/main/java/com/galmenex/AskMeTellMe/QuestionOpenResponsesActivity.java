/*
 * Shows one question and its responses in a list. The list's header carries the question and its
 * coupon, and its footer carries the followup, close and delete buttons. A separate empty view
 * repeats those controls when there are no responses. Each network call runs in an AsyncTask that
 * shows a ProgressDialog from onPreExecute to onPostExecute. The load task fills the shared
 * currentQuestion field and then the responses through getOpenResponsesFromXml; the like and
 * unlike tasks send a mark and refetch the list the same way. Close and delete finish the screen
 * with RESULT_OK when the server call returns true.
 */
package com.galmenex.AskMeTellMe;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.Coupon;
import com.galmenex.AskMeTellMe.models.Question;
import com.galmenex.AskMeTellMe.models.Response;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class QuestionOpenResponsesActivity extends AmtmBaseActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	
    /**
     * Intent extra key for the question id; onCreate reads it and passes it to the first load.
     */
    public static final String QUESTION_ID = "com.galmenex.AskMeTellMe.question_open_responses.question_id";

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they only
	 * need to differ from each other within this activity.
	 */
	private final int REQUEST_NEW_FOLLOWUP = 0;
	private final int REQUEST_COUPON_DETAIL = 1;

	ListView openResponsesListView;
	
	/**
	 * Backing list shared with openResponsesAdapter. Tasks clear and refill this same instance, in
	 * the reverse of the order the server returns.
	 */
	ArrayList<Response> openResponses;
	ResponseAdapter openResponsesAdapter;
	
	/**
	 * Written by LoadResponsesBgTask on its worker thread and read by onClick, onActivityResult
	 * and the other tasks.
	 */
	Question currentQuestion;

	/**
	 * The row last tapped. It is set on the UI thread and handed to the like or unlike task as its
	 * argument, so a later tap does not change which response the task acts on.
	 */
	Response responseToLikeOrUnlike;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.question_open_responses);

		openResponses = new ArrayList<Response>();

		// Add a header containing question details.
		openResponsesListView = (ListView) findViewById(R.id.lv_open_responses_list);
		// Inflated without a parent because the ListView positions header and footer itself.
		View header = View.inflate(this, R.layout.question_open_responses_header, null);
		LinearLayout couponImage = (LinearLayout) header.findViewById(
			R.id.open_responses_coupon_image);
		couponImage.setOnClickListener(this);
		Button moreCoupons = (Button) header.findViewById(R.id.b_open_responses_more_coupons);
		moreCoupons.setOnClickListener(this);
		// Header and footer are added before setAdapter below, an order that older ListView
		// versions require.
		openResponsesListView.addHeaderView(header);

		// Add a footer containing buttons for New Followup etc.
		View footer = View.inflate(this, R.layout.question_open_responses_footer, null);
		Button followup = (Button) footer.findViewById(R.id.b_new_followup);
		followup.setOnClickListener(this);
		Button close = (Button) footer.findViewById(R.id.b_close_question);
		close.setOnClickListener(this);
		Button delete = (Button) footer.findViewById(R.id.b_delete_question);
		delete.setOnClickListener(this);
		openResponsesListView.addFooterView(footer);

		// Add a separate header to display if ListView is empty.
		View emptyHeader = findViewById(R.id.question_open_responses_empty);
		// The empty view is already part of the layout rather than inflated. It holds its own
		// copies of the coupon and button controls under the same ids, so one switch in onClick
		// serves both sets.
		LinearLayout emptyCouponImage = (LinearLayout) emptyHeader.findViewById(
			R.id.open_responses_coupon_image);
		emptyCouponImage.setOnClickListener(this);
		Button emptyMoreCoupons = (Button) emptyHeader.findViewById(R.id.b_open_responses_more_coupons);
		emptyMoreCoupons.setOnClickListener(this);
		Button emptyFollowup = (Button) emptyHeader.findViewById(R.id.b_new_followup);
		emptyFollowup.setOnClickListener(this);
		Button emptyClose = (Button) emptyHeader.findViewById(R.id.b_close_question);
		emptyClose.setOnClickListener(this);
		Button emptyDelete = (Button) emptyHeader.findViewById(R.id.b_delete_question);
		emptyDelete.setOnClickListener(this);
		// While the adapter has no rows, the ListView hides itself, header and footer included,
		// and shows emptyHeader instead.
		openResponsesListView.setEmptyView(emptyHeader);

		// The adapter keeps a reference to openResponses, so refilling that list and notifying is
		// enough to redraw.
		openResponsesAdapter = new ResponseAdapter(
				this, 
				R.layout.responses_list_item,
				openResponses);
			openResponsesListView.setAdapter(openResponsesAdapter);
		openResponsesListView.setOnItemClickListener(this);

		// Expects the launching intent to carry QUESTION_ID as an extra.
		String questionId = getIntent().getExtras().getString(
			QuestionOpenResponsesActivity.QUESTION_ID);
		// currentQuestion stays null until this load has fetched it, so onClick ignores taps until
		// then.
		new LoadResponsesBgTask().execute(questionId);
	}

	@Override
	public void onClick(View v) {
		Intent i;

		// The loading dialog can be cancelled before the question has been fetched.
		if (currentQuestion == null)
			return;
		// Ids can come from the list header and footer or from the empty view, since both carry
		// the same ids.
		switch (v.getId()) {
			case R.id.open_responses_coupon_image:
				// The coupon area also receives taps when no coupon was loaded; such a tap does
				// nothing.
				if (currentQuestion.coupon() != null) {
					i = new Intent(this, CouponDetailMainActivity.class);
					String couponId = currentQuestion.coupon().id();
					i.putExtra(CouponDetailMainActivity.COUPON_ID, couponId);
					// Started for a result so that onActivityResult reloads the question and
					// coupon when the detail screen returns.
					startActivityForResult(i, REQUEST_COUPON_DETAIL);
				}
				break;

			case R.id.b_open_responses_more_coupons:
				i = new Intent(this, QuestionRelatedCouponsActivity.class);
				i.putExtra(QuestionRelatedCouponsActivity.QUESTION_ID, currentQuestion.id());
				// Plain startActivity, so coming back from the related coupons screen triggers no
				// reload.
				startActivity(i);
				break;

			case R.id.b_new_followup:
				i = new Intent(this, QuestionNewFollowupActivity.class);
				i.putExtra(QuestionNewFollowupActivity.QUESTION_ID,
						currentQuestion.id());
				startActivityForResult(i, REQUEST_NEW_FOLLOWUP);
				break;

			case R.id.b_close_question:
				// Close and delete take no argument; they read currentQuestion.id() on the worker
				// thread.
				new CloseQuestionFromResponsesBgTask().execute();
				break;

			case R.id.b_delete_question:
				new DeleteOpenQuestionFromResponsesBgTask().execute();
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		int openResponsesPosition = 0;

		switch (parent.getId()) {
			case R.id.lv_open_responses_list:
				// The header sits at list position 0, so row positions are one ahead of
				// openResponses, e.g. position 3 maps to index 2. The header and the footer (after
				// the last response) hold no response.
				if (position == 0 || position > openResponses.size())
					break;
				openResponsesPosition = position - 1;
				responseToLikeOrUnlike = openResponses.get(openResponsesPosition);
				// Responses from the "AMTM" service cannot be liked, and ResponseAdapter draws no
				// like icon for them.
				if (!responseToLikeOrUnlike.serviceName().equalsIgnoreCase("AMTM")) {
					if (responseToLikeOrUnlike.isMarked()) {
						// Both tasks replace the whole list with a fresh server copy afterwards,
						// so the row's new mark comes from the server and not from a local flip.
						new UnlikeResponseBgTask().execute(responseToLikeOrUnlike);
					} 
					else {
						new LikeResponseBgTask().execute(responseToLikeOrUnlike);
					}
				}
				break;

			default:
				break;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A followup triggers a reload only when it returns RESULT_OK. A coupon detail screen
		// triggers one whatever its result code.
		switch (requestCode) {
			case REQUEST_NEW_FOLLOWUP:
				if (resultCode == RESULT_OK) {
					// Reuses the loaded question's id and not the intent extra.
					new LoadResponsesBgTask().execute(currentQuestion.id());
				}
				break;

			case REQUEST_COUPON_DETAIL:
				new LoadResponsesBgTask().execute(currentQuestion.id());
				break;

			default:
				break;
		}
	}

	/**
	 * Fetches the question and then, if it was found, its responses and coupon, all on the worker
	 * thread. onPostExecute publishes them and redraws whichever header is visible.
	 */
	class LoadResponsesBgTask extends AsyncTask<String, Void, Void> {
		/**
		 * AsyncTask instances run only once, so each reload creates a new task and a new dialog.
		 */
		final ProgressDialog dialog = new ProgressDialog(QuestionOpenResponsesActivity.this);
		private ArrayList<Response> responses;

		@Override
		protected void onPreExecute() {
			dialog.setMessage(
				getString(R.string.load_open_responses_bg_dialog));
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... questionId) {
			// Fetch the question with this question-id
			URL questionUrl = UrlHelper.getQuestionUrl(
				questionId[0], getDeviceString(), getGeostring());
			// Assigns the shared field directly. A null result leaves currentQuestion null, which
			// makes onClick ignore taps afterwards.
			currentQuestion = xmlHelper.getQuestion(questionUrl);

			if (currentQuestion != null) {
				// Must follow the assignment above, because getOpenResponsesFromXml reads
				// currentQuestion.id().
				responses = getOpenResponsesFromXml();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// If the question could not be loaded, only the dialog is dismissed and the screen
			// keeps what it showed.
			if (currentQuestion == null) {
				dialog.dismiss();
				return;
			}
			// Refilled in place on the UI thread rather than reassigned, because the adapter holds
			// this list.
			openResponses.clear();
			openResponses.addAll(responses);
			openResponsesAdapter.notifyDataSetChanged();

			ImageDownloader imageDownloader = new ImageDownloader();

			View headerView;

			// Choose correct header (empty or non-empty)
			if (openResponses.isEmpty()) {
				headerView = findViewById(R.id.question_open_responses_empty);
			}
			else {
				headerView = findViewById(R.id.open_responses_header);
			}
			
			// Update question details
			TextView textView = (TextView) headerView.findViewById(R.id.question_date);
			textView.setText(currentQuestion.prettyDate());

			textView = (TextView) headerView.findViewById(R.id.question_text);
			textView.setText(currentQuestion.questionText());

			textView = (TextView) headerView.findViewById(R.id.question_responses);
			// The count is read from the question record and is not counted from openResponses.
			textView.setText(Integer.toString(currentQuestion.responseCount()));

			// Update coupon details
			if (currentQuestion.coupon() != null) {
				Coupon currentCoupon = currentQuestion.coupon();
				
				ImageView couponImage = (ImageView) headerView.findViewById(R.id.iv_open_responses_coupon);
				imageDownloader.download(currentCoupon.couponImageUrl().toString(), couponImage);

				textView = (TextView) headerView.findViewById(R.id.tv_open_responses_name);
				textView.setText(currentCoupon.name());

				// This button only displays the coupon price as its text.
				Button dummy = (Button) headerView.findViewById(R.id.b_open_responses_dummybutton);
				dummy.setText(currentCoupon.price());

				LinearLayout btnLayout = (LinearLayout) headerView.findViewById(R.id.open_responses_coupon_image);
				// Shows the clickable coupon area again if an earlier load without a coupon hid
				// it.
				if (btnLayout.getVisibility() == View.GONE) {
					btnLayout.setVisibility(View.VISIBLE);
				}
			}
			else {
				// Without a coupon, clears the image and hides the coupon area so that a coupon
				// from an earlier load does not stay on screen.
				if (headerView != null) {
					ImageView couponImage = (ImageView) headerView.findViewById(
						R.id.iv_open_responses_coupon);
					couponImage.setImageBitmap(null);
					LinearLayout btnLayout = (LinearLayout) headerView.findViewById(
						R.id.open_responses_coupon_image);
					if (btnLayout.getVisibility() == View.VISIBLE) {
						btnLayout.setVisibility(View.GONE);
					}
				}
			}
			// Dismissed only if still showing, since the dialog can already have been closed.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			imageDownloader.clearCache();
		}
	}

	/**
	 * Sends a like for the response passed in, then refetches the full response list and coupon in
	 * the same background call; onPostExecute swaps the new list in.
	 */
	class LikeResponseBgTask extends AsyncTask<Response, Void, Void> {
		final ProgressDialog dialog = new ProgressDialog(QuestionOpenResponsesActivity.this);
		private ArrayList<Response> responses;

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.like_response_bg_dialog));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Response... response) {
			// The question id comes from the shared field, and the response's int id is sent as a
			// string.
			UrlHelper.putLikeResponse(currentQuestion.id(),
				Integer.toString(response[0].id()),
				getDeviceString());
			responses = getOpenResponsesFromXml();
			return null;
		}
        
		@Override
		protected void onPostExecute(Void unused) {
			openResponses.clear();
			openResponses.addAll(responses);
			openResponsesAdapter.notifyDataSetChanged();
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Same flow as LikeResponseBgTask, except that it calls putUnlikeResponse and shows a
	 * different dialog message.
	 */
	class UnlikeResponseBgTask extends AsyncTask<Response, Void, Void> {
		final ProgressDialog dialog = new ProgressDialog(QuestionOpenResponsesActivity.this);
		private ArrayList<Response> responses;

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.unlike_response_bg_dialog));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Response... response) {
			UrlHelper.putUnlikeResponse(currentQuestion.id(),
				Integer.toString(response[0].id()),
				getDeviceString());
			responses = getOpenResponsesFromXml();
			return null;
		}
        
		@Override
		protected void onPostExecute(Void unused) {
			openResponses.clear();
			openResponses.addAll(responses);
			openResponsesAdapter.notifyDataSetChanged();
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Runs on a background thread and needs currentQuestion already loaded. It also fills
	 * currentQuestion.coupon() when hasCoupon() is true. The task refills openResponses with the
	 * returned list on the UI thread.
	 */
	ArrayList<Response> getOpenResponsesFromXml() {
		// Fetch Responses with this question-id
		URL responsesUrl = UrlHelper.getResponsesUrlForReading(currentQuestion.id(),
				getDeviceString(), getGeostring());

		// Store all responses in a temporary list, and reverse.
		ArrayList<Response> responses = xmlHelper.getResponses(responsesUrl);
		// Reversed in place, so a server order of A, B, C is shown as C, B, A.
		Collections.reverse(responses);

		// Fetch Coupon with this coupon-id
		if (currentQuestion.hasCoupon()) {
			// The coupon URL is built with the session key rather than the device string.
			URL couponUrl = UrlHelper.getCouponUrl(
				currentQuestion.couponId(), getSessionKey());
			// The one-argument coupon() stores the fetched coupon on the question, where
			// onPostExecute and onClick read it.
			currentQuestion.coupon(xmlHelper.getCoupon(couponUrl));
		}
		return responses;
	}

	/**
	 * Asks the server to deactivate the question. On success it returns RESULT_OK and finishes;
	 * otherwise the screen stays and only the dialog closes.
	 */
	class DeleteOpenQuestionFromResponsesBgTask extends AsyncTask<Void, Void, Void> {
		final ProgressDialog dialog = new ProgressDialog(QuestionOpenResponsesActivity.this);
		private boolean wasSent;

		@Override
		protected void onPreExecute() {
			dialog.setMessage(
				getString(R.string.delete_question_from_response_bg_dialog));
			dialog.show();
		}
        
		@Override
		protected Void doInBackground(Void... unused) {
			wasSent = UrlHelper.deactivateQuestion(currentQuestion.id(),getDeviceString());
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// The dialog is still dismissed after finish(), because finish only schedules the
			// teardown.
			if(wasSent) {
				setResult(RESULT_OK);
				finish();
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Same flow as DeleteOpenQuestionFromResponsesBgTask, except that it calls
	 * UrlHelper.closeQuestion.
	 */
	class CloseQuestionFromResponsesBgTask extends AsyncTask<Void, Void, Void> {
		final ProgressDialog dialog = new ProgressDialog(QuestionOpenResponsesActivity.this);
		boolean wasSent;

		@Override
		protected void onPreExecute() {
			dialog.setMessage(
				getString(R.string.close_question_from_response_bg_dialog));
			dialog.show();
		}
        
		@Override
		protected Void doInBackground(Void... unused) {
			wasSent = UrlHelper.closeQuestion(currentQuestion.id(),getDeviceString());
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if(wasSent) {
				setResult(RESULT_OK);
				finish();
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
