/*
 * Drives the settings screens (app settings, Facebook and Twitter links, auto-update, coupon
 * account create, login, password change, reset and delete, payment profiles and legal notices)
 * and checks what they show against what the server records, read straight through UrlHelper and
 * XmlHelper. Screens started for a result are opened with open and answered with returnTo, so the
 * calling screen reacts as it would to the framework's result. Where a screen must not wait for
 * its request, the test holds tasks, checks that the server has not yet changed, then releases
 * them.
 */
package com.galmenex.AskMeTellMe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.CouponAccount;
import com.galmenex.AskMeTellMe.models.User;
import com.galmenex.AskMeTellMe.service.ResponsesPollService;

import java.io.InputStream;
import java.net.URL;
import java.time.Year;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SettingsTest extends AmtmTestCase {
	static final String CARD = "4111111111111111";

	// ------------------------------------------------------------------ helpers

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs any background work the click started, so later asserts see its outcome.
		finishTasks();
	}

	/** Clicks a button that starts a screen for a result and launches that screen. */
	<T extends Activity> T open(Activity from, int button, Class<T> cls) {
		click(from, button);
		// Checks that the click started the expected screen for a result, then launches that same
		// intent.
		IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		return launch(next.intent);
	}

	/** Hands the screen's result back to the one that started it. */
	static void returnTo(Activity caller, Activity done) {
		assertTrue(done.isFinishing());
		// The finished screen's own intent was the one started for a result, so receiveResult can
		// match it to the original request and pass on its result code.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), null);
		finishTasks();
	}

	User serverUser() {
		return new XmlHelper().getUser(UrlHelper.getUserInfoUrl(deviceString()));
	}

	CouponAccount serverLogin(String login, String password) {
		return new XmlHelper().getCouponAccount(UrlHelper.getLoginCouponAccountUrl(login, password, deviceString()));
	}

	int serverCards(String session) {
		// The number of cards on file for this session. A call that succeeds also shows that the
		// session is live.
		return new XmlHelper().refreshPaymentProfiles(UrlHelper.getRefreshPaymentProfilesUrl(session), app).size();
	}

	// ------------------------------------------------------------------ screens

	@Test
	public void settingsMainNeedsLoginForPaymentProfiles() {
		SettingsMainActivity main = launch(SettingsMainActivity.class);
		// Without a coupon account, payment profiles are refused with a toast and the user is sent
		// to app settings.
		click(main, R.id.b_payment_profiles);
		assertEquals("Please create an account or log in to modify payment profiles", latestToast());
		assertEquals(SettingsAppSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(main, R.id.b_app_settings);
		assertEquals(SettingsAppSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Once couponAccount() has run, the same button opens the payment profiles screen.
		couponAccount();
		click(main, R.id.b_payment_profiles);
		assertEquals(SettingsPaymentProfilesActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void appSettingsShowsServerAccountsAndRefreshes() {
		couponAccount();
		SettingsAppSettingsActivity settings = launch(SettingsAppSettingsActivity.class);
		assertEquals(EMAIL, text(settings, R.id.tv_app_settings_email));
		assertEquals("", text(settings, R.id.tv_facebook_username));
		// Links Facebook on the server through the login URL directly, so only a refresh can show
		// it on the screen.
		User linked = new XmlHelper().getUser(UrlHelper.getFacebookLoginUrl("tok1", deviceString()));
		click(settings, R.id.refresh);
		assertEquals(linked.fbId(), text(settings, R.id.tv_facebook_username));
		assertTrue(prefs.getBoolean(PREF_FB_CREATED, false));
		// A stale stored password makes the next refresh drop the account: the email is cleared
		// and the logged-in flag reset.
		prefs.edit().putString(PREF_PASSWORD, "stale").commit();
		click(settings, R.id.refresh);
		assertEquals("", text(settings, R.id.tv_app_settings_email));
		assertFalse(prefs.getBoolean(PREF_CA_LOGGED_IN, true));
	}

	@Test
	public void linkFacebook() {
		registerDevice();
		SettingsAppSettingsActivity settings = launch(SettingsAppSettingsActivity.class);
		// The click issues the Facebook link while tasks are held, so the server still shows no
		// Facebook id until release.
		Semaphore hold = holdTasks();
		settings.findViewById(R.id.b_facebook_config).performClick();
		assertEquals("", serverUser().fbId()); // the screen doesn't wait for the request
		hold.release();
		finishTasks();
		assertEquals(app.getString(R.string.toast_fb_success), latestToast());
		String fbId = serverUser().fbId();
		assertTrue(fbId.length() > 0);
		assertEquals(fbId, text(settings, R.id.tv_facebook_username));
		assertTrue(prefs.getBoolean(PREF_FB_CREATED, false));
	}

	/** Loads the Twitter screen up to the authorize page; returns the PIN that page shows. */
	String twitterPage(SettingsTwitterLoginActivity tw) throws Exception {
		WebView web = tw.findViewById(R.id.wv_twitter_login);
		String page = shadowOf(web).getLastLoadedUrl();
		// The web view must be loading the OAuth authorize page, and the page is then fetched over
		// HTTP.
		assertTrue(page, page.startsWith("http://api.twitter.com/oauth/authorize?oauth_token="));
		try (InputStream in = new URL(page).openStream()) {
			// Takes the digits inside the element with id oauth_pin as the PIN.
			Matcher m = Pattern.compile("id=\"oauth_pin\">(\\d+)<").matcher(new String(in.readAllBytes(), "UTF-8"));
			assertTrue(m.find());
			return m.group(1);
		}
	}

	/** The page's part: the form's user name, then the PIN. */
	static void pageGives(SettingsTwitterLoginActivity tw, String username, String pin) {
		WebView web = tw.findViewById(R.id.wv_twitter_login);
		// Calls the JavaScript interface registered as "EXTRACTDATA" as the page's script would.
		// Idling the main looper runs whatever those calls post.
		SettingsTwitterLoginActivity.ExtractDataFromTwitter page = (SettingsTwitterLoginActivity.ExtractDataFromTwitter) shadowOf(web).getJavascriptInterface("EXTRACTDATA");
		page.processFormData(username);
		page.extractPin(pin);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void linkTwitter() throws Exception {
		registerDevice();
		SettingsAppSettingsActivity settings = launch(SettingsAppSettingsActivity.class);
		SettingsTwitterLoginActivity tw = open(settings, R.id.b_twitter_login, SettingsTwitterLoginActivity.class);
		String pin = twitterPage(tw);
		Semaphore hold = holdTasks();
		pageGives(tw, "annlee", pin);
		assertEquals("", serverUser().twId()); // the screen doesn't wait for the exchange
		hold.release();
		finishTasks();
		assertEquals(app.getString(R.string.toast_pin_success), latestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(tw).getResultCode());
		assertTrue(prefs.getBoolean(PREF_TW_CREATED, false));
		assertEquals("annlee", serverUser().twId());
		// Handing the result back makes the settings screen show the Twitter name.
		returnTo(settings, tw);
		assertEquals("annlee", text(settings, R.id.tv_twitter_username));
	}

	@Test
	public void twitterGivesUpWithoutUserNameAndOnRefusedPin() throws Exception {
		registerDevice();
		SettingsTwitterLoginActivity tw = launch(SettingsTwitterLoginActivity.class);
		// An empty user name ends the screen at once, with no toast and no Twitter flag.
		pageGives(tw, "", twitterPage(tw));
		assertTrue(tw.isFinishing());
		assertNull(latestToast());
		assertFalse(prefs.getBoolean(PREF_TW_CREATED, false));

		tw = launch(SettingsTwitterLoginActivity.class);
		String pin = twitterPage(tw);
		// Sends a PIN that differs from the page's: "1111111" if the page shows "0000000",
		// otherwise "0000000", so the exchange fails.
		pageGives(tw, "annlee", pin.equals("0000000") ? "1111111" : "0000000");
		finishTasks();
		assertTrue(tw.isFinishing());
		assertEquals(app.getString(R.string.toast_tw_fail), latestToast());
		assertNotEquals(Activity.RESULT_OK, shadowOf(tw).getResultCode());
		assertFalse(prefs.getBoolean(PREF_TW_CREATED, false));
		assertEquals("", serverUser().twId());
	}

	@Test
	public void autoUpdateNeedsSocialAccountAndStartsAndStopsPolling() {
		registerDevice();
		SettingsAppSettingsActivity settings = launch(SettingsAppSettingsActivity.class);
		CheckBox cb = settings.findViewById(R.id.cb_auto_update);
		// Cleared so that getNextStartedService sees only services started by this test.
		shadowOf(app).clearStartedServices();
		click(settings, R.id.cb_auto_update);
		// Without a social link, the checkbox is turned back off and nothing is started.
		assertEquals("You must configure a social network to send questions and receive responses", latestToast());
		assertFalse(cb.isChecked());
		assertNull(shadowOf(app).getNextStartedService());

		// Linking Facebook allows auto-update, which then starts polling and, when unchecked,
		// stops it.
		click(settings, R.id.b_facebook_config);
		click(settings, R.id.cb_auto_update);
		assertTrue(cb.isChecked());
		assertTrue(prefs.getBoolean(PREF_AUTO_UPDATE, false));
		assertEquals(ResponsesPollService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		click(settings, R.id.cb_auto_update);
		assertFalse(prefs.getBoolean(PREF_AUTO_UPDATE, false));
		assertEquals(ResponsesPollService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void createCouponAccount() {
		registerDevice();
		SettingsAppSettingsActivity settings = launch(SettingsAppSettingsActivity.class);
		SettingsCreateCouponAccountActivity create = open(settings, R.id.b_app_settings_create_coupon_account, SettingsCreateCouponAccountActivity.class);
		type(create, R.id.et_create_coupon_account_email, EMAIL);
		type(create, R.id.et_create_coupon_account_password, PASS);
		type(create, R.id.et_create_coupon_account_zip, "97205");
		click(create, R.id.b_create_coupon_account_save);
		assertEquals(EMAIL, prefs.getString(PREF_LOGIN, null));
		assertEquals("97205", prefs.getString(PREF_ZIP, null));
		// Logs in on the server with the new credentials to confirm the stored zip code.
		CouponAccount server = serverLogin(EMAIL, PASS);
		assertEquals("97205", server.zipcode());
		assertFalse(prefs.getString(PREF_SESSION_KEY, "").isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		returnTo(settings, create);
		assertEquals(EMAIL, text(settings, R.id.tv_app_settings_email));

		// A second account with the same email is refused, and the screen stays open.
		create = launch(SettingsCreateCouponAccountActivity.class);
		type(create, R.id.et_create_coupon_account_email, EMAIL);
		type(create, R.id.et_create_coupon_account_password, "other");
		click(create, R.id.b_create_coupon_account_save);
		assertEquals("An account with that login already exists", latestToast());
		assertFalse(create.isFinishing());
	}

	@Test
	public void logIn() {
		String old = couponAccount();
		SettingsAppSettingsActivity settings = launch(SettingsAppSettingsActivity.class);
		SettingsLoginCouponAccountActivity login = open(settings, R.id.b_app_settings_login_coupon_account, SettingsLoginCouponAccountActivity.class);
		// The login screen is pre-filled with the stored email and password.
		assertEquals(EMAIL, text(login, R.id.et_login_coupon_account_email));
		assertEquals(PASS, text(login, R.id.et_login_coupon_account_password));
		// An empty password and a wrong one both give the same toast, and the screen stays open.
		type(login, R.id.et_login_coupon_account_password, "");
		click(login, R.id.b_login_coupon_account_save);
		assertEquals("Couldn't log in", latestToast());
		type(login, R.id.et_login_coupon_account_password, "wrong");
		click(login, R.id.b_login_coupon_account_save);
		assertEquals("Couldn't log in", latestToast());
		assertFalse(login.isFinishing());
		type(login, R.id.et_login_coupon_account_password, PASS);
		click(login, R.id.b_login_coupon_account_save);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
		String key = prefs.getString(PREF_SESSION_KEY, "");
		// A successful login stores a new session key in place of the one couponAccount()
		// returned.
		assertNotEquals(old, key);
		assertEquals(0, serverCards(key)); // a live session
		returnTo(settings, login);
		assertEquals(EMAIL, text(settings, R.id.tv_app_settings_email));
	}

	@Test
	public void changePassword() {
		couponAccount();
		SettingsAppSettingsActivity settings = launch(SettingsAppSettingsActivity.class);
		SettingsChangeCouponAccountPasswordActivity change = open(settings, R.id.b_app_settings_change_password, SettingsChangeCouponAccountPasswordActivity.class);
		type(change, R.id.et_change_pass_current_pass, PASS);
		type(change, R.id.et_change_pass_new_pass, "new1");
		// New and confirm differ, so the change is refused. The next attempt matches them but
		// gives a wrong current password.
		type(change, R.id.et_change_pass_new_pass_confirm, "new2");
		click(change, R.id.b_change_password);
		assertEquals("Passwords don't match", latestToast());
		type(change, R.id.et_change_pass_current_pass, "wrong");
		type(change, R.id.et_change_pass_new_pass_confirm, "new1");
		click(change, R.id.b_change_password);
		assertEquals("Current password is incorrect", latestToast());
		assertFalse(change.isFinishing());
		type(change, R.id.et_change_pass_current_pass, PASS);
		click(change, R.id.b_change_password);
		assertTrue(change.isFinishing());
		// The stored password and the server both take the new one.
		assertEquals("new1", prefs.getString(PREF_PASSWORD, null));
		assertTrue(serverLogin(EMAIL, "new1").isLoggedIn());
		returnTo(settings, change);
		assertEquals(EMAIL, text(settings, R.id.tv_app_settings_email));
	}

	@Test
	public void resetPassword() {
		couponAccount();
		Semaphore hold = holdTasks(); // the screen's first refresh waits
		SettingsAppSettingsActivity settings = Robolectric.buildActivity(SettingsAppSettingsActivity.class).setup().get();
		// This click happens while the first refresh is still pending. The later click, after
		// release, opens the reset screen.
		settings.findViewById(R.id.b_app_settings_forgot_password).performClick();
		hold.release();
		finishTasks();
		click(settings, R.id.b_app_settings_forgot_password);
		SettingsResetPasswordActivity reset = launch(nextStarted());
		// The reset screen is pre-filled with the stored login.
		assertEquals(EMAIL, text(reset, R.id.et_login_name));
		click(reset, R.id.b_reset_password);
		assertEquals("A new password has been sent to " + EMAIL, latestToast());
		assertTrue(reset.isFinishing());
		reset = launch(SettingsResetPasswordActivity.class);
		type(reset, R.id.et_login_name, "nobody@example.com");
		click(reset, R.id.b_reset_password);
		assertEquals("No account with that login", latestToast());
		assertFalse(reset.isFinishing());
	}

	static void deleteWith(SettingsAppSettingsActivity settings, String password) {
		click(settings, R.id.b_app_settings_delete_coupon_account);
		((EditText) shadowOf(latestDialog()).getView()).setText(password);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finishTasks();
	}

	@Test
	public void deleteAccount() {
		couponAccount();
		SettingsAppSettingsActivity settings = launch(SettingsAppSettingsActivity.class);
		deleteWith(settings, "wrong");
		assertEquals("Current password is incorrect", latestToast());
		assertEquals(EMAIL, text(settings, R.id.tv_app_settings_email));
		deleteWith(settings, PASS);
		assertEquals("Your coupon account has been deactivated", latestToast());
		assertEquals("", text(settings, R.id.tv_app_settings_email));
		assertFalse(prefs.getBoolean(PREF_CA_LOGGED_IN, true));
		assertEquals("", prefs.getString(PREF_LOGIN, null));
		assertEquals("", prefs.getString(PREF_PASSWORD, null));
		assertFalse(serverLogin(EMAIL, PASS).isLoggedIn());
	}

	static ListView list(Activity a) {
		ListView lv = a.findViewById(R.id.lv_payment_profiles);
		// Measures and lays the list out so that getChildAt returns child rows, since Robolectric
		// draws none otherwise.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	@Test
	public void paymentProfilesListDeleteAndAdd() {
		String session = couponAccount();
		addCard(session, CARD);
		addCard(session, "5555555555554444");
		SettingsPaymentProfilesActivity profiles = launch(SettingsPaymentProfilesActivity.class);
		ListView lv = list(profiles);
		assertEquals(3, lv.getCount()); // two cards and the footer
		assertEquals("Card ending 1111", text(profiles, R.id.tv_payment_profile_title));
		// Clicking the first card opens a confirm dialog, whose positive button deletes the card.
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		layOutBeforeResult(lv, () -> {
			latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle(); // the dialog posts the click
		});
		assertEquals(1, serverCards(session));
		// Lays the list out again after the reload, so its children show the remaining card.
		lv = list(profiles);
		assertEquals(2, lv.getCount());
		assertEquals("Card ending 4444", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_payment_profile_title)).getText().toString());

		SettingsAddPaymentProfileActivity add = open(profiles, R.id.b_new_payment_profile, SettingsAddPaymentProfileActivity.class);
		fillCard(add, "378282246310005");
		click(add, R.id.b_create_payment_profile);
		assertTrue(add.isFinishing());
		// The add screen's result reloads the list, giving two cards plus the footer.
		layOutBeforeResult(lv, () -> shadowOf(profiles).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null));
		assertEquals(3, list(profiles).getCount());
	}

	static void fillCard(Activity add, String number) {
		type(add, R.id.et_add_card_number, number);
		type(add, R.id.et_add_card_month, "12");
		// The expiry year is always the year after the current one, so the card is never expired
		// on any run date.
		type(add, R.id.et_add_card_year, String.valueOf(Year.now().getValue() + 1));
		type(add, R.id.et_add_card_name, "Ann Lee");
		type(add, R.id.et_add_card_code, "123");
	}

	@Test
	public void addPaymentProfile() {
		String session = couponAccount();
		SettingsAddPaymentProfileActivity add = launch(SettingsAddPaymentProfileActivity.class);
		fillCard(add, "4111");
		click(add, R.id.b_create_payment_profile);
		// Sends the same short number to the server directly and expects the toast to show its
		// error message.
		assertEquals(addCard(session, "4111").errorMessage(), latestToast()); // the server's refusal
		assertFalse(add.isFinishing());
		type(add, R.id.et_add_card_number, CARD);
		click(add, R.id.b_create_payment_profile);
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// A valid number finishes the screen with RESULT_OK, and the server now holds one card.
		assertEquals(1, serverCards(session));
	}

	@Test
	public void legalNoticesShowPrivacyThenTermsFromMenu() {
		registerDevice();
		SettingsAppSettingsActivity settings = launch(SettingsAppSettingsActivity.class);
		click(settings, R.id.legal_notices_button);
		LegalNoticesActivity legal = launch(nextStarted());
		// The legal screen opens on the privacy policy, and its menu switches between the terms
		// and the policy.
		assertTrue(text(legal, R.id.text).startsWith("Privacy Policy"));
		shadowOf(legal).clickMenuItem(R.id.terms);
		finishTasks();
		assertTrue(text(legal, R.id.text).startsWith("Terms and Conditions"));
		shadowOf(legal).clickMenuItem(R.id.privacy);
		finishTasks();
		assertTrue(text(legal, R.id.text).startsWith("Privacy Policy"));
	}
}
