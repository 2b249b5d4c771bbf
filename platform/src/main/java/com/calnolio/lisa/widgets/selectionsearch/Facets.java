package com.calnolio.lisa.widgets.selectionsearch;

/**
 * The properties by which the hits of a search can be narrowed down (see
 * {@link SearchEngine#search(String, java.util.Map, java.util.List, boolean)}); the facets are
 * named by {@link #name()}.
 */
public enum Facets {

	/** The kind of object, by the type name of its node (e.g. of a script). */
	TYPE
}
