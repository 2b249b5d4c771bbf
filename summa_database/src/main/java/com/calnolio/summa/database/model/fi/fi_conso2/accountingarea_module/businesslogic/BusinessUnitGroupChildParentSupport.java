/*
 * Child-parent support for business unit groups that passes structure changes on to other objects.
 * Each notification about a child being added, removed or moved does nothing until the model is
 * initialized. After that, it is first forwarded to every OrganisationElementReference of the
 * owning group. It is then passed up to the parent's support through the "At" variants, but only
 * when the parent is a group or an accounting area. A move also transfers the counters for the
 * moved element from the old parent to the owning group. Sorting changes are passed to the group,
 * and the alphabetical-sort flag is passed to its references.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.FinancialChildParentSupport;

import java.util.List;
import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BusinessUnitGroupChildParentSupport extends FinancialChildParentSupport<AccountingAreaElement>

		implements DefaultObjectGraphMember {

	public BusinessUnitGroupChildParentSupport(@NotNull PersistentBusinessUnitGroup owner) {
		super(owner);
	}
	
	@Override
	public void childMoved(AccountingAreaElement child, AccountingAreaElement oldParent, Set<OptionalStructureChangeHint> hintsForStructureChange) {

		// Before the model is initialized, nothing is passed to references or parents.
		if (ModelRoot.isModelInitialized()) {
			getOwner().getReferences().forEach(reference -> reference.targetChildMoved(child, oldParent, hintsForStructureChange));

			// Null when the parent is neither a group nor an accounting area, which stops upward
			// propagation at that level.
			FinancialChildParentSupport cps = getParentChildParentSupport();
	
			if ( cps != null) {
				// Passes the owning group as the place where the move happened. The childMovedAt
				// variant then forwards that same group unchanged, so every ancestor sees the
				// original group.
				cps.childMovedAt(child, getOwner());
			}
	
			// move the counters of the moved element(s) from the old parent to this group
			if (child instanceof PersistentBusinessUnitGroup) {
				((PersistentBusinessUnitGroup)child).getBookedConsolidatables().forEach(element -> {
					// The map removed from the old parent is handed to addCounterFor, so the
					// existing counter values move to this group instead of being rebuilt.
					PersistentMap plannedCredits = oldParent.removeCounterFor(element);
	
					getOwner().addCounterFor(element, plannedCredits);
				});
	
			} else {
				PersistentMap plannedCredits = oldParent.removeCounterFor(child);
	
				getOwner().addCounterFor(child, plannedCredits);
			}
		}
	}

	@Override
	public void childAdded(AccountingAreaElement child) {
		if (ModelRoot.isModelInitialized()) {
			getOwner().getReferences().forEach(reference -> reference.targetChildAdd(child));
	
			FinancialChildParentSupport cps = getParentChildParentSupport();
	
			if ( cps != null) {
				// Upper levels receive this group as the origin of the addition.
				cps.childAddedAt(child, getOwner());
			}
		}	
	}

	@Override
	public void childRemoved(AccountingAreaElement child, Set<OptionalStructureChangeHint> hintsForStructureChange) {
		if (ModelRoot.isModelInitialized()) {
			getOwner().getReferences().forEach(reference -> reference.targetChildRemoved(child, hintsForStructureChange));
	
			FinancialChildParentSupport cps = getParentChildParentSupport();
	
			if ( cps != null) {
				// Upper levels receive this group as the origin of the removal.
				cps.childRemovedAt(child, getOwner());
			}
		}	
	}

	@Override
	public void childAddedAt(AccountingAreaElement child, FinancialUnitGroup oldParent) {
		if (ModelRoot.isModelInitialized()) {
			getOwner().getReferences().forEach(reference -> reference.targetChildAddedAt(child));
	
			FinancialChildParentSupport cps = getParentChildParentSupport();
	
			if ( cps != null) {
				// Forwards the received origin group unchanged instead of this group, so the
				// origin stays the same all the way up.
				cps.childAddedAt(child, oldParent);
			}
		}	
	}

	@Override
	public void childRemovedAt(AccountingAreaElement child, FinancialUnitGroup oldParent) {
		if (ModelRoot.isModelInitialized()) {
			getOwner().getReferences().forEach(reference -> reference.targetChildRemovedAt(child));
	
			FinancialChildParentSupport cps = getParentChildParentSupport();
	
			if ( cps != null) {
				cps.childRemovedAt(child, oldParent);
			}
		}	
	}

	@Override
	public void childMovedAt(AccountingAreaElement child, FinancialUnitGroup oldParent) {
		if (ModelRoot.isModelInitialized()) {
			getOwner().getReferences().forEach(reference -> reference.targetChildMovedAt(child));
		
			FinancialChildParentSupport cps = getParentChildParentSupport();
		
			if ( cps != null) {
				cps.childMovedAt(child, oldParent);
			}
		}
	}

	@Override
	public boolean sort(List<AccountingAreaElement> sortedChildren) {
		// The superclass reports whether the child order changed. The group's handleSort runs only
		// in that case, so re-sorting an already ordered list does not call it.
		boolean childrenChanged = super.sort(sortedChildren);

		if (childrenChanged) {
			getOwner().handleSort(getSortableChildren());
		}

		return childrenChanged;
	}

	@Override
	public void setSortAlphabetically(boolean sortAlphabetically) {
		super.setSortAlphabetically(sortAlphabetically);

		for (OrganisationElementReference reference : getOwner().getReferences()) {
			// Reads the flag back through isSortAlphabetically after the superclass has set it,
			// and applies that value to each reference's child-parent support.
			reference.getChildParentSupport().setSortAlphabetically(isSortAlphabetically());
		}
	}

	@Override
	protected PersistentBusinessUnitGroup getOwner() {
		return (PersistentBusinessUnitGroup)super.getOwner();
	}

	@Nullable
	private FinancialChildParentSupport<AccountingAreaElement> getParentChildParentSupport() {

		FinancialChildParentSupport cps = null;

		AccountingAreaElement parent = getParent();
		
		if (parent instanceof PersistentBusinessUnitGroup) {

			// Both casts match the parent's type that was just checked. Any other parent type
			// leaves cps null.
			cps = (BusinessUnitGroupChildParentSupport)parent.getChildParentSupport();
		} else if (parent instanceof PersistentAccountingArea) {

			cps = (AccountingAreaChildParentSupport)parent.getChildParentSupport();
		}

		return cps;
	}

	private static int instanceCount = 0;

	public BusinessUnitGroupChildParentSupport(LogConstructorElement logElement) {
		super(logElement);
	}

	public BusinessUnitGroupChildParentSupport(InstanceConstructorElement constructorElement) {
		super(constructorElement);
	}


}
