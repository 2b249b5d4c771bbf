/*
 * Contract for objects that take part in critical associations. Each one can point at another
 * owner through a settable reference, and can produce a container copy of itself bound to a given
 * journal.
 */
package com.calnolio.summa.database.model.businessevent.criticalassociation;

import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.shared.container.businessevent.CriticalAssociationContainingBusinessEventContainer;

public interface CriticalAssociationBusinessEventOwner {

    CriticalAssociationBusinessEventOwner getCriticalAssociationOwner();

    void setCriticalAssociationOwner(CriticalAssociationBusinessEventOwner associationOwner);

    CriticalAssociationContainingBusinessEventContainer createCopyFor(Journal copyJournal);
}
