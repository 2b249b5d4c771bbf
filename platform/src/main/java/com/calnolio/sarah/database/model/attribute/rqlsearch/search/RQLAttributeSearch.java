package com.calnolio.sarah.database.model.attribute.rqlsearch.search;

public class RQLAttributeSearch {
}
