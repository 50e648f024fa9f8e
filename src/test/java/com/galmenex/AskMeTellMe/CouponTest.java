/*
 * Drives the coupon screens through Robolectric against StandInServer, launching each activity
 * from the intent the previous one started and handing results back by hand. The helpers follow
 * each UI action with finishTasks, so every AsyncTask it starts has run and delivered before the
 * asserts. Server state is arranged and read back directly through XmlHelper and UrlHelper, so
 * tests check both what is shown and what the server recorded.
 */
package com.galmenex.AskMeTellMe;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galmenex.AskMeTellMe.models.PaymentProfile;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.StandInServer;

/** The coupon screens, each used from its start against the stand-in server, then the rules they rest on. */
public class CouponTest extends AmtmTestCase {

	@Test
	public void zipPromptCarriesOnWithTheTypedZipAndClearsItOnReturn() {
		CouponMainActivity home = launch(CouponMainActivity.class);
		click(home, R.id.b_me_search);
		// An empty zip starts nothing, and the home screen stays.
		answerDialog("", BUTTON_POSITIVE);
		assertNull(nextStarted());

		click(home, R.id.b_me_local);
		answerDialog("97201", BUTTON_POSITIVE);
		// The typed zip is stored before the local list opens; handing the list's result back to
		// home clears it again.
		assertEquals("97201", prefs.getString(PREF_ZIP, null));
		CouponMeLocalActivity local = launch(nextStarted());
		assertEquals("Two Large Pizzas 0.6 mi.", rows(local.findViewById(R.id.lv_me_local)).get(1));
		back(home, local);
		assertNull(prefs.getString(PREF_ZIP, null));

		click(home, R.id.b_me_daily);
		answerDialog("78701", BUTTON_POSITIVE);
		// A second prompt takes a different zip, so the daily coupon shown is the one for 78701.
		assertEquals("Taco Tuesday Platter", text(launch(nextStarted()), R.id.tv_coupon_detail_name));
	}

	@Test
	public void meDailyOpensTheDailyCouponForTheCoordinates() {
		// The GPS fix alone is enough: no zip prompt comes between the click and the started
		// detail screen.
		giveLocation(42.3601, -71.0589);
		click(launch(CouponMainActivity.class), R.id.b_me_daily);
		assertEquals("Yoga and Spa Day", text(launch(nextStarted()), R.id.tv_coupon_detail_name));
	}

	@Test
	public void meLocalListsNearbyCouponsAndReloadsForAPickedArea() {
		giveLocation(45.5152, -122.6784);
		click(launch(CouponMainActivity.class), R.id.b_me_local);
		CouponMeLocalActivity local = launch(nextStarted());
		ListView list = local.findViewById(R.id.lv_me_local);
		// Row 0 is the change-area header, so coupons start at row 1, each with its distance.
		assertEquals(List.of("Change Metro Area", "Two Large Pizzas 0.6 mi.", "Lunch Slice Combo 0.6 mi.", "Coffee Card 1.0 mi."),
				rows(list).subList(0, 4));

		list.getChildAt(0).findViewById(R.id.b_coupon_me_local_change_metro_area).performClick();
		CouponSelectMetroAreaActivity areas = launch(nextStarted());
		tap(areas.findViewById(R.id.lv_metro_areas), 1);
		// The list is laid out after the reload's background work but before its result lands, and
		// must then show the new area's coupons.
		layOutBeforeResult(list, result(local, areas));
		assertEquals("Taco Tuesday Platter 1.0 mi.", rows(list).get(1));
		tap(list, 1);
		// Tapping a coupon row passes that coupon's id, here 107, to the detail screen.
		assertEquals("107", nextStarted().getStringExtra(CouponDetailMainActivity.COUPON_ID));
	}

	@Test
	public void meSearchFindsKeywordsNearbyOrInAPickedArea() {
		giveLocation(45.5152, -122.6784);
		click(launch(CouponMainActivity.class), R.id.b_me_search);
		CouponMeSearchKeywordsActivity keywords = launch(nextStarted());
		// Commas split the keywords and blank pieces are dropped: "pizza", " ", "  slice", ""
		// leave "pizza slice ", each kept word followed by a space.
		CouponMeSearchActivity results = search(keywords, "pizza, ,  slice,");
		assertEquals("pizza slice ", results.getIntent().getStringExtra(CouponMeSearchActivity.KEYWORDS));
		assertEquals(List.of("Two Large Pizzas $20.00", "Lunch Slice Combo $5.00"), rows(results.findViewById(R.id.lv_me_search)));
		// Keywords holding an ampersand still bring back three results.
		assertEquals(3, rows(search(keywords, "lunch&coffee").findViewById(R.id.lv_me_search)).size());

		click(keywords, R.id.b_me_search_change_metro_area);
		// After picking an area, the same kind of search returns that area's single pizza coupon.
		pickArea(keywords, 2);
		ListView list = search(keywords, "pizza").findViewById(R.id.lv_me_search);
		assertEquals(List.of("Family Pizza Night $25.00"), rows(list));
		tap(list, 0);
		assertEquals("111", nextStarted().getStringExtra(CouponDetailMainActivity.COUPON_ID));

		results = search(keywords, "sushi");
		assertEquals(View.VISIBLE, results.findViewById(R.id.tv_me_search_empty).getVisibility());
		assertEquals(View.GONE, results.findViewById(R.id.lv_me_search).getVisibility());
	}

	@Test
	public void myCouponsNeedsALoginThenListsPurchasesAndOpensOneByPurchaseId() {
		CouponMainActivity home = launch(CouponMainActivity.class);
		click(home, R.id.b_my_coupons);
		// Without a coupon account the app shows a toast and opens the settings screen instead of
		// the list.
		assertEquals(app.getString(R.string.coupon_main_prompt_create_ca), latestToast());
		assertEquals(SettingsAppSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

		String key = couponAccount(), card = addCard(key, "4111111111111111").id();
		buy("101", card, key);
		buy("105", card, key);
		// Redeeming 105 on the server makes its row show the redemption date.
		new XmlHelper().redeemCoupon(UrlHelper.getRedeemCouponUrl("105", "3333", key));
		click(home, R.id.b_my_coupons);
		Activity mine = launch(nextStarted());
		ListView list = mine.findViewById(R.id.lv_my_coupons);
		List<String> rows = rows(list);
		// The pattern accepts any yyyy-mm-dd date, so the test does not depend on today's date;
		// the redeemed coupon is listed first.
		assertTrue(rows.get(0), rows.get(0).matches("Swedish Massage VIEW Redeemed on \\d{4}-\\d\\d-\\d\\d"));
		assertEquals("Two Large Pizzas VIEW", rows.get(1));

		tap(list, 1);
		Activity detail = launch(nextStarted());
		// A bought coupon opened from My Coupons shows PURCHASED and its purchase id in place of
		// the remaining count.
		assertEquals("PURCHASED", text(detail, R.id.tv_coupon_detail_quantity_remaining));
		assertEquals("Purchase ID: 5001", text(detail, R.id.tv_coupon_detail_coupon_purchase_id));
		buy("102", card, key);
		// A purchase made while the detail screen is open appears once its result reloads the
		// list, with a layout in between.
		layOutBeforeResult(list, result(mine, detail));
		assertEquals(3, rows(list).size());
	}

	@Test
	public void couponDetailShowsTheCouponItsTabsLikeAndFollow() {
		String key = couponAccount();
		CouponDetailMainActivity d = detail("102");
		// Each field's text in screen order, compared against coupon 102 as the server holds it.
		int[] ids = {R.id.tv_coupon_detail_name, R.id.tv_coupon_detail_subtitle, R.id.tv_coupon_detail_value,
				R.id.tv_coupon_detail_discount, R.id.tv_coupon_detail_savings, R.id.tv_coupon_detail_quantity_remaining,
				R.id.b_coupon_detail_purchase, R.id.tv_coupon_detail_description, R.id.tv_coupon_detail_expiration,
				R.id.tv_coupon_detail_fine_print, R.id.tv_coupon_detail_web_url, R.id.tv_coupon_detail_company_description};
		List<String> shown = new ArrayList<>();
		for (int id : ids) {
			shown.add(text(d, id));
		}
		assertEquals(List.of("Lunch Slice Combo", "Slice, salad and soda", "$10.00", "50%", "$5.00", "8\nREMAINING",
				"Buy Coupon for $5.00", "A slice of the day, a side salad and a fountain soda.", "Expires: 2028-06-30",
				"Weekdays 11am-3pm only.", "http://rosecitypizza.example", "Wood-fired pizza by the slice or the pie since 1998."), shown);
		// The overlay image stays hidden for a coupon that can still be bought.
		assertEquals(View.GONE, d.findViewById(R.id.iv_coupon_detail_overlay).getVisibility());

		int[] tabs = {R.id.cb_coupon_detail_details, R.id.cb_coupon_detail_business_info, R.id.cb_coupon_detail_fine_print};
		// The order moves forward and backward between tabs and clicks tab 0 twice in a row, which
		// must leave it shown; after each click only the matching tab is checked.
		for (int page : new int[] {1, 2, 0, 0, 2, 1}) {
			click(d, tabs[page]);
			assertEquals(page, ((ViewFlipper) d.findViewById(R.id.vf_coupon_detail_embedded)).getDisplayedChild());
			for (int t = 0; t < 3; t++) {
				assertEquals(t == page, ((CheckedTextView) d.findViewById(tabs[t])).isChecked());
			}
		}

		// Like and follow each toggle; the server is read back after each pair of clicks to
		// confirm both changes were sent.
		click(d, R.id.tb_coupon_detail_like);
		click(d, R.id.b_coupon_detail_follow_vendor);
		assertEquals(app.getString(R.string.b_coupon_detail_unfollow), text(d, R.id.b_coupon_detail_follow_vendor));
		assertTrue(server("102", key).isLiked());
		assertTrue(server("102", key).isFollowed());
		click(d, R.id.tb_coupon_detail_like);
		click(d, R.id.b_coupon_detail_follow_vendor);
		assertEquals(app.getString(R.string.b_coupon_detail_follow), text(d, R.id.b_coupon_detail_follow_vendor));
		assertFalse(server("102", key).isLiked());
		assertFalse(server("102", key).isFollowed());

		d = detail("104");
		// Coupon 104 shows the overlay and an Expired button in place of buying.
		assertEquals(View.VISIBLE, d.findViewById(R.id.iv_coupon_detail_overlay).getVisibility());
		assertEquals("Expired", text(d, R.id.b_coupon_detail_purchase));
		// Opened with no coupon id, the screen's visible texts are only "Ask Me Tell Me" and the
		// empty message.
		assertEquals("Ask Me Tell Me No coupon to show.", texts(launch(CouponDetailMainActivity.class).getWindow().getDecorView()));
	}

	@Test
	public void buyConfirmsPasswordTakesAProfileAndIsDeclinedUnlessPaymentsAreAllowed() {
		String key = couponAccount();
		CouponDetailMainActivity d = detail("102");
		click(d, R.id.b_coupon_detail_purchase);
		// A wrong password gives a toast and opens no profile screen.
		answerDialog("wrong", BUTTON_POSITIVE);
		assertEquals("Passwords don't match", latestToast());
		assertNull(nextStarted());

		CouponDetailChoosePaymentProfileActivity choose = choose(d);
		click(choose, R.id.button_new_profile);
		SettingsAddPaymentProfileActivity add = launch(nextStarted());
		String[] card = {"4111111111111111", "12", "2030", "Ann Example", "123"};
		int[] fields = {R.id.et_add_card_number, R.id.et_add_card_month, R.id.et_add_card_year, R.id.et_add_card_name, R.id.et_add_card_code};
		for (int i = 0; i < fields.length; i++) {
			((TextView) add.findViewById(fields[i])).setText(card[i]);
		}
		click(add, R.id.b_create_payment_profile);
		ListView list = choose.findViewById(R.id.list);
		// The new card reaches the chooser through the add screen's result; the list then holds it
		// plus the add row.
		layOutBeforeResult(list, result(choose, add));
		assertEquals(List.of("Card ending 1111", "Add Payment Profile"), rows(list));

		tap(list, 0);
		answerDialog(null, BUTTON_POSITIVE);
		// Payments are not yet allowed on the server, so the purchase is declined: the chooser
		// closes, the detail stays open and the server records no purchase.
		assertEquals("The payment was declined", latestToast());
		assertTrue(choose.isFinishing());
		back(d, choose);
		assertFalse(d.isFinishing());
		assertFalse(server("102", key).hasBeenPurchased());

		// Once payments are allowed, the same flow succeeds and the detail finishes with
		// RESULT_OK.
		StandInServer.allowPayments(true);
		choose = choose(d);
		tap(choose.findViewById(R.id.list), 0);
		answerDialog(null, BUTTON_POSITIVE);
		assertEquals("You have purchased this coupon", latestToast());
		back(d, choose);
		assertTrue(d.isFinishing());
		assertEquals(RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(List.of("Lunch Slice Combo VIEW"), rows(launch(CouponMyCouponsActivity.class).findViewById(R.id.lv_my_coupons)));
	}

	@Test
	public void buyWithoutLoginGoesOnToPaymentProfilesAfterLoggingIn() {
		registerDevice();
		// The account exists on the server, but nothing is stored in preferences, so the app
		// treats the user as logged out.
		new XmlHelper().getCouponAccount(UrlHelper.getRegisterCouponAccountUrl(EMAIL, PASS, ",,97201", deviceString()));
		CouponDetailMainActivity d = detail("102");
		click(d, R.id.b_coupon_detail_purchase);
		SettingsAppSettingsActivity settings = launch(nextStarted());
		click(settings, R.id.b_app_settings_login_coupon_account);
		SettingsLoginCouponAccountActivity login = launch(nextStarted());
		((TextView) login.findViewById(R.id.et_login_coupon_account_email)).setText(EMAIL);
		((TextView) login.findViewById(R.id.et_login_coupon_account_password)).setText(PASS);
		click(login, R.id.b_login_coupon_account_save);
		back(settings, login);
		settings.finish();
		back(d, settings);
		// After logging in and backing out of settings, the detail screen goes straight on to the
		// chooser for the same coupon.
		Intent choose = nextStarted();
		assertEquals(CouponDetailChoosePaymentProfileActivity.class.getName(), choose.getComponent().getClassName());
		assertEquals("102", choose.getStringExtra(CouponDetailChoosePaymentProfileActivity.COUPON_ID));
	}

	@Test
	public void redeemTakesTheVendorPin() {
		String key = couponAccount();
		buy("105", addCard(key, "4111111111111111").id(), key);
		CouponDetailMainActivity d = detail("105");
		assertEquals("Redeem Coupon", text(d, R.id.b_coupon_detail_purchase));
		click(d, R.id.b_coupon_detail_purchase);
		answerDialog("9999", BUTTON_POSITIVE);
		assertEquals("The PIN is not correct", latestToast());
		assertFalse(server("105", key).hasBeenRedeemed());

		d = detail("105");
		click(d, R.id.b_coupon_detail_purchase);
		// The correct PIN finishes the screen with RESULT_OK; reopening it shows the coupon
		// redeemed with the overlay.
		answerDialog("3333", BUTTON_POSITIVE);
		assertTrue(d.isFinishing());
		assertEquals(RESULT_OK, shadowOf(d).getResultCode());
		d = detail("105");
		assertEquals("Redeemed", text(d, R.id.b_coupon_detail_purchase));
		assertEquals(View.VISIBLE, d.findViewById(R.id.iv_coupon_detail_overlay).getVisibility());
	}

	@Test
	public void directionsCentreTheMapOnTheCouponWithOnePin() {
		CouponDetailMainActivity d = detail("101");
		click(d, R.id.cb_coupon_detail_business_info);
		click(d, R.id.b_coupon_detail_directions);
		MapView map = launch(nextStarted()).findViewById(R.id.mv_coupon_tab_directions);
		GeoPoint centre = map.getMapCenter();
		// Degrees are turned into the microdegree integers GeoPoint uses, truncated by the int
		// cast.
		assertEquals((int) (45.5231 * 1E6), centre.getLatitudeE6());
		assertEquals((int) (-122.6765 * 1E6), centre.getLongitudeE6());
		assertEquals(16, map.getZoomLevel());
		assertEquals(1, map.getOverlays().size());
		assertEquals(1, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
	}

	// ---------------------------------------------------------------- rules the screens rest on

	@Test
	public void recycledPaymentProfileRowTakesTheProfileItIsBoundTo() {
		String key = couponAccount();
		addCard(key, "4111111111111111");
		String second = addCard(key, "5555555555554444").id();
		Intent i = new Intent(app, CouponDetailChoosePaymentProfileActivity.class).putExtra(CouponDetailChoosePaymentProfileActivity.COUPON_ID, "101");
		CouponDetailChoosePaymentProfileActivity choose = launch(i);
		ListView list = choose.findViewById(R.id.list);
		// Row 0's view is passed as the convert view for position 1, so the adapter must rebind it
		// to the second card.
		View row = choose.couponsPaymentAdapter.getView(1, list.getChildAt(0), list);
		assertEquals("Card ending 4444", texts(row));
		// The holder's id must follow the rebinding too, not keep the first card's id.
		assertEquals(second, ((PaymentProfileAdapter.ViewHolder) row.getTag()).id);
		choose.paymentProfiles.add(new PaymentProfile());
		// Rebinding the row to a profile with no fields set must leave no text from the card it
		// showed before.
		assertEquals("", texts(choose.couponsPaymentAdapter.getView(2, row, list)));
	}

	@Test
	public void couponListReadsOnPastCouponsThatFailToParse() throws Exception {
		File feed = File.createTempFile("coupons", ".xml");
		Files.writeString(feed.toPath(), "<coupons><coupon><id>1</id><coupon-image-url></coupon-image-url><name>A</name></coupon>"
				+ "<coupon><id>2</id><calc-quantity-remaining>many</calc-quantity-remaining><name>B</name></coupon>"
				+ "<coupon><id>3</id><name>C</name></coupon></coupons>");
		// Coupon 1 has an empty image URL and coupon 2 a non-numeric quantity; both are skipped,
		// and parsing goes on to C.
		List<com.galmenex.AskMeTellMe.models.Coupon> coupons = new XmlHelper().getCouponsArray(feed.toURI().toURL());
		assertEquals(1, coupons.size());
		assertEquals("C", coupons.get(0).name());
	}

	@Test
	public void meLocalWithNothingNearShowsTheEmptyViewWhoseButtonChangesTheArea() {
		// With no location given, the local list is empty and its empty view is shown.
		CouponMeLocalActivity local = launch(CouponMeLocalActivity.class);
		View empty = local.findViewById(R.id.coupon_me_local_empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		empty.findViewById(R.id.b_coupon_me_local_change_metro_area).performClick();
		pickArea(local, 2);
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals("Yoga and Spa Day 0.6 mi.", rows(local.findViewById(R.id.lv_me_local)).get(1));
	}

	@Test
	public void savedZipCountsAsALocationOnlyWhileLoggedIn() {
		prefs.edit().putString(PREF_ZIP, "78701").commit();
		click(launch(CouponMainActivity.class), R.id.b_me_daily);
		// The saved zip alone is ignored while logged out, so nothing is started.
		assertNull(nextStarted());
		couponAccount();
		click(launch(CouponMainActivity.class), R.id.b_me_daily);
		// couponAccount logs in and also overwrites the zip with 97201, so the daily coupon found
		// is the one for that zip.
		assertEquals("101", nextStarted().getStringExtra(CouponDetailMainActivity.COUPON_ID));
	}

	// ---------------------------------------------------------------- helpers

	private void buy(String couponId, String profileId, String key) {
		// Payments are allowed only around this one purchase, so later steps see declines unless a
		// test allows them itself.
		StandInServer.allowPayments(true);
		assertFalse(new XmlHelper().purchaseCoupon(UrlHelper.getPurchaseCouponUrl(couponId, profileId, key), app).hasError());
		StandInServer.allowPayments(false);
	}

	private static com.galmenex.AskMeTellMe.models.Coupon server(String couponId, String key) {
		// Reads the coupon as the server holds it for this session, including the liked, followed,
		// purchased and redeemed flags the tests check.
		return new XmlHelper().getCoupon(UrlHelper.getCouponUrl(couponId, key));
	}

	private CouponDetailMainActivity detail(String couponId) {
		return launch(new Intent(app, CouponDetailMainActivity.class).putExtra(CouponDetailMainActivity.COUPON_ID, couponId));
	}

	/** Buy button, the right password, then the payment profile screen it opens. */
	private CouponDetailChoosePaymentProfileActivity choose(CouponDetailMainActivity d) {
		click(d, R.id.b_coupon_detail_purchase);
		answerDialog("secret1", BUTTON_POSITIVE);
		return launch(nextStarted());
	}

	private CouponMeSearchActivity search(CouponMeSearchKeywordsActivity keywords, String text) {
		((TextView) keywords.findViewById(R.id.et_me_search_keywords)).setText(text);
		click(keywords, R.id.b_me_search_keywords);
		return launch(nextStarted());
	}

	/** Opens the area list the caller started, picks a row and hands the result back. */
	private void pickArea(Activity caller, int row) {
		CouponSelectMetroAreaActivity areas = launch(nextStarted());
		tap(areas.findViewById(R.id.lv_metro_areas), row);
		back(caller, areas);
	}

	private static void back(Activity caller, Activity callee) {
		result(caller, callee).run();
		finishTasks();
	}

	/** Hands the callee's result to the caller, leaving the tasks this starts unfinished. */
	private static Runnable result(Activity caller, Activity callee) {
		// Returned as a Runnable so that layOutBeforeResult can deliver it after a layout of its
		// own.
		return () -> shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		finishTasks();
	}

	private static void tap(ListView list, int position) {
		// getChildAt takes a child index, so position matches the row only while the list is
		// scrolled to the top.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		finishTasks();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Only rows laid out as children are read, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)));
		}
		return rows;
	}

	/** The non-empty texts the user sees in a view, in order. */
	private static String texts(View v) {
		String s = "";
		if (v.getVisibility() == View.VISIBLE) {
			// Texts join depth first with single spaces, and trim drops the space an empty or
			// hidden child would leave; a group with children "A", "" and "B" gives "A B".
			s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				s = (s + " " + texts(((ViewGroup) v).getChildAt(i))).trim();
			}
		}
		return s;
	}
}
