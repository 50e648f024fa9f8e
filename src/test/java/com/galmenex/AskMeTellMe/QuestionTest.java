/*
 * Drives the question screens through Robolectric and checks both what they show and what the
 * server then reports for this device. Before every test, linkAccount registers the device and
 * marks a Facebook link. Questions come either from the screens or straight from ask, and friends'
 * replies come from respond. The helpers open, closed and responses read server state back through
 * XmlHelper, while list, row, text, icon, click and contextItem inspect and drive ListView rows
 * through their adapters. Background work is run to completion with finishTasks, or held with
 * holdTasks and released later to force a particular order of events.
 */
package com.galmenex.AskMeTellMe;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.Question;
import com.galmenex.AskMeTellMe.models.Response;
import com.galmenex.AskMeTellMe.service.ResponsesPollService;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The question screens, used against the stand-in server. */
public class QuestionTest extends AmtmTestCase {
	/**
	 * The first test sends PIZZA through the new-question screen and compares it with the stored
	 * text, so its ampersand must arrive unchanged.
	 */
	static final String PIZZA = "Any good pizza & wine for dinner?", HIKE = "Where can I go hiking?";

	/**
	 * Runs before every test. The question screens send the user to settings unless a social
	 * account is linked (questionsNeedALinkedAccount shows this), so each test starts with the
	 * Facebook flag set.
	 */
	@Before
	public void linkAccount() {
		registerDevice();
		prefs.edit().putBoolean(PREF_FB_CREATED, true).commit();
	}

	@Test
	@Config(qualifiers = "de") // a locale that writes a decimal comma
	public void askPostsTheQuestionWithCoordinatesAndStartsThePoll() {
		// isRunning is a static flag shared across tests, so it is cleared here. With auto-update
		// on, the send is expected to request ResponsesPollService.
		prefs.edit().putBoolean(PREF_AUTO_UPDATE, true).commit();
		ResponsesPollService.isRunning = false;
		giveLocation(42.3601, -71.0589);
		QuestionMainActivity main = launch(QuestionMainActivity.class);
		// With no open questions yet, the ask button is reached through the list's empty view.
		main.findViewById(R.id.open_questions_list_empty).findViewById(R.id.b_ask_question).performClick();
		// The new-question screen is started for a result, and this same intent is handed back
		// with RESULT_OK further down.
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity screen = send(launch(ask), R.id.et_question_text, PIZZA, R.id.b_send_question);

		assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// open() reads the server, not the screen, so this shows the question was stored.
		Question q = open().get(0);
		assertEquals(PIZZA, q.questionText());
		assertEquals("111", q.couponId()); // the Boston pizzeria: the coordinates went along
		assertTrue(startedService(ResponsesPollService.class));
		// Returning RESULT_OK makes the main screen reload its list. finishTasks lets that load
		// finish before row 1, the first row after the header, is read.
		shadowOf(main).receiveResult(ask, RESULT_OK, null);
		finishTasks();
		assertEquals(PIZZA, text(row(list(main, R.id.lv_open_questions_list), 1), R.id.tv_question_text));
	}

	@Test
	public void openQuestionsShowCountsAndDealsAndActFromTheContextMenu() throws Exception {
		ask(PIZZA); // question 1: a coupon and an unread AMTM response
		ask(HIKE); // question 2: neither
		QuestionMainActivity main = launch(QuestionMainActivity.class);
		ListView list = list(main, R.id.lv_open_questions_list);
		// Position 0 is the header (it holds the refresh button used below), and questions follow
		// newest first, so HIKE, asked second, is at 1 and PIZZA at 2.
		View hike = row(list, 1), pizza = row(list, 2);
		assertEquals(HIKE, text(hike, R.id.tv_question_text));
		assertEquals("0", text(hike, R.id.tv_responses_number));
		assertEquals(R.drawable.responses_read_left, icon(hike, R.id.iv_responses_image));
		assertEquals(View.INVISIBLE, hike.findViewById(R.id.iv_question_deal).getVisibility());
		assertEquals(View.VISIBLE, pizza.findViewById(R.id.iv_question_deal).getVisibility());
		assertEquals(R.drawable.responses_unread_left, icon(pizza, R.id.iv_responses_image));

		// Question 2 is HIKE. The refresh reloads the list, and row 1 is drawn again so its new
		// count and unread icon show.
		respond(2, "FB", "Ann", "Forest Park");
		row(list, 0).findViewById(R.id.refresh).performClick();
		finishTasks();
		assertEquals("1", text(row(list, 1), R.id.tv_responses_number));
		assertEquals(R.drawable.responses_unread_left, icon(row(list, 1), R.id.iv_responses_image));

		// With two questions, position 0 is the header and 3 the footer.
		click(list, 0); // the header and the footer open nothing
		click(list, 3);
		// A context-menu close on the header row must start nothing and close nothing.
		contextItem(main, R.id.close_question, 0);
		assertNull(nextStarted());
		// While tasks are held, both selections run before the close of HIKE completes. Position 2
		// still means PIZZA in the old layout, so the follow-up carries question id "1".
		layOutBeforeResult(list, () -> { // HIKE is closed, then PIZZA chosen before the close runs
			Semaphore held = holdTasks();
			main.onContextItemSelected(menuItem(R.id.close_question, 1));
			main.onContextItemSelected(menuItem(R.id.send_followup, 2));
			held.release();
		});
		Intent followup = nextStarted();
		assertEquals(QuestionNewFollowupActivity.class.getName(), followup.getComponent().getClassName());
		assertEquals("1", followup.getStringExtra(QuestionNewFollowupActivity.QUESTION_ID));
		assertEquals(HIKE, closed().get(0).questionText());
		// Once HIKE is closed, PIZZA moves up to row 1.
		assertEquals(PIZZA, text(row(list, 1), R.id.tv_question_text));
		// Deleting removes PIZZA entirely: it does not join the closed list, which still holds
		// only HIKE.
		contextItem(main, R.id.context_menu_delete_question, 1);
		assertTrue(open().isEmpty());
		assertEquals(1, closed().size());

		// With nothing open, the empty view is shown, and its button leads to the closed
		// questions.
		View empty = main.findViewById(R.id.open_questions_list_empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		empty.findViewById(R.id.b_closed_questions).performClick();
		assertEquals(QuestionClosedQuestionsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void openResponsesShowNewestFirstAreLikedAndCloseFromTheFooter() throws Exception {
		// The screen is opened for question 1 before any question exists, and its loading dialog
		// must not be left showing.
		launch(responsesOf(QuestionOpenResponsesActivity.class, QuestionOpenResponsesActivity.QUESTION_ID)); // not asked yet
		assertFalse(latestDialog().isShowing());
		ask(PIZZA);
		respond(1, "FB", "Ann", "Rose City");
		respond(1, "TW", "Bob", "Ask Bob");
		QuestionOpenResponsesActivity screen = launch(responsesOf(QuestionOpenResponsesActivity.class, QuestionOpenResponsesActivity.QUESTION_ID));
		ListView list = list(screen, R.id.lv_open_responses_list);
		View header = row(list, 0);
		assertEquals(PIZZA, text(header, R.id.question_text));
		// The count of 3 is the two friends' replies plus the service's own response, which has
		// the AMTM icon.
		assertEquals("3", text(header, R.id.question_responses));
		assertEquals("less than a minute ago", text(header, R.id.question_date));
		assertEquals("Two Large Pizzas", text(header, R.id.tv_open_responses_name));
		// Rows run newest first: Bob at 1, Ann at 2, the AMTM response at 3, and the footer at 4.
		assertEquals("- Bob", text(row(list, 1), R.id.tv_responder_name));
		assertEquals(R.drawable.response_icon_twitter, icon(row(list, 1), R.id.iv_service_logo));
		assertEquals(R.drawable.response_icon_facebook, icon(row(list, 2), R.id.iv_service_logo));
		assertEquals(R.drawable.response_icon_amtm, icon(row(list, 3), R.id.iv_service_logo));
		// Opening the screen clears the question's unread count.
		assertEquals(0, open().get(0).unreadResponses());

		// responses() lists oldest first, so list row 2 (Ann) is index 1, row 3 (AMTM) is index 0
		// and row 1 (Bob) is index 2. Two clicks on Ann like her reply and then unlike it. A click
		// on the AMTM row leaves it unliked.
		click(list, 2);
		assertTrue(responses().get(1).isMarked());
		assertEquals(R.drawable.like_icon_selected, icon(row(list, 2), R.id.iv_response_like));
		click(list, 2);
		assertFalse(responses().get(1).isMarked());
		click(list, 3);
		assertFalse(responses().get(0).isMarked());
		click(list, 0); // the header and the footer like nothing
		click(list, 4);
		// Index 2 is Bob's reply, the row next to the header, and the header and footer clicks
		// must leave it unmarked.
		assertFalse(responses().get(2).isMarked());

		header.findViewById(R.id.open_responses_coupon_image).performClick();
		Intent detail = nextStarted();
		assertEquals(CouponDetailMainActivity.class.getName(), detail.getComponent().getClassName());
		// ask posts without a location, so PIZZA is matched to coupon "101", not the Boston one
		// ("111").
		assertEquals("101", detail.getStringExtra("com.galmenex.AskMeTellMe.coupon_detail_main.coupon_id"));
		// The footer's close button closes the question on the server and finishes the screen with
		// RESULT_OK.
		row(list, 4).findViewById(R.id.b_close_question).performClick();
		finishTasks();
		assertTrue(screen.isFinishing());
		assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(PIZZA, closed().get(0).questionText());
	}

	@Test
	public void followupIsPostedAndTheResponsesReload() throws Exception {
		ask(HIKE);
		// Tasks are held so the question has not loaded when the dialog is cancelled and the
		// follow-up button is pressed. The assertNull after release shows that this early click
		// started nothing.
		Semaphore held = holdTasks();
		QuestionOpenResponsesActivity screen = Robolectric.buildActivity(QuestionOpenResponsesActivity.class,
				responsesOf(QuestionOpenResponsesActivity.class, QuestionOpenResponsesActivity.QUESTION_ID)).setup().get();
		latestDialog().cancel(); // the loading dialog, before the question has arrived
		screen.findViewById(R.id.question_open_responses_empty).findViewById(R.id.b_new_followup).performClick();
		held.release();
		finishTasks();
		assertNull(nextStarted());
		// After loading, the button starts the follow-up screen for a result, and its intent is
		// reused to deliver RESULT_OK.
		screen.findViewById(R.id.question_open_responses_empty).findViewById(R.id.b_new_followup).performClick();
		Intent i = shadowOf(screen).getNextStartedActivityForResult().intent;
		Activity followup = send(launch(i), R.id.et_followup_text, "Near downtown?", R.id.b_submit_followup);
		assertTrue(followup.isFinishing());
		assertEquals(RESULT_OK, shadowOf(followup).getResultCode());

		respond(1, "TW", "Bob", "Forest Park");
		// The reply arrives after the follow-up. Returning RESULT_OK reloads the responses, so the
		// new reply appears as the newest row, after the header.
		layOutBeforeResult(list(screen, R.id.lv_open_responses_list), () -> shadowOf(screen).receiveResult(i, RESULT_OK, null));
		assertEquals("Forest Park", text(row(list(screen, R.id.lv_open_responses_list), 1), R.id.tv_response_text));
	}

	@Test
	public void relatedCouponsMatchTheQuestionNearbyAndOpenTheirDetail() {
		// No location has been given yet, so the question is stored without coordinates.
		assertTrue(UrlHelper.postNewQuestion(PIZZA, deviceString())); // asked without a fix
		QuestionOpenResponsesActivity screen = launch(responsesOf(QuestionOpenResponsesActivity.class, QuestionOpenResponsesActivity.QUESTION_ID));
		row(list(screen, R.id.lv_open_responses_list), 0).findViewById(R.id.b_open_responses_more_coupons).performClick();
		// The location is set after the click but before the related screen is launched, so that
		// screen sees it when it starts.
		giveLocation(42.3601, -71.0589);
		Activity related = launch(nextStarted());
		assertEquals(View.GONE, related.findViewById(R.id.refresh).getVisibility()); // no refresh here
		ListView list = list(related, R.id.lv_related_coupons);
		assertEquals(1, list.getCount()); // the phone is in Boston: the Portland pizzas are too far
		assertEquals("Family Pizza Night", text(row(list, 0), R.id.tv_coupon_thumb_name));
		click(list, 0);
		assertEquals("111", nextStarted().getStringExtra("com.galmenex.AskMeTellMe.coupon_detail_main.coupon_id"));
	}

	@Test
	public void closedQuestionsRefreshDeleteAndOpenTheirResponses() throws Exception {
		ask(HIKE);
		ask(PIZZA);
		// Question "1" is HIKE, so only it is closed when the screen first loads.
		UrlHelper.closeQuestion("1", deviceString());
		Activity screen = launch(QuestionClosedQuestionsActivity.class);
		ListView list = list(screen, R.id.lv_closed_questions_list);
		assertEquals(1, list.getCount());
		UrlHelper.closeQuestion("2", deviceString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.refresh).getVisibility());
		// PIZZA is closed after the screen has loaded, so only a refresh brings it in. It then
		// leads the list, newest first.
		layOutBeforeResult(list, () -> screen.findViewById(R.id.refresh).performClick());
		assertEquals(PIZZA, text(row(list, 0), R.id.tv_question_text));
		// Here the deal icon stays hidden even though PIZZA has a coupon, unlike in the open list.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.iv_question_deal).getVisibility());

		// The closed list has no header row: position 1 is HIKE, question "1".
		click(list, 1);
		assertEquals("1", nextStarted().getStringExtra(QuestionClosedResponsesActivity.QUESTION_ID));
		// Deleting position 0 removes PIZZA and leaves HIKE.
		contextItem(screen, R.id.context_menu_delete_closed_question, 0);
		assertEquals(1, list.getCount());
		assertEquals(HIKE, closed().get(0).questionText());
	}

	@Test
	public void closedResponsesShowNewestFirstAndDeleteCloses() throws Exception {
		ask(PIZZA);
		respond(1, "FB", "Ann", "Rose City");
		respond(1, "TW", "Bob", "Ask Bob");
		UrlHelper.closeQuestion("1", deviceString());
		// Holding tasks keeps the load pending until layOutBeforeResult releases it.
		Semaphore held = holdTasks();
		Activity screen = Robolectric.buildActivity(QuestionClosedResponsesActivity.class,
				responsesOf(QuestionClosedResponsesActivity.class, QuestionClosedResponsesActivity.QUESTION_ID)).setup().get();
		ListView list = list(screen, R.id.lv_closed_responses_list);
		layOutBeforeResult(list, held::release);
		assertEquals(PIZZA, text(row(list, 0), R.id.question_text));
		assertEquals("3", text(row(list, 0), R.id.question_responses));
		assertEquals("- Bob", text(row(list, 1), R.id.tv_responder_name));
		assertEquals("- Ann", text(row(list, 2), R.id.tv_responder_name));
		// The service's own response is signed "Local deals", and it is the oldest, after Bob and
		// Ann.
		assertEquals("- Local deals", text(row(list, 3), R.id.tv_responder_name));

		// Position 4 is the footer, whose delete button removes the closed question and finishes
		// the screen.
		row(list, 4).findViewById(R.id.b_delete_closed_question).performClick();
		finishTasks();
		assertTrue(screen.isFinishing());
		assertTrue(closed().isEmpty());
	}

	@Test
	public void questionsNeedALinkedAccount() {
		// Overrides the Facebook flag set by linkAccount.
		prefs.edit().putBoolean(PREF_FB_CREATED, false).commit();
		CouponMainActivity home = launch(CouponMainActivity.class);
		home.findViewById(R.id.b_ask_question).performClick();
		// The button's toast comes from a string resource, while the menu item's toast is compared
		// with literal text.
		assertEquals(app.getString(R.string.coupon_main_prompt_config_social), latestToast());
		assertEquals(SettingsAppSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
		shadowOf(home).clickMenuItem(R.id.questions);
		assertEquals("You must setup your social media accounts", latestToast());
		assertEquals(SettingsAppSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

		// A Twitter link alone is enough to reach the question screens.
		prefs.edit().putBoolean(PREF_TW_CREATED, true).commit();
		home.findViewById(R.id.b_ask_question).performClick();
		assertEquals(QuestionNewQuestionActivity.class.getName(), nextStarted().getComponent().getClassName());
		shadowOf(home).clickMenuItem(R.id.questions);
		assertEquals(QuestionMainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void askWithoutTextSendsNothingAndWithoutLocationSendsNoCoordinates() throws Exception {
		QuestionNewQuestionActivity screen = launch(QuestionNewQuestionActivity.class);
		// Empty text is refused before any request: no progress dialog appears and nothing is
		// posted.
		send(screen, R.id.et_question_text, "", R.id.b_send_question);
		assertNull(latestDialog());
		assertTrue(open().isEmpty());

		send(screen, R.id.et_question_text, PIZZA, R.id.b_send_question);
		assertTrue(screen.isFinishing());
		assertEquals("101", open().get(0).couponId()); // matched among all coupons, not near a point
		// PREF_AUTO_UPDATE is never set in this test, so no poll is started.
		assertFalse(startedService(ResponsesPollService.class)); // auto-update is off
	}

	@Test
	public void failedSendsKeepTheScreenAndTheText() throws Exception {
		// HIKE is posted first so that question "1" exists for the follow-up below, and so the
		// count of 1 shows the blank question was not added.
		ask(HIKE);
		Activity ask = send(launch(QuestionNewQuestionActivity.class), R.id.et_question_text, "  ", R.id.b_send_question);
		assertEquals("Question wasn't sent", latestToast());
		assertFalse(ask.isFinishing());
		// On a failed send the screen stays open and keeps the typed text, spaces included.
		assertEquals("  ", text(ask.getWindow().getDecorView(), R.id.et_question_text));
		assertEquals(1, open().size());

		Intent i = new Intent(app, QuestionNewFollowupActivity.class).putExtra(QuestionNewFollowupActivity.QUESTION_ID, "1");
		Activity followup = send(launch(i), R.id.et_followup_text, "  ", R.id.b_submit_followup);
		assertFalse(followup.isFinishing());
		assertEquals("  ", text(followup.getWindow().getDecorView(), R.id.et_followup_text));
	}

	@Test
	public void questionListReadsOnPastAQuestionThatFailsToParse() throws Exception {
		File feed = File.createTempFile("questions", ".xml");
		// The first question's response count is not a number, so it fails to parse. The parser
		// must skip it and still return B.
		Files.writeString(feed.toPath(), "<questions><question><id>1</id><response-count>n/a</response-count><question-text>A</question-text>"
				+ "</question><question><id>2</id><question-text>B</question-text></question></questions>");
		List<Question> questions = new XmlHelper().getQuestions(feed.toURI().toURL());
		assertEquals(1, questions.size());
		assertEquals("B", questions.get(0).questionText());
	}

	@Test
	public void responsesOfAQuestionWithoutAnyShowTheHeaderInTheEmptyView() throws Exception {
		// Question 1 stays open and question 2 is closed. Neither has any friend replies.
		ask(HIKE);
		ask("Where to go running?");
		UrlHelper.closeQuestion("2", deviceString());
		Activity openScreen = launch(responsesOf(QuestionOpenResponsesActivity.class, QuestionOpenResponsesActivity.QUESTION_ID));
		View empty = openScreen.findViewById(R.id.question_open_responses_empty);
		assertEquals(HIKE, text(empty, R.id.question_text));
		assertEquals("0", text(empty, R.id.question_responses));
		// With no responses, the question header is drawn inside the empty view, and HIKE's coupon
		// image is hidden because the question has no coupon.
		assertEquals(View.GONE, empty.findViewById(R.id.open_responses_coupon_image).getVisibility());
		empty.findViewById(R.id.b_delete_question).performClick();
		finishTasks();
		assertTrue(openScreen.isFinishing());
		assertTrue(open().isEmpty());

		// The closed screen's empty view offers a delete button as well, which removes the closed
		// question.
		Intent i = new Intent(app, QuestionClosedResponsesActivity.class).putExtra(QuestionClosedResponsesActivity.QUESTION_ID, "2");
		Activity closedScreen = launch(i);
		empty = closedScreen.findViewById(R.id.question_closed_responses_empty);
		assertEquals("Where to go running?", text(empty, R.id.question_text));
		assertEquals("0", text(empty, R.id.question_responses));
		empty.findViewById(R.id.b_delete_closed_question).performClick();
		finishTasks();
		assertTrue(closedScreen.isFinishing());
		assertTrue(closed().isEmpty());
	}

	// ------------------------------------------------------------------ helpers

	void ask(String text) {
		// Posts straight through UrlHelper with no location, skipping the screens.
		assertTrue(UrlHelper.postNewQuestion(text, deviceString()));
	}

	/** A friend's reply arriving through the stand-in's /stub/ path. */
	static void respond(int question, String service, String name, String text) throws Exception {
		// Only spaces in the text are escaped (as %20), so service and name must be plain words.
		new URL("http://service.questions-app.example/stub/respond?question_id=" + question + "&service=" + service
				+ "&responder=" + name + "&text=" + text.replace(" ", "%20")).openStream().close();
	}

	List<Question> open() {
		return new XmlHelper().getQuestions(UrlHelper.getOpenQuestionsUrl(deviceString(), ",,"));
	}

	List<Question> closed() {
		return new XmlHelper().getQuestions(UrlHelper.getClosedQuestionsUrl(deviceString()));
	}

	/** Question 1's responses, oldest first, read without marking them read. */
	List<Response> responses() {
		return new XmlHelper().getResponses(UrlHelper.getResponsesUrlForPolling("1", deviceString()));
	}

	Intent responsesOf(Class<?> screen, String extra) {
		// Every screen opened this way targets question "1".
		return new Intent(app, screen).putExtra(extra, "1");
	}

	/**
	 * Fills the field, presses the button and waits for the tasks it starts. It returns the same
	 * screen so a call can be chained.
	 */
	static <T extends Activity> T send(T screen, int field, String text, int button) {
		((TextView) screen.findViewById(field)).setText(text);
		screen.findViewById(button).performClick();
		finishTasks();
		return screen;
	}

	static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	/** The row at a list position (headers count), as the list's adapter draws it. */
	static View row(ListView list, int position) {
		// With a null convertView the adapter builds a new view, so each call is a snapshot. After
		// data changes, tests call row again instead of reusing an old view.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int icon(View root, int id) {
		// Gives the resource id the drawable was loaded from, which is compared with R.drawable
		// constants.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void click(ListView list, int position) {
		// Passes the freshly drawn row and the adapter's id for the position, then waits for any
		// work the click starts.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		finishTasks();
	}

	static void contextItem(Activity screen, int item, int position) {
		screen.onContextItemSelected(menuItem(item, position));
		finishTasks();
	}

	static MenuItem menuItem(int item, int position) {
		// The screens read the list position from getMenuInfo, so this item supplies an
		// AdapterContextMenuInfo with that position, a null view and id 0.
		return new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	boolean startedService(Class<?> service) {
		// Searches every service started so far, not just the next one, so earlier or later starts
		// do not matter.
		return shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().equals(service.getName()));
	}
}
