/*
 * Persistent contract for develop-phase backlog entries: on top of search and listener support it
 * gives an object ID, a container built for search or other use, a set of involved users as
 * strings, and a value for each filter variable.
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.shared.develop.BackLogEntryContainer;
import com.calnolio.adam.shared.develop.FilterVariable;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;

import java.util.Set;

import ln.imdb.Persistent;

/**
 * BackLog Entry for the Develop Phase
 * 
 */

@Persistent
public interface BackLogEntry extends SearchElement, PersistentListenerSubject
{
	public long getObjectID();
	public BackLogEntryContainer createContainer(boolean isSearch);

	public Set<String> getInvolvedUsers ();

	public Object getFilterValue(FilterVariable col);
}
