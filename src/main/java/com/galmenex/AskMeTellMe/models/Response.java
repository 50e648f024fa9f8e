/*
 * Holds one response to a question: the question id, text, display date, service name, responder
 * name and a marked flag, filled through setters. The marked flag has no getter and is read only
 * through isMarked. String getters map null to "", and the int id is returned as stored, 0 if
 * never set.
 */
package com.galmenex.AskMeTellMe.models;

public class Response
{
	/*
	 * fields -------------------------------------------------------------------------------
	 */

	private int id;
	/**
	 * The parent question's id is kept as a string, while this response's own id is an int.
	 */
	private String questionId;
	private String responseText;
	private String prettyDate;
	private String serviceName;
	/**
	 * A raw flag string, compared with "true" by isMarked; any other value, including null, means
	 * not marked.
	 */
	private String marked;
	private String responderName;
	
	/*
	 * status checks ------------------------------------------------------------------------
	 */
	 
	public boolean isMarked() { return marked != null && marked.equals("true"); }
	
	/*
	 * private methods ----------------------------------------------------------------------
	 */
	
	private String get(String what)
	{
		// Returns "" for null and the value itself otherwise.
		return what != null ? what : "";
	}
	
	/*
	 * getters ------------------------------------------------------------------------------
	 */
	 
	public int id() { return id; }
	/**
	 * Each string getter goes through get, so none of them returns null.
	 */
	public String questionId() { return get(questionId); }
	public String responseText() { return get(responseText); }
	public String prettyDate() { return get(prettyDate); }
	public String serviceName() { return get(serviceName); }
	public String responderName() { return get(responderName); }
	
	/*
	 * setters ------------------------------------------------------------------------------
	 */
	 
	public void id(int id) { this.id = id; }
	public void questionId(String questionId) { this.questionId = questionId; }
	public void responseText(String responseText) { this.responseText = responseText; }
	public void prettyDate(String prettyDate) { this.prettyDate = prettyDate; }
	public void serviceName(String serviceName) { this.serviceName = serviceName; }
	/**
	 * Store "true" to mark the response; any other string leaves isMarked false.
	 */
	public void marked(String marked) { this.marked = marked; }
	public void responderName(String responderName) { this.responderName = responderName; }
}
