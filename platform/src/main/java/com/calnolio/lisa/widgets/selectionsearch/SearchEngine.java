package com.calnolio.lisa.widgets.selectionsearch;

import java.util.List;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds objects for a search dialog.
 *
 * @param <R> the kind of hits
 */
public interface SearchEngine<R extends DefaultSearchResult> {

	/** The fields the user may choose to search in; the selected ones are searched by default. */
	@NotNull
	List<FieldContainer> getAllFields();

	/**
	 * The hits for the text.
	 *
	 * @param text   what is searched for; an empty text finds nothing
	 * @param fields the fields to look in
	 * @param types  the kinds of objects (as the index names them) to find; null for all
	 * @param max    the most hits to return
	 * @return the hits, best first; empty if the search failed (the user has been told)
	 */
	@NotNull
	List<R> search(@NotNull String text, @NotNull List<Fields> fields, @Nullable List<Data> types, int max);

	/** What an empty text stands for in {@link #search(String, java.util.Map, List, boolean)} when all objects are wanted. */
	String MATCH_ALL = "*";

	/**
	 * The hits for the text among the objects whose facets have one of the values given, e.g. under
	 * {@link Facets#TYPE}'s name the type names of the objects wanted; facets not given don't narrow
	 * the search.
	 *
	 * @param facets           the values per facet name
	 * @param fields           the fields to look in
	 * @param emptyTextFindsAll whether an empty text finds all objects of the facets (else nothing)
	 */
	@NotNull
	default SearchResults<R> search(@NotNull String text, @NotNull java.util.Map<String, List<String>> facets,
			@NotNull List<FieldContainer> fields, boolean emptyTextFindsAll) {
		String query = text.trim().isEmpty() && emptyTextFindsAll ? MATCH_ALL : text;
		List<Fields> fieldList = new java.util.ArrayList<>();
		for (FieldContainer field : fields) {
			fieldList.add(field.getField());
		}
		List<String> typeNames = facets.get(Facets.TYPE.name());
		List<Data> types = null;
		if (typeNames != null) {
			types = new java.util.ArrayList<>();
			for (String typeName : typeNames) {
				types.add(ln.base_data.text.Text.valueOf(typeName));
			}
		}
		return new SearchResults<>(search(query, fieldList, types, Integer.MAX_VALUE));
	}
}
