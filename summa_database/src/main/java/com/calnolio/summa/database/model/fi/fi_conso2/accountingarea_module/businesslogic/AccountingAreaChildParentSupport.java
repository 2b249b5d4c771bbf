/*
 * Keeps an accounting area's references and booked counters in step with changes to its child
 * tree. Each structural callback (add, remove, move and their positional "At" forms) is passed on
 * to every reference of the owning PersistentAccountingArea, but only once ModelRoot reports the
 * model as initialized. A move also cleans up financial unit group references and hands booked
 * counters from the old parent to the owner. Sorting and the alphabetical flag are pushed on to
 * the owner and to its references in the same way.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.FinancialChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;

import java.util.List;
import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

public class AccountingAreaChildParentSupport extends FinancialChildParentSupport<AccountingAreaElement> implements DefaultObjectGraphMember {
	
	private static int staticInstanceCount2 = 0;

	public AccountingAreaChildParentSupport(@NotNull PersistentAccountingArea owner) {
		super(owner);
	}
	
	@Override
	public void childMoved(AccountingAreaElement child, AccountingAreaElement oldParent, Set<OptionalStructureChangeHint> hints) {
		// Before model initialization the whole method returns early, so neither references nor
		// counters are touched, including the counter transfer below.
		if (!ModelRoot.isModelInitialized()) {
			return;
		}
		
		getOwner().getReferences().forEach(ref -> ref.targetChildMoved(child, oldParent, hints));
		// Runs only after every reference has seen the move.
		cleanUpFinancialUnitGroupReferences(getOwner(), child, oldParent, hints);

		// Move booked counters from the old parent to the owner
		if (child instanceof PersistentBusinessUnitGroup) { // Move content FUs
			((PersistentBusinessUnitGroup) child).getBookedConsolidatables().forEach(fu -> {
				// For a business unit group the counter maps are moved for each booked
				// consolidatable of the group, not for the group itself; each map is removed from
				// the old parent before it is added to the owner.
				PersistentMap counterMap = oldParent.removeCounterFor(fu);
				getOwner().addCounterFor(fu, counterMap);
			});
		} else {
			// Any other child is itself the key of the counter map that is moved.
			PersistentMap counterMap = oldParent.removeCounterFor(child);
			getOwner().addCounterFor(child, counterMap);
		}
	}
	
	@Override
	public void childAdded(AccountingAreaElement child) {
		if (ModelRoot.isModelInitialized()) {
			getOwner().getReferences().forEach(ref -> ref.targetChildAdd(child));
		}	
	}

	@Override
	public void childRemoved(AccountingAreaElement child, Set<OptionalStructureChangeHint> hints) {
		if (ModelRoot.isModelInitialized()) {
			getOwner().getReferences().forEach(ref -> ref.targetChildRemoved(child, hints));
		}
	}

	@Override
	public void childAddedAt(AccountingAreaElement child, FinancialUnitGroup parent) {
		if (ModelRoot.isModelInitialized()) {
			getOwner().getReferences().forEach(ref -> ref.targetChildAddedAt(child));
		}	
	}

	@Override
	public void childRemovedAt(AccountingAreaElement child, FinancialUnitGroup parent) {
		if (ModelRoot.isModelInitialized()) {
			getOwner().getReferences().forEach(ref -> ref.targetChildRemovedAt(child));
		}
	}

	@Override
	public void childMovedAt(AccountingAreaElement child, FinancialUnitGroup parent) {
		if (ModelRoot.isModelInitialized()) {
			getOwner().getReferences().forEach(ref -> ref.targetChildMovedAt(child));
		}
	}
	
	
	@Override
	public boolean sort(List<AccountingAreaElement> elementsInIterationOrder) {
		// The owner's handleSort is called only when the inherited sort reports a change, and it
		// receives the children in their new order.
		boolean sorted = super.sort(elementsInIterationOrder);
		if (sorted) {
			getOwner().handleSort(getSortableChildren());
		}
		return sorted;
	}
	
	@Override
	public void setSortAlphabetically(boolean alphabetically) {
		super.setSortAlphabetically(alphabetically);
		for(OrganisationElementReference ref : getOwner().getReferences()) {
			// The cast assumes every reference of an accounting area is an
			// AccountingAreaReference; any other kind fails here with a ClassCastException.
			AccountingAreaReference realAccountingAreaReference = (AccountingAreaReference) ref;
			// The flag is read back after the inherited setter has run, so references see the
			// value that was actually stored.
			realAccountingAreaReference.notifySetSortAlphabetically(isSortAlphabetically());
		}
	}
	
	@Override
    protected PersistentAccountingArea getOwner() {
        // The cast holds for instances built with the PersistentAccountingArea constructor.
        return (PersistentAccountingArea) super.getOwner();
    }
	
	// --- standard IMDB file constructors
	public AccountingAreaChildParentSupport(LogConstructorElement e) {
		// These two constructors rebuild the object from the IMDB log or snapshot, without an
		// owner argument.
		super(e);
	}

	public AccountingAreaChildParentSupport(InstanceConstructorElement e) {
		super(e);
	}
}
