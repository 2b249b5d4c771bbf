package com.calnolio.sarah.database.model.attribute.rqlsearch;

public class NameAndAttributesSearchRequest {
}
