/*
 * Downloads XML documents from the service and turns them into the app's model objects: lists or
 * single records of questions, responses, coupons, payment profiles and areas, plus a user and a
 * coupon account. Each public method opens a stream, either a plain URL stream or an HTTPS client
 * that gets up to three attempts. It then points the shared pull parser at that stream and steps
 * onto the root element. From there it either reads the root's children as one record or hands
 * each child element to a private parse method as one record. The record parsers match child tag
 * names against the string constants, pass each element's text to the model's setter and skip
 * unknown tags, while parse and I/O failures are logged and become empty lists, null records or
 * partly filled objects.
 */
package com.galmenex.AskMeTellMe;

import android.content.Context;
import android.util.Log;

import com.galmenex.AskMeTellMe.models.Area;
import com.galmenex.AskMeTellMe.models.Coupon;
import com.galmenex.AskMeTellMe.models.CouponAccount;
import com.galmenex.AskMeTellMe.models.PaymentProfile;
import com.galmenex.AskMeTellMe.models.Question;
import com.galmenex.AskMeTellMe.models.Response;
import com.galmenex.AskMeTellMe.models.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlHelper implements AmtmConstants {
	/**
	 * Cached copy of the pull parser's start-tag event code; each loop compares nextTag()'s result
	 * with it to tell a child element from the closing tag of its parent.
	 */
	private final int START_TAG = XmlPullParser.START_TAG;
	
	/**
	 * Created once in the constructor with namespace handling off, so getName() returns tag names
	 * as written and can match the hyphenated constants below. If creation fails it stays null,
	 * newPullParser() then throws, and the URL-based methods catch that and return their empty or
	 * null result.
	 */
	private XmlPullParserFactory factory;
	/**
	 * Shared parser, replaced by a fresh one at the start of every public method and handed to the
	 * parse helpers; because one field holds it, an instance reads one document at a time.
	 */
	private XmlPullParser parser;
	
	/**
	 * Tag names of the child elements; getName() must equal them exactly, case included. The
	 * trailing notes name the model a tag feeds, but ID, NAME, CITY, ERROR_CODE, ERROR_MESSAGE,
	 * LATITUDE and LONGITUDE are matched by more than one record parser.
	 */
	private final String ID               				= "id";
	private final String CREATED_AT_PRETTY    			= "created-at-pretty";
	private final String ERROR_CODE    					= "error-code";
	private final String ERROR_MESSAGE    				= "error-message";
	private final String NAME    						= "name";
	private final String CITY    						= "city";
	private final String LATITUDE    					= "latitude";
	private final String LONGITUDE    					= "longitude";
	
	private final String RESPONSE_COUNT    				= "response-count"; // Question
	
	private final String UNREAD_RESPONSES				= "unread-responses"; // Question
	private final String QUESTION_TEXT    				= "question-text"; // Question
	private final String COUPON_ID    					= "coupon-id"; // Question
	
	private final String QUESTION_ID    				= "question-id"; // Response
	private final String SERVICE_NAME    				= "service-name"; // Response
	private final String RESPONSE_TEXT    				= "response-text"; // Response
	private final String MARKED    						= "marked"; // Response
	private final String RESPONDER_NAME    				= "responder-name"; // Response
	
	private final String ACCOUNT_FB_ID    				= "account-FB-id"; // User
	private final String ACCOUNT_TW_ID    				= "account-TW-id"; // User

	private final String RESULT_CODE    				= "result-code"; // CouponAccount
	private final String RESULT_MESSAGE    				= "result-message"; // CouponAccount
	private final String LOGIN    						= "login"; // CouponAccount
	private final String ZIPCODE    					= "zipcode"; // CouponAccount
	private final String SESSION_KEY    				= "session-key"; // CouponAccount
	
	private final String CARD_NUMBER    				= "card-number"; // PaymentProfile
	private final String CARD_EXPIRATION_MONTH			= "card-expiration-month"; // PaymentProfile
	private final String CARD_EXPIRATION_YEAR    		= "card-expiration-year"; // PaymentProfile
	private final String CARD_NAME_ON_CARD    			= "card-name-on-card"; // PaymentProfile
	private final String CARD_CODE    					= "card-code"; // PaymentProfile
	private final String CIM_PROFILE_ID    				= "cim-profile-id"; // PaymentProfile
	private final String COUPON_ACCOUNT_ID    			= "coupon-account-id"; // PaymentProfile

	private final String COUPON_IMAGE_URL    			= "coupon-image-url"; // Coupon
	private final String PERCENTAGE_SAVINGS    			= "percentage-savings"; // Coupon
	private final String EXPIRES_AT    					= "expires-at"; // Coupon
	private final String PRICE	    					= "price"; // Coupon
	private final String RETAIL_VALUE    				= "retail-value"; // Coupon
	private final String DAYS_VALID    					= "days-valid"; // Coupon
	private final String SUBTITLE    					= "subtitle"; // Coupon
	private final String WEBSITE_URL    				= "website-url"; // Coupon
	private final String CALC_QUANTITY_REMAINING    			= "calc-quantity-remaining"; // Coupon
	private final String RETAIL_SAVINGS    				= "retail-savings"; // Coupon
	private final String DESCRIPTION    				= "description"; // Coupon
	private final String CALC_PERCENTAGE_SAVINGS   		= "calc-percentage-savings"; // Coupon
	private final String FINE_PRINT    					= "fine-print"; // Coupon
	private final String REDEEMED    					= "redeemed"; // Coupon
	private final String REDEEMED_AT    				= "redeemed-at"; // Coupon
	private final String LIKED    						= "liked"; // Coupon
	private final String VENDOR_ID    					= "vendor-id"; // Coupon
	private final String VENDOR_FOLLOWED				= "vendor-followed"; // Coupon
	private final String PURCHASED    					= "purchased"; // Coupon
	private final String DISTANCE_PRETTY   				= "distance-pretty"; // Coupon
	private final String COMPANY_DESCRIPTION 			= "company-description"; // Coupon
	private final String COUPON_PURCHASE_ID 			= "coupon-purchase-id"; // Coupon
	private final String EXPIRED 						= "expired"; // Coupon
	
	
	private final String STATE 							= "state"; // Areas
	private final String COUNTRY 						= "country"; // Areas

	
	/**
	 * Builds the factory every public method draws parsers from; a failure is only logged and
	 * leaves factory null.
	 */
	public XmlHelper() {
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
		} catch (XmlPullParserException e) {
			Log.d("AMTM", "In XmlHelper(): " + e.toString());
		}
	}
	
	/**
	 * Reads a document whose root holds one element per question and returns them in document
	 * order. The list is never null: a failed download or a break in the outer structure ends
	 * reading early and returns whatever questions were collected before it, possibly none.
	 */
	public ArrayList<Question> getQuestions(URL url) {
		ArrayList<Question> questionsArray = new ArrayList<Question>();
		
		InputStream in = null;
		try {
			parser = factory.newPullParser();
			// A null encoding lets the parser work the encoding out from the stream; the stream is
			// kept in in so the finally block can close it.
			parser.setInput(in = url.openStream(), null);
			// Moves onto the root start tag, so the loop's nextTag() calls see the root's
			// children; without this step the root itself would be taken as the first record.
			parser.nextTag();
			
			// A question that fails to parse is left out, and reading carries on from the next
			// question.
			while (parser.nextTag() == START_TAG) {
				// parseQuestion returns with the parser on this record's end tag, so the next
				// nextTag() lands on the following record or, after the last one, on the root's
				// end tag, which ends the loop.
				Question q = parseQuestion(parser);
				if(q != null) {
					questionsArray.add(q);
				}
			}
		} catch (Exception e) {
			Log.d("AMTM", "In getQuestions(): " + e.toString());
		} finally {
			close(in);
		}

		return questionsArray;
	}
	
	/**
	 * Reads a document whose root element is itself the question. After the parser steps onto the
	 * root, its children are parsed as one record. Returns null when the download fails or
	 * parseQuestion rejects the record.
	 */
	public Question getQuestion(URL url) {
		Question q = null;
		
		InputStream in = null;
		try {
			parser = factory.newPullParser();
			parser.setInput(in = url.openStream(), null);
			parser.nextTag();
			q = parseQuestion(parser);
		} catch (Exception e) {
			Log.d("AMTM", "In getQuestions(): " + e.toString());
		} finally {
			close(in);
		}
		
		return q;
	}
	
	/**
	 * Reads the children of the current element until its end tag and leaves the parser on that
	 * end tag. Each child must be a text-only element: nextText() throws on a nested element, and
	 * the whole record then becomes null, with the parser moved on to the record's end tag.
	 */
	private Question parseQuestion(XmlPullParser parser) {
		Question q = new Question();
		// Depth of the record's start tag, for example 2 for a record directly inside the root;
		// skipRecord stops at the end tag with this same depth.
		int depth = parser.getDepth();
		try {
			while (parser.nextTag() == START_TAG) {
				if(parser.getName().equals(ID)) {
					q.id(parser.nextText());
				} else if(parser.getName().equals(CREATED_AT_PRETTY)) {
					q.prettyDate(parser.nextText());
				} else if(parser.getName().equals(RESPONSE_COUNT)) {
					// A non-numeric count throws NumberFormatException, which discards the whole
					// question rather than just this field; unread-responses behaves the same way.
					q.responseCount(Integer.parseInt(parser.nextText()));
				} else if(parser.getName().equals(UNREAD_RESPONSES)) {
					q.unreadResponses(Integer.parseInt(parser.nextText()));
				} else if(parser.getName().equals(QUESTION_TEXT)) {
					q.questionText(parser.nextText());
				} else if(parser.getName().equals(COUPON_ID)) {
					String id = parser.nextText();
					// An empty coupon-id element comes back from nextText() as an empty string and
					// is treated as no coupon, so the setter is not called.
					if(id != null && !id.equals("")) {
						q.couponId(id);
					}
				} else {
					// Unknown tags are consumed with nextText() so the loop stays on the record's
					// direct children; an unknown element that has nested children therefore fails
					// the record.
					parser.nextText();
				}
			}
		} catch (Exception e) {
			q = null;
			Log.d("AMTM", "In parseQuestion(): " + e.toString());
			// Puts the parser on the record's end tag so getQuestions can carry on with the next
			// record.
			skipRecord(parser, depth);
		}
		return q;
	}
	
	/**
	 * Same list reading as getQuestions, with parseResponse per child of the root; the list is
	 * never null.
	 */
	public ArrayList<Response> getResponses(URL url) {
		ArrayList<Response> responseArray = new ArrayList<Response>();
		
		InputStream in = null;
		try {
			parser = factory.newPullParser();
			parser.setInput(in = url.openStream(), null);
			parser.nextTag();

			while (parser.nextTag() == START_TAG) {
				Response r = parseResponse(parser);
				
				if(r != null) {
					responseArray.add(r);
				}
			}
		} catch (Exception e) {
			Log.d("AMTM", "In getResponses(): " + e.toString());
		} finally {
			close(in);
		}
		
		return responseArray;
	}
	
	private Response parseResponse(XmlPullParser parser) {
		Response r = new Response();
		int depth = parser.getDepth();
		try {
			while (parser.nextTag() == START_TAG) {
				if(parser.getName().equals(ID)) {
					// A response id is parsed as an int, so a non-numeric id throws and drops the
					// whole response.
					r.id(Integer.parseInt(parser.nextText()));
				} else if(parser.getName().equals(CREATED_AT_PRETTY)) {
					r.prettyDate(parser.nextText());
				} else if(parser.getName().equals(QUESTION_ID)) {
					r.questionId(parser.nextText());
				} else if(parser.getName().equals(SERVICE_NAME)) {
					r.serviceName(parser.nextText());
				} else if(parser.getName().equals(RESPONSE_TEXT)) {
					r.responseText(parser.nextText());
				} else if(parser.getName().equals(MARKED)) {
					r.marked(parser.nextText());
				} else if(parser.getName().equals(RESPONDER_NAME)) {
					r.responderName(parser.nextText());
				} else {
					parser.nextText();
				}
			}
		} catch (Exception e) {
			r = null;
			Log.d("AMTM", "In parseResponse(): " + e.toString());
			skipRecord(parser, depth);
		}
		return r;
	}
	
	/**
	 * Reads the root element's children as a single user record. The User is created before any
	 * I/O, so a failure still returns a non-null User with only the fields read before the error
	 * set.
	 */
	public User getUser(URL url) {
		User user = new User();

		InputStream in = null;
		try {
			parser = factory.newPullParser();
			parser.setInput(in = url.openStream(), null);
			parser.nextTag();

			while (parser.nextTag() == START_TAG) {
				if(parser.getName().equals(ID)) {
					// An id that isn't an integer throws, which ends reading and keeps the fields
					// already set.
					user.id(Integer.parseInt(parser.nextText()));
				} else if(parser.getName().equals(ACCOUNT_FB_ID)) {
					user.fbId(parser.nextText());
				} else if(parser.getName().equals(ACCOUNT_TW_ID)) {
					user.twId(parser.nextText());
				} else {
					parser.nextText();
				}
			}
		} catch (Exception e) {
			Log.d("AMTM", "In getUser(): " + e.toString());
		} finally {
			close(in);
		}
		return user;
	}
	
	/**
	 * Reads the root's children into one coupon account that carries result fields, error fields
	 * or both. As with getUser, a failure still returns the account with whatever was read before
	 * it.
	 */
	public CouponAccount getCouponAccount(URL url) {
		CouponAccount ca = new CouponAccount();

		InputStream in = null;
		try {
			parser = factory.newPullParser();
			parser.setInput(in = url.openStream(), null);
			parser.nextTag();

			while (parser.nextTag() == START_TAG) {
				if(parser.getName().equals(ERROR_CODE)) {
					ca.errorCode(parser.nextText());
				} else if(parser.getName().equals(ERROR_MESSAGE)) {
					ca.errorMessage(parser.nextText());
				} else if(parser.getName().equals(RESULT_CODE)) {
					ca.resultCode(parser.nextText());
				} else if(parser.getName().equals(RESULT_MESSAGE)) {
					ca.resultMessage(parser.nextText());
				} else if(parser.getName().equals(LOGIN)) {
					ca.login(parser.nextText());
				} else if(parser.getName().equals(ZIPCODE)) {
					ca.zipcode(parser.nextText());
				} else if(parser.getName().equals(SESSION_KEY)) {
					ca.sessionKey(parser.nextText());
				} else {
					parser.nextText();
				}
			}
		} catch (Exception e) {
			Log.d("AMTM", "In getCouponAccount(): " + e.toString());
		} finally {
			close(in);
		}
		return ca;
	}
	
	/**
	 * Fetches payment profiles over HTTPS, building a new AmtmHttpsClient from the application
	 * context for each attempt, then parses each child of the root as one profile. Returns an
	 * empty list when all three attempts fail or parsing stops early.
	 */
	public ArrayList<PaymentProfile> refreshPaymentProfiles(URL url, Context ctx) {
    	ArrayList<PaymentProfile> ppArray = new ArrayList<PaymentProfile>();

		HttpResponse response = null;
        
        // Attempt the SSL connection up to 3 times
	    for(int i = 0; i < 3; ++i) {
        	// Setup the SSL connection
			DefaultHttpClient httpClient = new AmtmHttpsClient(ctx.getApplicationContext());
		    HttpGet httpGet = new HttpGet(url.toString());
		    
        	try {
    			// When execute() throws, the catch logs the attempt and the loop goes straight to
    			// the next one; the 500 ms wait only follows a null response. After three
    			// failures, response stays null and nothing is parsed.
    			response = httpClient.execute(httpGet);
    			// If we get a response, break out of the loop and move on
    			// Otherwise wait and try again
    			if(response != null) {
    				break;
    			}
    			Thread.sleep(500); // 1/2 second delay
		    } catch(Exception e) {
	        	Log.d("AMTM", "Attempt " + i + " in refreshPaymentProfiles(): secure connection: " + e.toString());
		    }
	    }
	    
    	// The status code is not checked; any response body is handed to the parser as XML.
    	if(response != null) {
			// Only these three exception types are caught here; errors inside a record are caught
			// by parsePaymentProfile itself and turn that record into null.
			try {
				parser = factory.newPullParser();
				parser.setInput(response.getEntity().getContent(), null);
					
				parser.nextTag();
					
				// A record that fails inside parsePaymentProfile leaves the parser where the error
				// happened, and the loop's next nextTag() carries on from that point.
				while (parser.nextTag() == START_TAG) {
					PaymentProfile p = parsePaymentProfile(parser);
					if(p != null) {
						ppArray.add(p);
					}
				}
			} catch(XmlPullParserException e) {
				Log.d("AMTM", "In refreshPaymentProfiles(): XmlPullParserException: " + e.toString());
			} catch(IllegalStateException e) {
				Log.d("AMTM", "In refreshPaymentProfiles(): IllegalStateException: " + e.toString());
			} catch(IOException e) {
				Log.d("AMTM", "In refreshPaymentProfiles(): IOException: " + e.toString());
			}
    	}

		return ppArray;
	}
	
	/**
	 * Requests a payment profile over HTTPS with the same three-attempt loop and parses the root's
	 * children as one profile. It returns an empty PaymentProfile when no response arrives or the
	 * stream can't be read or stepped into. It returns null when parsePaymentProfile rejects the
	 * record.
	 */
	public PaymentProfile newPaymentProfile(URL url, Context ctx) {
		PaymentProfile pp = new PaymentProfile();

		HttpResponse response = null;
        
        // Attempt the SSL connection up to 3 times
	    for(int i = 0; i < 3; ++i) {
        	// Setup the SSL connection
			DefaultHttpClient httpClient = new AmtmHttpsClient(ctx.getApplicationContext());
		    HttpGet httpGet = new HttpGet(url.toString());
		    
        	try {
    			response = httpClient.execute(httpGet);
    			// If we get a response, break out of the loop and move on
    			// Otherwise wait and try again
    			if(response != null) {
    				break;
    			}
    			Thread.sleep(500); // 1/2 second delay
		    } catch(Exception e) {
	        	Log.d("AMTM", "Attempt " + i + " in newPaymentProfile(): secure connection: " + e.toString());
		    }
	    }
	    
    	if(response != null) {
			try {
				parser = factory.newPullParser();
				parser.setInput(response.getEntity().getContent(), null);
					
				parser.nextTag();
					
				pp = parsePaymentProfile(parser);
			} catch(XmlPullParserException e) {
				Log.d("AMTM", "In newPaymentProfile(): XmlPullParserException: " + e.toString());
			} catch(IllegalStateException e) {
				Log.d("AMTM", "In newPaymentProfile(): IllegalStateException: " + e.toString());
			} catch(IOException e) {
				Log.d("AMTM", "In newPaymentProfile(): IOException: " + e.toString());
			}
    	}

		return pp;
	}
	
	/**
	 * Reads child elements until nextTag() reaches an end tag, normally the record's own. Any
	 * exception, such as a nested element under a known tag, makes the result null, and no
	 * skipping is done afterwards.
	 */
	private PaymentProfile parsePaymentProfile(XmlPullParser parser) {
		PaymentProfile p = new PaymentProfile();
		try {
			while (parser.nextTag() == START_TAG) {
				if(parser.getName().equals(ERROR_CODE)) {
					p.errorCode(parser.nextText());
				} else if(parser.getName().equals(ERROR_MESSAGE)) {
					p.errorMessage(parser.nextText());
				} else if(parser.getName().equals(CARD_NUMBER)) {
					p.cardNumber(parser.nextText());
				} else if(parser.getName().equals(CARD_EXPIRATION_MONTH)) {
					p.cardExpirationMonth(parser.nextText());
				} else if(parser.getName().equals(CARD_EXPIRATION_YEAR)) {
					p.cardExpirationYear(parser.nextText());
				} else if(parser.getName().equals(CARD_NAME_ON_CARD)) {
					p.cardNameOnCard(parser.nextText());
				} else if(parser.getName().equals(CARD_CODE)) {
					p.cardCode(parser.nextText());
				} else if(parser.getName().equals(ID)) {
					// The id is kept as text here, whereas parseResponse parses its id as an int.
					p.id(parser.nextText());
				} else if(parser.getName().equals(CIM_PROFILE_ID)) {
					p.cimProfileId(parser.nextText());
				} else if(parser.getName().equals(COUPON_ACCOUNT_ID)) {
					p.couponAccountId(parser.nextText());
				} else if(parser.getName().equals(NAME)) {
					p.name(parser.nextText());
				} else {
					parser.nextText();
				}
			}
		} catch (Exception e) {
			p = null;
			Log.d("AMTM", "In parsePaymentProfile(): " + e.toString());
		}
		return p;
	}
	
	/**
	 * Reads a list of coupons, one per child of the root, through parseCoupon; the list is never
	 * null.
	 */
	public ArrayList<Coupon> getCouponsArray(URL url) {
		ArrayList<Coupon> couponsArray = new ArrayList<Coupon>();

		InputStream in = null;
		try {
			parser = factory.newPullParser();
			parser.setInput(in = url.openStream(), null);
			parser.nextTag();
			
			while (parser.nextTag() == START_TAG) {
				Coupon c = parseCoupon(parser);
				if(c != null) {
					couponsArray.add(c);
				}
			}
		} catch (Exception e) {
			Log.d("AMTM", "In getCouponsArray(): " + e.toString());
		} finally {
			close(in);
		}
		return couponsArray;
	}
	
	/**
	 * Reads a single coupon whose record is the root element. The result is null when the download
	 * fails or parseCoupon rejects the record.
	 */
	public Coupon getCoupon(URL url) {
		Coupon c = null;
		InputStream in = null;
		try {
			parser = factory.newPullParser();
			parser.setInput(in = url.openStream(), null);
			parser.nextTag();
			
			c = parseCoupon(parser);
		} catch (Exception e) {
			c = null;
			Log.d("AMTM", "In getCoupon(): " + e.toString());
		} finally {
			close(in);
		}
		return c;
	}
	
	/**
	 * Buys a coupon over HTTPS with up to three attempts and parses the returned root as one
	 * coupon. Returns null when no attempt gets a response, the body can't be parsed or
	 * parseCoupon rejects it; a server-reported error can come back as a coupon with its error
	 * fields set.
	 */
	public Coupon purchaseCoupon(URL url, Context ctx) {
		Coupon c = null;
		HttpResponse response = null;
		
		// Attempt the SSL connection up to 3 times
	    for(int i = 0; i < 3; ++i) {
	    	Log.d("AMTM", "SSL connection attempt " + i);
        	// Setup the SSL connection
			DefaultHttpClient httpClient = new AmtmHttpsClient(ctx.getApplicationContext());
		    HttpGet httpGet = new HttpGet(url.toString());
		    
        	try {
    			response = httpClient.execute(httpGet);
    			// If we get a response, break out of the loop and move on
    			// Otherwise wait and try again
    			if(response != null) {
    				break;
    			}
    			Thread.sleep(500); // 1/2 second delay
		    } catch(Exception e) {
	        	Log.d("AMTM", "Attempt " + i + " in purchaseCoupon() secure connection: " + e.toString());
		    }
	    }
	    
    	if(response != null) {
			try {
				parser = factory.newPullParser();
				parser.setInput(response.getEntity().getContent(), null);
					
				parser.nextTag();
					
				// parseCoupon catches its own errors and returns null, so the catch below sees
				// only failures in reading the entity or stepping onto the root.
				c = parseCoupon(parser);
			} catch (Exception e) {
				Log.d("AMTM", "In purchaseCoupon(): " + e.toString());
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Reads the reply to a redemption request from a plain URL stream and parses its root as one
	 * coupon, or returns null on failure.
	 */
	public Coupon redeemCoupon(URL url) {
		Coupon c = null;
		InputStream in = null;
		try {
			parser = factory.newPullParser();
			parser.setInput(in = url.openStream(), null);

			parser.nextTag();
			
			c = parseCoupon(parser);
		} catch (Exception e) {
			c = null;
			Log.d("AMTM", "In redeemCoupon(): " + e.toString());
		} finally {
			close(in);
		}
		
		return c;
	}
	
	private Coupon parseCoupon(XmlPullParser parser) {
		Coupon c = new Coupon();
		int depth = parser.getDepth();
		try {
			while (parser.nextTag() == START_TAG) {
				if(parser.getName().equals(ERROR_CODE)) {
					c.errorCode(parser.nextText());
				} else if(parser.getName().equals(ERROR_MESSAGE)) {
					c.errorMessage(parser.nextText());
				} else if(parser.getName().equals(ID)) {
					c.id(parser.nextText());
				} else if(parser.getName().equals(NAME)) {
					c.name(parser.nextText());
				} else if(parser.getName().equals(COUPON_IMAGE_URL)) {
					// A value that isn't a well-formed URL throws MalformedURLException and
					// discards the whole coupon, as does a non-numeric value in the numeric fields
					// below.
					c.couponImageUrl(new URL(parser.nextText()));
				} else if(parser.getName().equals(PERCENTAGE_SAVINGS)) {
					c.percentageSavings(parser.nextText());
				} else if(parser.getName().equals(CITY)) {
					c.city(parser.nextText());
				} else if(parser.getName().equals(EXPIRES_AT)) {
					// Only keep the date part when the value is long enough
					String expiresAt = parser.nextText();
					// A value of 10 or more characters keeps only its first 10, so a 25-character
					// value is cut to its leading 10, while a shorter value, the empty string
					// included, is stored unchanged.
					if(expiresAt.length() < 10) {
						c.expiresAt(expiresAt);
					} else {
						c.expiresAt(expiresAt.substring(0, 10));
					}
				} else if(parser.getName().equals(PRICE)) {
					c.price(parser.nextText());
				} else if(parser.getName().equals(RETAIL_VALUE)) {
					c.retailValue(parser.nextText());
				} else if(parser.getName().equals(DAYS_VALID)) {
					c.daysValid(parser.nextText());
				} else if(parser.getName().equals(SUBTITLE)) {
					c.subtitle(parser.nextText());
				} else if(parser.getName().equals(WEBSITE_URL)) {
					c.websiteUrl(parser.nextText());
				} else if(parser.getName().equals(CALC_QUANTITY_REMAINING)) {
					// Missing or large quantities are shown as "Limited"
					String remaining = parser.nextText();
					if(remaining == null || remaining.equals("")) {
						c.quantityRemaining("Limited");
					} else if(Integer.parseInt(remaining) > 10) {
						// Quantities above 10 are hidden: "11" shows Limited, while "10" and below
						// show the number itself. A value that is not an integer throws and drops
						// the coupon.
						c.quantityRemaining("Limited");
					} else {
						c.quantityRemaining(remaining);
					}
				} else if(parser.getName().equals(RETAIL_SAVINGS)) {
					c.retailSavings(parser.nextText());
				} else if(parser.getName().equals(DESCRIPTION)) {
					c.description(parser.nextText());
				} else if(parser.getName().equals(CALC_PERCENTAGE_SAVINGS)) {
					c.calcPercentageSavings(parser.nextText());
				} else if(parser.getName().equals(FINE_PRINT)) {
					c.finePrint(parser.nextText());
				} else if(parser.getName().equals(LATITUDE)) {
					String lat = parser.nextText();
					// Stores degrees as millionths in an int, for example 12.5 becomes 12500000
					// and -0.25 becomes -250000; the cast truncates toward zero, so digits past
					// the sixth decimal are lost.
					c.latitude((int)(Double.parseDouble(lat) * 1E6));
				} else if(parser.getName().equals(LONGITUDE)) {
					String lng = parser.nextText();
					c.longitude((int)(Double.parseDouble(lng) * 1E6));
				} else if(parser.getName().equals(REDEEMED)) {
					c.redeemed(parser.nextText());
				} else if(parser.getName().equals(REDEEMED_AT)) {
					// Only keep the date part when the value is long enough
					String redeemedAt = parser.nextText();
					// Same 10-character cut as expires-at.
					if(redeemedAt.length() < 10) {
						c.redeemedAt(redeemedAt);
					} else {
						c.redeemedAt(redeemedAt.substring(0, 10));
					}
				} else if(parser.getName().equals(LIKED)) {
					c.liked(parser.nextText());
				} else if(parser.getName().equals(VENDOR_ID)) {
					c.vendorId(parser.nextText());
				} else if(parser.getName().equals(VENDOR_FOLLOWED)) {
					c.vendorFollowed(parser.nextText());
				} else if(parser.getName().equals(PURCHASED)) {
					c.purchased(parser.nextText());
				} else if(parser.getName().equals(DISTANCE_PRETTY)) {
					c.distancePretty(parser.nextText());
				} else if(parser.getName().equals(COMPANY_DESCRIPTION)) {
					c.companyDescription(parser.nextText());
				} else if(parser.getName().equals(COUPON_PURCHASE_ID)) {
					c.couponPurchaseId(parser.nextText());
				} else if(parser.getName().equals(EXPIRED)) {
					c.expired(parser.nextText());
				} else {
					parser.nextText();
				}
			}
		} catch (Exception e) {
			c = null;
			Log.d("AMTM", "In parseCoupon(): " + e.toString());
			// Puts the parser on the coupon's end tag so getCouponsArray can move on to the next
			// coupon; for the single-coupon readers the result is null either way.
			skipRecord(parser, depth);
		}
		return c;
	}
	
	/**
	 * Reads a list of areas, one per child of the root, through parseArea; the list is never null.
	 */
	public ArrayList<Area> getAreasArray(URL url) {
		ArrayList<Area> areasArray = new ArrayList<Area>();

		InputStream in = null;
		try {
			parser = factory.newPullParser();
			parser.setInput(in = url.openStream(), null);
			parser.nextTag();
			
			while (parser.nextTag() == START_TAG) {
				Area a = parseArea(parser);
				if(a != null) {
					areasArray.add(a);
				}
			}
		} catch (Exception e) {
			Log.d("AMTM", "In getAreasArray(): " + e.toString());
		} finally {
			close(in);
		}
		return areasArray;
	}

	/**
	 * Latitude and longitude are kept as raw text here, unlike parseCoupon's scaled ints. On
	 * failure the area becomes null without skipRecord, so getAreasArray continues from wherever
	 * the error left the parser.
	 */
	private Area parseArea(XmlPullParser parser) {
		Area a = new Area();
		try {
			while (parser.nextTag() == START_TAG) {
				if(parser.getName().equals(NAME)) {
					a.name(parser.nextText());
				} else if(parser.getName().equals(CITY)) {
					a.city(parser.nextText());
				} else if(parser.getName().equals(STATE)) {
					a.state(parser.nextText());
				} else if(parser.getName().equals(COUNTRY)) {
					a.country(parser.nextText());
				} else if(parser.getName().equals(LONGITUDE)) {
					a.longitude(parser.nextText());
				} else if(parser.getName().equals(LATITUDE)) {
					a.latitude(parser.nextText());
				} else {
					parser.nextText();
				}
			}
		} catch (Exception e) {
			a = null;
			Log.d("AMTM", "In parseArea(): " + e.toString());
		}
		
		return a;
	}

	/**
	 * Moves the parser on to the end tag of the record whose start tag was at the given depth, so
	 * that a record that failed to parse does not leave the list's reading inside it.
	 */
	private void skipRecord(XmlPullParser parser, int depth) {
		try {
			// A start tag and its matching end tag report the same depth, so stopping at an
			// END_TAG of the record's depth lands on the record's own end tag. The END_DOCUMENT
			// check ends the walk if the stream runs out first, and if next() itself throws, the
			// error is logged and the walk stops there.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT
					&& !(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				parser.next();
			}
		} catch (Exception e) {
			Log.d("AMTM", "In skipRecord(): " + e.toString());
		}
	}

	// Closes a response stream once it has been read, or once reading it failed.
	private void close(InputStream in) {
		try {
			// in stays null when openStream() throws before assignment, so there is nothing to
			// close then.
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			Log.d("AMTM", "In close(): " + e.toString());
		}
	}
}
