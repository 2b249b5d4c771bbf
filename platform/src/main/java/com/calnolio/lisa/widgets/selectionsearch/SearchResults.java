package com.calnolio.lisa.widgets.selectionsearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The hits of a faceted search, best first.
 *
 * @param <R> the kind of hits
 */
public final class SearchResults<R extends DefaultSearchResult> {

	@NotNull
	private final List<R> searchResults;

	public SearchResults(@NotNull List<? extends R> searchResults) {
		this.searchResults = Collections.unmodifiableList(new ArrayList<>(searchResults));
	}

	@NotNull
	public List<R> getSearchResults() {
		return searchResults;
	}

	public boolean isEmpty() {
		return searchResults.isEmpty();
	}
}
