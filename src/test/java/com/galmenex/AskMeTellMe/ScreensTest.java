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

		String key = couponAccount();
		PaymentProfile card = addCard(key, "4111111111111111");
		assertTrue(card.wasCreated());
		StandInServer.allowPayments(true);
		Coupon bought = xml.purchaseCoupon(UrlHelper.getPurchaseCouponUrl("101", card.id(), key), app);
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
