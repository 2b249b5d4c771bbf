package com.calnolio.summa.database.model.businessevent.report;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.summa.database.model.businessevent.Journal;

/**
 * An element of a journal's folder structure: it reports its journal, its parent folder and its
 * report column values, and joins the identifiable, navigatable, persistent-listener-subject and
 * search-element contracts.
 */
public interface JournalElement extends Identifiable, Navigatable, PersistentListenerSubject, SearchElement
{
    Journal getJournal();

    JournalFolder getParent();

    ColumnValue[] getColumns();
}
