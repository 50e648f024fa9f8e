/*
 * Holds one question with its text, display date, response counts and an optional coupon link,
 * filled through setters. The link is kept twice: as a coupon id string and as a Coupon object,
 * each set independently. hasCoupon looks only at the id, so the Coupon object can still be null
 * when it returns true. String getters return "" for unset values.
 */
package com.galmenex.AskMeTellMe.models;

public class Question
{
	/*
	 * fields -------------------------------------------------------------------------------
	 */

	private String id;
	private String questionText;
	private String prettyDate;
	/**
	 * Both counts are ints and read as 0 until set.
	 */
	private int responseCount;
	private int unreadResponses;
	/**
	 * hasCoupon tests only that this is non-null, so an empty id still counts as having a coupon.
	 */
	private String couponId;
	private Coupon coupon;
	
	/*
	 * status checks ------------------------------------------------------------------------
	 */
	 
	public boolean hasCoupon() { return couponId != null; }
	
	/*
	 * private methods ----------------------------------------------------------------------
	 */
	
	private String get(String what)
	{
		// Null becomes "", so couponId() gives "" for both an unset id and an empty one; use
		// hasCoupon to tell them apart.
		return what != null ? what : "";
	}
	
	/*
	 * getters ------------------------------------------------------------------------------
	 */
	
	public String id() { return get(id); }
	public String questionText() { return get(questionText); }
	public String prettyDate() { return get(prettyDate); }
	public int responseCount() { return responseCount; }
	public int unreadResponses() { return unreadResponses; }
	/**
	 * Returns "" when no coupon id is set, while hasCoupon is the null check.
	 */
	public String couponId() { return get(couponId); }
	/**
	 * Returned as stored, with no empty-value mapping, so this is null unless the setter was
	 * called.
	 */
	public Coupon coupon() { return coupon; }
	
	/*
	 * setters ------------------------------------------------------------------------------
	 */
	
	public void id(String id) { this.id = id; }
	public void questionText(String questionText) { this.questionText = questionText; }
	public void prettyDate(String prettyDate) { this.prettyDate = prettyDate; }
	public void responseCount(int responseCount) { this.responseCount = responseCount; }
	public void unreadResponses(int unreadResponses) { this.unreadResponses = unreadResponses; }
	public void couponId(String couponId) { this.couponId = couponId; }
	/**
	 * Independent of couponId(String); setting one does not set the other.
	 */
	public void coupon(Coupon coupon) { this.coupon = coupon; }
}
