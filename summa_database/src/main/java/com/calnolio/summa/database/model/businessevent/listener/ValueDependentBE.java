/*
 * Contract for a business event whose validity depends on values in other journals: it names its
 * own journal and the source journals it reads, and it reports its current state.
 */
package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;

import java.util.Set;

public interface ValueDependentBE extends Identifiable, ChangeEventOwner, ChangeEventContextProvider, SymbolOwner {

	public Journal getJournal();
	
	public Set<Journal> getSourceJournals();

	public BusinessEventState checkState();
	
	public boolean isReallyValueDependent();
	
}
