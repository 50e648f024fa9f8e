/*
 * Holds the outcome of a coupon account call: result and error codes and messages, login, zip code
 * and session key. The boolean checks read the raw fields, and the getters map null to "". Success
 * or failure is judged from result_code alone, with "OK" and "ERR" as the two values it checks
 * for.
 */
package com.galmenex.AskMeTellMe.models;

public class CouponAccount
{
	/*
	 * fields -------------------------------------------------------------------------------
	 */

	private int id;
	private String error_code;
	private String error_message;
	private String result_code;
	private String result_message;
	private String login;
	private String zipcode;
	/**
	 * Stored as set and read back through sessionKey(), which gives "" when unset.
	 */
	private String session_key;
	
	/*
	 * status checks ------------------------------------------------------------------------
	 */
	 
	public boolean isLoggedIn() { return login != null && !login.equals(""); }
	/**
	 * Any non-empty result message counts, whatever the result code, so an "ERR" result with a
	 * message also returns true.
	 */
	public boolean didResetPassword() { return result_message != null && !result_message.equals(""); }
	/**
	 * Error state comes from result_code, not error_code. A code other than "OK" or "ERR", such as
	 * null or "ok", makes both hasError and resultOk false.
	 */
	public boolean hasError() { return result_code != null && result_code.equals("ERR"); }
	public boolean resultOk() { return result_code != null && result_code.equals("OK"); }
	
	/*
	 * private methods ----------------------------------------------------------------------
	 */
	
	private String get(String what)
	{
		// Null becomes "", so each getter returns a non-null string.
		return what != null ? what : "";
	}
	
	/*
	 * getters ------------------------------------------------------------------------------
	 */
	
	public String errorMessage() { return get(error_message); }
	public String resultMessage() { return get(result_message); }
	public String login() { return get(login); }
	public String zipcode() { return get(zipcode); }
	public String sessionKey() { return get(session_key); }
	
	/*
	 * setters ------------------------------------------------------------------------------
	 */
	
	public void id(int id) { this.id = id; }
	public void errorCode(String errorCode) { this.error_code = errorCode; }
	public void errorMessage(String errorMessage) { this.error_message = errorMessage; }
	public void resultCode(String resultCode) { this.result_code = resultCode; }
	public void resultMessage(String resultMessage) { this.result_message = resultMessage; }
	public void login(String login) { this.login = login; }
	public void zipcode(String zipcode) { this.zipcode = zipcode; }
	public void sessionKey(String sessionKey) { this.session_key = sessionKey; }

}
