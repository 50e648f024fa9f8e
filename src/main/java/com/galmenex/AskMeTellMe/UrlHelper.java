/*
 * Builds the request addresses of a question, account and coupon web service on one fixed host,
 * and for some actions sends the request at once. Methods returning boolean or void assemble a URI
 * and pass it to connect, which opens an HttpURLConnection and reports true only for status 200;
 * methods returning URL leave the fetch to their caller. Every method stores its work in the
 * static fields uri and url, which all calls share, so a returned URL or a sent request is
 * whatever those fields hold at that moment. Query values are escaped in one of two ways:
 * string-built addresses run each value through encode, while the five-argument URI constructor
 * quotes only characters that are illegal in a query.
 */
package com.galmenex.AskMeTellMe;

import android.util.Log;

import com.galmenex.AskMeTellMe.models.PaymentProfile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public final class UrlHelper implements AmtmConstants {
	/**
	 * Scheme names are passed to the URI constructor or joined with "://" for string-built
	 * addresses; SERVER is the host of every request.
	 */
	private static final String HTTP = "http";
	private static final String HTTPS = "https";
	private static final String SERVER = "service.questions-app.example";
	/**
	 * Last URI built by any method; a failed build leaves the previous value in place.
	 */
	private static URI uri;

	/**
	 * Last URL produced by a getter or by connect. Getters return this field, so after a failed
	 * build they return an earlier URL, or null if none was made yet.
	 */
	private static URL url;

	public static boolean postNewQuestion(String questionText,
			String deviceString) {
		try {
			// Built as one string for the single-argument constructor, with values already escaped
			// by encode; "Tom & Jerry" becomes "Tom%20%26%20Jerry", so the '&' cannot start a new
			// parameter.
			uri = new URI(HTTP + "://" + SERVER + "/questions.xml?" + String.format(
					"question=%s&device_string=%s", encode(questionText), encode(deviceString)));
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
			// Returning here sends nothing and leaves uri as the previous call set it.
			return false;
		}
		return connect(uri);
	}

	public static boolean postNewQuestionWithLocation(double latitude,
			double longitude, String questionText, String deviceString) {
		try {
			// Locale.US keeps '.' as the decimal separator, and %f prints six decimals, so
			// latitude 40.5 becomes "40.500000"; a comma locale would give "40,500000".
			uri = new URI(HTTP + "://" + SERVER + "/questions.xml?" +
					String.format(Locale.US,
							"latitude=%f&longitude=%f&question=%s&device_string=%s",
							latitude, longitude, encode(questionText), encode(deviceString)));
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
			return false;
		}
		return connect(uri);
	}

	public static boolean closeQuestion(String questionId, String deviceString) {
		try {
			// The five arguments are scheme, host, path, query and fragment. The constructor
			// quotes illegal characters, so a space becomes %20, but it leaves '&' and '=' as they
			// are. deviceString must contain neither if it is to stay one parameter.
			uri = new URI(HTTP, SERVER, String.format(
					"/questions/%s/close.xml", questionId), "device_string="
					+ deviceString, null);
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
			return false;
		}
		return connect(uri);
	}

	public static boolean deactivateQuestion(String questionId,
			String deviceString) {
		try {
			// Same shape as closeQuestion; only the last path segment differs, and the answer is
			// reduced to connect's 200 check.
			uri = new URI(HTTP, SERVER, String.format(
					"/questions/%s/deactivate.xml", questionId),
					"device_string=" + deviceString, null);
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
			return false;
		}
		return connect(uri);
	}

	public static boolean putLikeResponse(String questionId,
			String responseId, String deviceString) {
		try {
			// questionId and responseId fill the two path segments in that order.
			uri = new URI(HTTP, SERVER, String.format(
					"/questions/%s/responses/%s/mark.xml", questionId,
					responseId), "device_string=" + deviceString, null);
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
			return false;
		}
		return connect(uri);
	}

	public static boolean putUnlikeResponse(String questionId,
			String responseId, String deviceString) {
		try {
			// Mirrors putLikeResponse with the unmark segment.
			uri = new URI(HTTP, SERVER, String.format(
					"/questions/%s/responses/%s/unmark.xml", questionId,
					responseId), "device_string=" + deviceString, null);
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
			return false;
		}
		return connect(uri);
	}

	public static boolean postFollowup(String followupText, String questionId,
			String deviceString) {
		try {
			// Only the two query values pass through encode; questionId enters the path raw, so an
			// id with a space makes the single-argument constructor throw, and the catch below
			// handles it.
			uri = new URI(HTTP + "://" + SERVER + String.format(
					"/questions/%s/followups.xml?", questionId) + String.format(
					"followup=%s&device_string=%s", encode(followupText), encode(deviceString)));
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
			return false;
		}
		return connect(uri);
	}

	public static URL getQuestionUrl(String questionId, String deviceString,
			String geostring) {
		try {
			// A null deviceString or geostring is formatted as the text "null".
			uri = new URI(HTTP, SERVER, String.format("/questions/%s.xml",
					questionId), String.format("device_string=%s&geostring=%s",
					deviceString, geostring), null);
			// toURL throws MalformedURLException only when no handler exists for the scheme.
			// Either exception is logged, and url keeps its earlier value.
			url = uri.toURL();
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getOpenQuestionsUrl(String deviceString, String geostring) {
		try {
			// Same query as getQuestionUrl, but with a fixed path and no id.
			uri = new URI(HTTP, SERVER, "/questions/open.xml", String.format(
					"device_string=%s&geostring=%s", deviceString, geostring),
					null);
			url = uri.toURL();
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getClosedQuestionsUrl(String deviceString) {
		try {
			// Takes only the device string; unlike the open list, it sends no geostring.
			uri = new URI(HTTP, SERVER, "/questions/closed.xml",
					"device_string=" + deviceString, null);
			url = uri.toURL();
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getResponsesUrlForReading(String questionId,
			String deviceString, String geostring) {
		try {
			// mark_as_read=1 is what sets this apart from getResponsesUrlForPolling, which builds
			// the same path without that flag and without geostring.
			uri = new URI(HTTP, SERVER, String.format(
					"/questions/%s/responses.xml", questionId),
					"mark_as_read=1&device_string=" + deviceString
							+ "&geostring=" + geostring, null);
			url = uri.toURL();
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getResponsesUrlForPolling(String questionId,
			String deviceString) {
		try {
			uri = new URI(HTTP, SERVER, String.format(
					"/questions/%s/responses.xml", questionId),
					"device_string=" + deviceString, null);
			url = uri.toURL();
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getFacebookLoginUrl(String fb_access_token,
			String deviceString) {
		try {
			// Sent over https. The token is appended raw, and the constructor escapes only illegal
			// characters in it.
			uri = new URI(
					HTTPS,
					SERVER,
					"/user/register_credentials_facebook.xml",
					"fb_access_token=" + fb_access_token + "&device_string="
							+ deviceString, null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getTwitterLoginUrl(String username,
			String oauth_access_key, String oauth_access_secret,
			String deviceString) {
		try {
			// The four values are formatted raw into the query in this fixed order, and the
			// request goes over https.
			uri = new URI(
					HTTPS,
					SERVER,
					"/user/register_credentials_twitter.xml",
					String.format(
							"username=%s&oauth_access_key=%s&oauth_access_secret=%s&device_string=%s",
							username, oauth_access_key, oauth_access_secret,
							deviceString), null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getUserInfoUrl(String deviceString) {
		try {
			// The device string alone identifies the user here, over plain http.
			uri = new URI(HTTP, SERVER, "/user.xml", "device_string="
					+ deviceString, null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getRegisterCouponAccountUrl(String login,
			String password, String geostring, String device_string) {
		try {
			// Every value goes through encode, so a password such as "p&ss%" arrives as
			// "p%26ss%25" rather than splitting the query or being read as an escape.
			uri = new URI(HTTPS + "://" + SERVER +
					"/coupon_accounts/new.xml?" + String.format(
							"login=%s&password=%s&geostring=%s&device_string=%s", encode(login), encode(password), encode(geostring), encode(device_string)));
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getLoginCouponAccountUrl(String login, String password, String device_string) {
		try {
			// Same escaping as registration, with no geostring; the path differs.
			uri = new URI(HTTPS + "://" + SERVER +
					"/coupon_account_session_keys/new.xml?" +
					String.format("login=%s&password=%s&device_string=%s", encode(login), encode(password), encode(device_string)));
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getChangeCouponAccountPasswordUrl(String session_key,
			String current_password, String new_password) {
		try {
			// The session key and both passwords are each escaped by encode before joining.
			uri = new URI(
					HTTPS + "://" +
					SERVER +
					"/coupon_accounts/change_user_password.xml?" +
					String.format("session_key=%s&current_password=%s&new_password=%s", encode(session_key), encode(current_password), encode(new_password)));
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}
	
	public static URL getDeleteCouponAccountUrl(String session_key,
			String current_password) {
		try {
			// Takes the current password and session key, escaped the same way.
			uri = new URI(
					HTTPS + "://" +
					SERVER +
					"/coupon_accounts/deactivate.xml?" +
					String.format("session_key=%s&current_password=%s", encode(session_key), encode(current_password)));
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}
	
	public static URL getRefreshPaymentProfilesUrl(String session_key) {
		try {
			// Only the session key is sent, through the five-argument constructor.
			uri = new URI(HTTPS, SERVER,
					"/coupon_account_payment_profiles.xml", "session_key="
							+ session_key, null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL newPaymentProfileUrl(PaymentProfile pp) {
		try {
			// Each PaymentProfile value passes through encode, so a null field is sent as the text
			// "null" rather than failing. The six parameters follow the fixed order of the format
			// string.
			uri = new URI(
					HTTPS + "://" +
					SERVER +
					"/coupon_account_payment_profiles/new.xml?" +
					String.format(
							"session_key=%s&card_number=%s&card_expiration_month=%s&card_expiration_year=%s&card_name_on_card=%s&card_code=%s",
							encode(pp.sessionKey()), encode(pp.cardNumber()),
							encode(pp.cardExpirationMonth()), encode(pp.cardExpirationYear()),
							encode(pp.cardNameOnCard()), encode(pp.cardCode())));
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static void removePaymentProfile(String id, String session_key) {
		try {
			// id is concatenated into the path; the constructor quotes only characters illegal
			// there.
			uri = new URI(HTTPS, SERVER,
					"/coupon_account_payment_profiles/" + id + "/remove.xml",
					"session_key=" + session_key, null);
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		}
		// Runs even when the build above failed, in which case it sends whatever uri still holds
		// from an earlier call. The boolean result is dropped.
		connect(uri);
	}

	public static URL getCouponUrl(String couponId, String session_key) {
		try {
			// couponId fills the path; session_key is the only query value.
			uri = new URI(HTTPS, SERVER, String.format(
					"/coupons/%s.xml", couponId), "session_key=" + session_key,
					null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getPurchasedCouponUrl(String couponPurchaseId,
			String session_key) {
		try {
			// Same pattern as getCouponUrl under the coupon_purchases path.
			uri = new URI(HTTPS, SERVER, String.format(
					"/coupon_purchases/%s.xml", couponPurchaseId),
					"session_key=" + session_key, null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getMyCouponsUrl(String session_key) {
		try {
			// Lists the purchases for the session with no id in the path.
			uri = new URI(HTTPS, SERVER,
					"/coupon_purchases.xml", "session_key=" + session_key, null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getMeDailyUrl(String session_key, String geostring) {
		try {
			// geostring is joined raw after session_key; the constructor escapes only illegal
			// characters.
			uri = new URI(HTTPS, SERVER,
					"/coupons/me_daily.xml", "session_key=" + session_key + "&geostring=" + geostring, null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getMeSearchUrl(String keywords, String session_key, String geostring) {
		try {
			// The keywords are escaped, so "pizza & beer" becomes "pizza%20%26%20beer" and stays
			// one value.
			uri = new URI(HTTPS + "://" + SERVER +
					"/coupons/me_keyword.xml?" + "keywords=" + encode(keywords) + "&session_key=" + encode(session_key) + "&geostring=" + encode(geostring));
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}
	
	public static URL getMeLocalUrl(String session_key, String geostring) {
		try {
			// Same query as getMeDailyUrl; only the path differs.
			uri = new URI(HTTPS, SERVER,
					"/coupons/me_local.xml", "session_key=" + session_key + "&geostring=" + geostring, null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}
	
	public static URL getMetroAreasUrl() {
		try {
			// A null query and fragment leave the URL with no '?' at all. This address goes over
			// http.
			uri = new URI(HTTP, SERVER,
					"/areas/available", null, null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static boolean putFollowVendor(String vendorId, String session_key, String device_string) {
		try {
			// The path has no .xml suffix, unlike most others, and both the session key and device
			// string are sent.
			uri = new URI(HTTPS, SERVER, String.format("/vendors/%s/follow", vendorId), "session_key=" + session_key + "&device_string=" + device_string, null);
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
			return false;
		}
		return connect(uri);
	}
	
	public static boolean putUnfollowVendor(String vendorId, String session_key) {
		try {
			// Sends only the session key, not the device string that putFollowVendor adds.
			uri = new URI(HTTPS, SERVER, String.format("/vendors/%s/unfollow", vendorId), "session_key=" + session_key, null);
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
			return false;
		}
		return connect(uri);
	}
	
	public static URL getVendorAnnouncementsUrl(String session_key, String geostring) {
		try {
			// Both values are formatted raw into the query.
			uri = new URI(HTTPS, SERVER, "/coupons/announcements.xml", String.format("session_key=%s&geostring=%s", session_key, geostring), null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getRelatedCouponsUrl(String questionId,
			String device_string, String session_key, String geostring) {
		try {
			// Three values, unescaped, in the order of the format string.
			uri = new URI(HTTPS, SERVER, String.format("/questions/%s/related_coupons.xml", questionId), String.format("device_string=%s&session_key=%s&geostring=%s", device_string, session_key, geostring), null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getPurchaseCouponUrl(String couponId, String ppId,
			String session_key) {
		try {
			// ppId is sent as payment_profile_id alongside the session key.
			uri = new URI(HTTPS, SERVER, String.format(
					"/coupons/%s/purchase.xml", couponId), String.format(
					"payment_profile_id=%s&session_key=%s",
					ppId, session_key), null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static URL getRedeemCouponUrl(String couponId, String pin_code,
			String session_key) {
		try {
			// couponId fills the coupon_purchases path segment, and pin_code travels in the query.
			uri = new URI(HTTPS, SERVER, String.format(
					"/coupon_purchases/%s/redeem.xml", couponId), String.format(
					"pin_code=%s&session_key=%s", pin_code, session_key), null);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}
	
	public static URL getResetPasswordUrl(String login) {
		try {
			// With no arguments, String.format returns its pattern unchanged. This request goes
			// over http, unlike the other coupon_accounts addresses.
			uri = new URI(HTTP + "://" + SERVER + String.format(
					"/coupon_accounts/reset_password?") + String.format(
					"login=%s", encode(login)));
			url = uri.toURL();
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		}
		return url;
	}

	public static void likeCoupon(String couponId, String device_string,
			String session_key) {
		try {
			// Fire-and-forget: no result reaches the caller.
			uri = new URI(HTTPS, SERVER, String.format(
					"/coupons/%s/like.xml", couponId), String.format(
					"device_string=%s&session_key=%s", device_string,
					session_key), null);
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		}
		// As in removePaymentProfile, this runs after a failed build with the uri left by an
		// earlier call.
		connect(uri);
	}

	public static void unlikeCoupon(String couponId, String device_string,
			String session_key) {
		try {
			// Mirrors likeCoupon with the unlike segment.
			uri = new URI(HTTPS, SERVER, String.format(
					"/coupons/%s/unlike.xml", couponId), String.format(
					"device_string=%s&session_key=%s", device_string,
					session_key), null);
		} catch (URISyntaxException e) {
			Log.d("AMTM", e.toString());
		}
		// Again runs regardless of the build result and discards connect's answer.
		connect(uri);
	}

	// A value escaped for a query, so that '&', '=', '+' and '%' typed in it stay part of it. A
	// null value is sent as "null", as the formatted queries send it.
	private static String encode(String value) throws URISyntaxException {
		try {
			// URLEncoder turns a space into '+' and a literal '+' into %2B, so the replace touches
			// only spaces. For example, "a+b c" becomes "a%2Bb+c" and then "a%2Bb%20c".
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Rethrown as URISyntaxException so callers need only the catch they already have;
			// UTF-8 support is required of every Java platform.
			throw new URISyntaxException(value, e.toString());
		}
	}

	// Issues the request and reports whether the server answered with HTTP 200.
	public static boolean connect(URI uri) {
		boolean result = false;
		try {
			// Also overwrites the shared url field, so a later getter that fails returns this
			// request's URL.
			url = uri.toURL();
			// openConnection sends nothing yet; the request goes out, as a GET by default, when
			// getResponseCode is called.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only exactly 200 counts, so 201 or 204 yield false.
			result = (conn.getResponseCode() == 200);
			// Reached only when a status was read; an exception skips straight to the catch, and
			// result stays false.
			conn.disconnect();
		} catch (MalformedURLException e) {
			Log.d("AMTM", e.toString());
		} catch (IOException e) {
			Log.d("AMTM", e.toString());
		}
		return result;
	}
}
