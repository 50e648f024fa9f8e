package com.galmenex.AskMeTellMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.galmenex.AskMeTellMe.models.Coupon;
import com.galmenex.AskMeTellMe.models.CouponAccount;
import com.galmenex.AskMeTellMe.models.PaymentProfile;
import com.galmenex.AskMeTellMe.models.Question;

import java.util.ArrayList;

import org.junit.Test;

import standin.StandInServer;

/**
 * Opens every activity of the manifest with the extras its callers give, with data on the server
 * so that lists, headers and details are filled: a missing or mis-typed view or resource fails it.
 */
public class ScreensTest extends AmtmTestCase {

	@Test
	public void everyScreenOpensWithItsViews() throws Exception {
		registerDevice();
		prefs.edit().putBoolean(PREF_CONDITIONS, true).putBoolean(PREF_FB_CREATED, true).commit();
		XmlHelper xml = new XmlHelper();

		assertTrue(UrlHelper.postNewQuestion("where is good pizza", deviceString()));
		assertTrue(UrlHelper.postNewQuestion("any spa nearby", deviceString()));
		ArrayList<Question> open = xml.getQuestions(UrlHelper.getOpenQuestionsUrl(deviceString(), ",,97201"));
		assertEquals(2, open.size());
		String openId = open.get(0).id();
		String closedId = open.get(1).id();
		assertTrue(UrlHelper.closeQuestion(closedId, deviceString()));

		CouponAccount ca = xml.getCouponAccount(UrlHelper.getRegisterCouponAccountUrl("ann@example.com", "secret", ",,97201", deviceString()));
		assertTrue(ca.isLoggedIn());
		prefs.edit().putString(PREF_SESSION_KEY, ca.sessionKey()).putBoolean(PREF_CA_LOGGED_IN, true)
				.putString(PREF_LOGIN, "ann@example.com").putString(PREF_PASSWORD, "secret").putString(PREF_ZIP, "97201").commit();
		PaymentProfile card = new PaymentProfile();
		card.sessionKey(ca.sessionKey());
		card.cardNumber("4111111111111111");
		card.cardExpirationMonth("12");
		card.cardExpirationYear("2030");
		card.cardNameOnCard("Ann Example");
		card.cardCode("123");
		card = xml.newPaymentProfile(UrlHelper.newPaymentProfileUrl(card), app);
		assertTrue(card.wasCreated());
		StandInServer.allowPayments(true);
		Coupon bought = xml.purchaseCoupon(UrlHelper.getPurchaseCouponUrl("101", card.id(), ca.sessionKey()), app);
		assertFalse(bought.hasError());

		PackageManager pm = app.getPackageManager();
		ActivityInfo[] activities = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		assertEquals(28, activities.length);
		for (ActivityInfo info : activities) {
			Intent i = new Intent().setClassName(app, info.name);
			i.putExtra(CouponDetailMainActivity.COUPON_ID, "101");
			i.putExtra(CouponDetailChoosePaymentProfileActivity.COUPON_ID, "101");
			i.putExtra(CouponDirectionsActivity.COUPON_DIRECTIONS_LATITUDE, 45523100);
			i.putExtra(CouponDirectionsActivity.COUPON_DIRECTIONS_LONGITUDE, -122676500);
			i.putExtra(CouponMeSearchActivity.KEYWORDS, "pizza");
			i.putExtra(QuestionOpenResponsesActivity.QUESTION_ID, openId);
			i.putExtra(QuestionNewFollowupActivity.QUESTION_ID, openId);
			i.putExtra(QuestionRelatedCouponsActivity.QUESTION_ID, openId);
			i.putExtra(QuestionClosedResponsesActivity.QUESTION_ID, closedId);
			Activity a = launch(i);
			assertNotNull(info.name, a.getWindow().getDecorView().findViewById(android.R.id.content));
		}
		Intent byPurchase = new Intent(app, CouponDetailMainActivity.class).putExtra(CouponDetailMainActivity.COUPON_PURCHASE_ID, bought.couponPurchaseId());
		assertNotNull(launch(byPurchase).findViewById(R.id.tv_coupon_detail_coupon_purchase_id));
	}
}
