package com.calnolio.lisa.util;

import java.io.Serializable;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a search looks for: a search text, the node it starts from, whether descriptions are
 * searched too, the direction, and optionally a parameter that narrows the search. Text
 * matching ignores case.
 */
public class SearchContext implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum SearchDirection {
		NEW, NEXT, PREVIOUS
	}

	/** Narrows a search; implementations say what to look for. */
	public interface SearchParameter extends Serializable {
	}

	/** A search parameter identified by a key. */
	public static class ObjectIDSearchParameter implements SearchParameter {

		private static final long serialVersionUID = 1L;

		private final long key;

		public ObjectIDSearchParameter(long key) {
			this.key = key;
		}

		public long getKey() {
			return key;
		}

		/** The object ID the key stands for (the same as getKey). */
		public long getObjectID() {
			return key;
		}
	}

	private final String searchObject;
	@Nullable
	private final Object pivotNode;
	private final boolean searchDescription;
	private final SearchDirection searchDirection;
	@Nullable
	private final SearchParameter searchParameter;
	@Nullable
	private Object startNode;
	@Nullable
	private String modelLocaleKey;

	public SearchContext(@NotNull String searchObject, @Nullable Object pivotNode, boolean searchDescription,
			@NotNull SearchDirection searchDirection) {
		this(searchObject, pivotNode, searchDescription, searchDirection, null);
	}

	public SearchContext(@NotNull String searchObject, @Nullable Object pivotNode, boolean searchDescription,
			@NotNull SearchDirection searchDirection, @Nullable SearchParameter searchParameter) {
		this.searchObject = searchObject;
		this.pivotNode = pivotNode;
		this.searchDescription = searchDescription;
		this.searchDirection = searchDirection;
		this.searchParameter = searchParameter;
	}

	@NotNull
	public String getSearchObject() {
		return searchObject;
	}

	@Nullable
	public Object getPivotNode() {
		return pivotNode;
	}

	public boolean isSearchDescription() {
		return searchDescription;
	}

	@NotNull
	public SearchDirection getSearchDirection() {
		return searchDirection;
	}

	@Nullable
	public SearchParameter getSearchParameter() {
		return searchParameter;
	}

	/** The node a continued search (NEXT, PREVIOUS) starts after; null: the pivot node. */
	@Nullable
	public Object getStartNode() {
		return startNode != null ? startNode : pivotNode;
	}

	public void setStartNode(@Nullable Object startNode) {
		this.startNode = startNode;
	}

	/** The key of the model language whose texts are searched; null for the default texts. */
	@Nullable
	public String getModelLocaleKey() {
		return modelLocaleKey;
	}

	public void setModelLocaleKey(@Nullable String modelLocaleKey) {
		this.modelLocaleKey = modelLocaleKey;
	}

	/** Whether the text holds the search text. */
	public boolean found(@Nullable String text) {
		return found(text, searchObject);
	}

	/** Whether the text holds the searched text. */
	public boolean found(@Nullable String text, @Nullable String searched) {
		if (text == null || searched == null) {
			return false;
		}
		return text.toLowerCase(Locale.ROOT).contains(searched.toLowerCase(Locale.ROOT));
	}
}
