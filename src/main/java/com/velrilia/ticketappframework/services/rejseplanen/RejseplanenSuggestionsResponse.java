/*
 * Holds a list of RejseplanenLocation suggestions on top of the RejseplanenBaseResponse fields.
 */
package com.velrilia.ticketappframework.services.rejseplanen;

import java.util.ArrayList;

public class RejseplanenSuggestionsResponse extends RejseplanenBaseResponse {

	/**
	 * Starts as an empty list, so getSuggestions returns null only after setSuggestions(null). The
	 * getter returns this list itself, not a copy.
	 */
	private ArrayList<RejseplanenLocation> suggestions = new ArrayList<RejseplanenLocation>();

	public ArrayList<RejseplanenLocation> getSuggestions() {
		return suggestions;
	}

	public void setSuggestions(ArrayList<RejseplanenLocation> suggestions) {
		this.suggestions = suggestions;
	}

	@Override
	public String toString() {
		return "RejseplanenSuggestionsResponse [suggestions=" + suggestions
				+ "]";
	}

}
