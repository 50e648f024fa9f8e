/*
 * Holds a user's numeric id and two linked account ids. Each login check is true when its id is
 * non-null and non-empty, and the id getters return "" when unset.
 */
package com.galmenex.AskMeTellMe.models;

public class User
{
	/*
	 * fields -------------------------------------------------------------------------------
	 */

	private int id;
	/**
	 * The two login checks read these raw fields, while the getters map null to "".
	 */
	private String fb_id;
	private String tw_id;

	/*
	 * status checks ------------------------------------------------------------------------
	 */
	 
	public boolean fbLoggedIn() { return fb_id != null && !fb_id.equals("");	}
	/**
	 * Same rule as fbLoggedIn: null or "" means not logged in.
	 */
	public boolean twLoggedIn() { return tw_id != null && !tw_id.equals(""); }
	
	/*
	 * private methods ----------------------------------------------------------------------
	 */
	
	private String get(String what)
	{
		// Maps null to "" so the getters never return null.
		return what != null ? what : "";
	}
	
	/*
	 * getters ------------------------------------------------------------------------------
	 */
	 
	public String fbId() { return get(fb_id); }
	public String twId() { return get(tw_id); }
	
	/*
	 * setters ------------------------------------------------------------------------------
	 */
	
	public void id(int id) { this.id = id; }
	/**
	 * Passing null or "" here makes fbLoggedIn return false.
	 */
	public void fbId(String id) { fb_id = id; }
	public void twId(String id) { tw_id = id; }
}
