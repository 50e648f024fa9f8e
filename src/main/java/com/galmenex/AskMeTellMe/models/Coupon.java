/*
 * Holds one coupon's listing, pricing, vendor and purchase details, plus an error code and
 * message, with every field filled through a one-argument setter. String getters pass through get,
 * so unset fields read as "". Yes/no states (expired, redeemed, liked, vendor followed, purchased)
 * are kept as raw strings. They can be read only through the boolean checks, which treat exactly
 * "true" as set. The image URL and the two integer coordinates are returned as stored, without the
 * empty-string mapping.
 */
package com.galmenex.AskMeTellMe.models;

import java.net.URL;

public class Coupon
{
	/*
	 * fields -------------------------------------------------------------------------------
	 */
	
	private String id;
	/**
	 * Unlike the string fields, this URL is returned unchanged by couponImageUrl(), so it reads as
	 * null until the setter is called.
	 */
	private URL couponImageUrl;
	private String percentageSavings;
	private String city;
	private String name;
	private String expiresAt;
	private String price;
	private String retailValue;
	private String daysValid;
	private String subtitle;
	private String websiteUrl;
	private String quantityRemaining;
	private String retailSavings;
	private String description;
	private String calcPercentageSavings;
	private String finePrint;
	/**
	 * Coordinates here are ints, unlike the string coordinates in Area; an unset value reads as 0.
	 */
	private int latitude;
	private int longitude;
	private String redeemedAt;
	/**
	 * Redeemed, liked, vendorFollowed, purchased and expired have setters but no getters. Their
	 * only readers are the boolean checks below, plus toString for expired.
	 */
	private String redeemed;
	private String vendorId;
	private String vendorFollowed;
	private String distancePretty;
	private String liked;
	private String companyDescription;
	private String purchased;
	private String couponPurchaseId;
	private String expired;
	private String errorCode;
	private String errorMessage;
	
	// toString ------------------------------------------------------------------------------
	
	public String toString()
	{
		// Reads the raw fields rather than the getters, so an unset value prints as "null". For
		// example, id "7" with name and expired never set gives "7, null, null".
		return String.format("%s, %s, %s", id, name, expired);
	}

	/*
	 * status checks ------------------------------------------------------------------------
	 */
	 
	public boolean hasError() { return errorCode != null; }
	/**
	 * Each check is true only for the exact string "true". Null, "TRUE", "yes" or "1" all read as
	 * false. hasError, by contrast, is true for any non-null errorCode, even "".
	 */
	public boolean hasExpired() { return expired != null && expired.equals("true"); }
	public boolean hasBeenRedeemed() { return redeemed != null && redeemed.equals("true"); }
	public boolean isLiked() { return liked != null && liked.equals("true"); }
	public boolean isFollowed() { return vendorFollowed != null && vendorFollowed.equals("true"); }
	public boolean hasBeenPurchased() { return purchased != null && purchased.equals("true"); }
	
	/*
	 * private methods ----------------------------------------------------------------------
	 */
	
	private String get(String what)
	{
		// Maps null to "" and leaves every other value as it is, so an unset field and one set to
		// "" look the same through the getters.
		return what != null ? what : "";
	}

	/*
	 * getters ------------------------------------------------------------------------------
	 */
	 
	public String errorCode() { return get(errorCode); }
	/**
	 * errorCode() and errorMessage() return "" when unset, so use hasError to tell whether an
	 * error code was set at all.
	 */
	public String errorMessage() { return get(errorMessage); }
	
	/**
	 * The string getters below all go through get, so none of them returns null.
	 */
	public String id() { return get(id); }
	public URL couponImageUrl() { return couponImageUrl; }
	public String percentageSavings() { return get(percentageSavings); }
	public String city() { return get(city); }
	public String name() { return get(name); }
	public String expiresAt() { return get(expiresAt); }
	public String price() { return get(price); }
	public String retailValue() { return get(retailValue); }
	public String daysValid() { return get(daysValid); }
	public String subtitle() { return get(subtitle); }
	public String websiteUrl() { return get(websiteUrl); }
	public String quantityRemaining() { return get(quantityRemaining); }
	public String retailSavings() { return get(retailSavings); }
	public String description() { return get(description); }
	public String calcPercentageSavings() { return get(calcPercentageSavings); }
	public String finePrint() { return get(finePrint); }
	/**
	 * Returns the stored int directly; 0 can mean either "never set" or a real zero.
	 */
	public int latitude() { return latitude; }
	public int longitude() { return longitude; }
	public String redeemedAt() { return get(redeemedAt); }
	public String vendorId() { return get(vendorId); }
	public String distancePretty() { return get(distancePretty); }
	public String companyDescription() { return get(companyDescription); }
	public String couponPurchaseId() { return get(couponPurchaseId); }
	
	/*
	 * setters ------------------------------------------------------------------------------
	 */
	 
	public void errorCode(String errorCode) { this.errorCode = errorCode; }
	public void errorMessage(String errorMessage) { this.errorMessage = errorMessage; }
	
	public void id(String id) { this.id = id; }
	public void couponImageUrl(URL couponImageUrl) { this.couponImageUrl = couponImageUrl; }
	public void percentageSavings(String percentageSavings) { this.percentageSavings = percentageSavings; }
	public void city(String city) { this.city = city; }
	public void name(String name) { this.name = name; }
	public void expiresAt(String expiresAt) { this.expiresAt = expiresAt; }
	public void price(String price) { this.price = price; }
	public void retailValue(String retailValue) { this.retailValue = retailValue; }
	public void daysValid(String daysValid) { this.daysValid = daysValid; }
	public void subtitle(String subtitle) { this.subtitle = subtitle; }
	public void websiteUrl(String websiteUrl) { this.websiteUrl = websiteUrl; }
	public void quantityRemaining(String quantityRemaining) { this.quantityRemaining = quantityRemaining; }
	public void retailSavings(String retailSavings) { this.retailSavings = retailSavings; }
	public void description(String description) { this.description = description; }
	public void calcPercentageSavings(String calcPercentageSavings) { this.calcPercentageSavings = calcPercentageSavings; }
	public void finePrint(String finePrint) { this.finePrint = finePrint; }
	public void latitude(int latitude) { this.latitude = latitude; }
	public void longitude(int longitude) { this.longitude = longitude; }
	/**
	 * The value is kept as given and later compared with "true" by hasBeenRedeemed. The same holds
	 * for liked, vendorFollowed, purchased and expired.
	 */
	public void redeemed(String redeemed) { this.redeemed = redeemed; }
	public void redeemedAt(String redeemedAt) { this.redeemedAt = redeemedAt; }
	public void liked(String liked) { this.liked = liked; }
	public void vendorId(String vendorId) { this.vendorId = vendorId; }
	public void vendorFollowed(String vendorFollowed) { this.vendorFollowed = vendorFollowed; }
	public void purchased(String purchased) { this.purchased = purchased; }
	public void distancePretty(String distancePretty) { this.distancePretty = distancePretty; }
	public void companyDescription(String companyDescription) { this.companyDescription = companyDescription; }
	public void couponPurchaseId(String couponPurchaseId) { this.couponPurchaseId = couponPurchaseId; }
	/**
	 * Any string is accepted. Only "true" makes hasExpired true, and toString prints whatever was
	 * stored here.
	 */
	public void expired(String maybe) { this.expired = maybe; }
	
}
