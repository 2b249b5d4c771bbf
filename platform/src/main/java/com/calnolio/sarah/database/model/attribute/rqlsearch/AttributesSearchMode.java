package com.calnolio.sarah.database.model.attribute.rqlsearch;

public enum AttributesSearchMode {
	PART_OF
}
