/*
 * Holds the card details, identifiers, session key and error information of one payment profile,
 * all as strings filled through setters. wasCreated and hasError read the raw error_code and name
 * fields. The getters pass every field through lookup, so unset values read as "". A profile
 * counts as created only when no error code is set and a name is present.
 */
package com.galmenex.AskMeTellMe.models;

public class PaymentProfile
{
	/*
	 * fields -------------------------------------------------------------------------------
	 */

	private String card_number;
    /**
     * Card fields are kept as strings exactly as given, with no format or range check on month,
     * year or code.
     */
    private String card_expiration_month;
    private String card_expiration_year;
    private String card_name_on_card;
    private String card_code;
    private String session_key;
    private String id;
    /**
     * Like the other identifiers, this is stored and returned as an opaque string.
     */
    private String cim_profile_id;
    private String coupon_account_id;
    private String name;
    private String error_code;
    private String error_message;

	/*
	 * error checking -----------------------------------------------------------------------
	 */
	 
	public boolean wasCreated() { return error_code == null && name != null && !name.equals(""); }
	/**
	 * Any non-null code counts, even "", while errorCode() would return "" for both that case and
	 * an unset code.
	 */
	public boolean hasError() { return error_code != null; }
	
	/*
	 * private methods ----------------------------------------------------------------------
	 */
	
	private String lookup(String what)
	{
		// Maps null to "" and returns any other value unchanged.
		return what != null ? what : "";
	}
	
	/*
	 * getters ------------------------------------------------------------------------------
	 */
	 
	public String errorCode() { return lookup(error_code); }
	public String errorMessage() { return lookup(error_message); }
	public String sessionKey() { return lookup(session_key); }
	public String cardNumber() { return lookup(card_number); }
	public String cardExpirationMonth() { return lookup(card_expiration_month); }
	public String cardExpirationYear() { return lookup(card_expiration_year); }
	public String cardNameOnCard() { return lookup(card_name_on_card); }
	public String cardCode() { return lookup(card_code); }
	public String id() { return lookup(id); }
	public String cimProfileId() { return lookup(cim_profile_id); }
	public String couponAccountId() { return lookup(coupon_account_id); }
	/**
	 * Reads "" when unset, matching wasCreated, which treats a null or empty name as not created.
	 */
	public String name() { return lookup(name); }
	
	/*
	 * setters ------------------------------------------------------------------------------
	 */
	 
	public void errorCode(String errorCode) { this.error_code = errorCode; }
	public void errorMessage(String errorMessage) { this.error_message = errorMessage; }
	public void sessionKey(String sessionKey) { this.session_key = sessionKey; }
	public void cardNumber(String cardNumber) { this.card_number = cardNumber; }
	public void cardExpirationMonth(String cardExpirationMonth) { this.card_expiration_month = cardExpirationMonth; }
	public void cardExpirationYear(String cardExpirationYear) { this.card_expiration_year = cardExpirationYear; }
	public void cardNameOnCard(String cardNameOnCard) { this.card_name_on_card = cardNameOnCard; }
	public void cardCode(String cardCode) { this.card_code = cardCode; }
	public void id(String id) { this.id = id; }
	public void cimProfileId(String cimProfileId) { this.cim_profile_id = cimProfileId; }
	public void couponAccountId(String couponAccountId) { this.coupon_account_id = couponAccountId; }
	/**
	 * Setting a non-empty name while error_code stays null is what makes wasCreated return true.
	 */
	public void name(String name) { this.name = name; }
}
