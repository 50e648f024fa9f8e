/*
 * Holds one location's name, city, state, country and coordinates as plain strings, filled in
 * through the one-argument setters and read through the no-argument getters. Each getter passes
 * its field through get, so a field that was never set, or was set to null, reads as an empty
 * string rather than null.
 */
package com.galmenex.AskMeTellMe.models;

public class Area
{
	/*
	 * fields -------------------------------------------------------------------------------
	 */
	
	private String name;
	private String city;
	private String state;
	private String country;
	/**
	 * Coordinates are stored as text exactly as given, with no parsing or range check.
	 */
	private String latitude;
	private String longitude;
	
	/*
	 * private methods ----------------------------------------------------------------------
	 */
	
	private String get(String what)
	{
		// A null field becomes "", so callers never need a null check. Any other value, including
		// an empty string, comes back unchanged.
		return what != null ? what : "";
	}

	/*
	 * getters ------------------------------------------------------------------------------
	 */
	 
	public String name() { return get(name); }
	public String city() { return get(city); }
	public String state() { return get(state); }
	public String country() { return get(country); }
	public String latitude() { return get(latitude); }
	public String longitude() { return get(longitude); }
	
	/*
	 * setters ------------------------------------------------------------------------------
	 */
	 
	public void name(String name) { this.name = name; }
	public void city(String city) { this.city = city; }
	public void state(String state) { this.state = state; }
	public void country(String country) { this.country = country; }
	public void latitude(String latitude) { this.latitude = latitude; }
	public void longitude(String longitude) { this.longitude = longitude; }
}
