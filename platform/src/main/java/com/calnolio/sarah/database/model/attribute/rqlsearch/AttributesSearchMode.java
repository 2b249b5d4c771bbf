package com.calnolio.sarah.database.model.attribute.rqlsearch;

/**
 * How the attribute values of a search request must match those of an element.
 */
public enum AttributesSearchMode {
	/** the requested values must be among the element's values (the element may have further ones) */
	PART_OF
}
