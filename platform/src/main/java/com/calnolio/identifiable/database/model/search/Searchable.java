package com.calnolio.identifiable.database.model.search;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.util.SearchContext;

/**
 * A workspace the user can search in; gives the found element or null.
 */
public interface Searchable {

	Identifiable search(SearchContext context);
}
