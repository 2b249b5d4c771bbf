/*
 * Reacts to structural changes below a consolidation area by forwarding them to the area's
 * references and keeping per-unit counters under the right parent. Each child event handler passes
 * the change to every reference of the owning area, but only once ModelRoot reports the model as
 * initialized. A move also cleans up financial-unit-group references and moves counters from the
 * old parent to this area, and neither step depends on that check. Sorting and the
 * alphabetical-sort flag are likewise passed on to the owner and its references.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.FinancialChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAreaReference;

import java.util.List;
import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

public class PersistentConsolidationAreaChildParentSupport extends FinancialChildParentSupport<ConsolidationAreaElement> implements DefaultObjectGraphMember {

	@Override
	public void childMoved(ConsolidationAreaElement objectToMove, ConsolidationAreaElement oldParent, Set<OptionalStructureChangeHint> hints) {
		if (ModelRoot.isModelInitialized()) {
			this.getOwner().getReferences().forEach(reference -> reference.targetChildMoved(objectToMove, oldParent, hints));
		}

		final PersistentConsolidationArea owner = this.getOwner();
		// Runs whether or not the model is initialized, unlike the reference notifications above.
		cleanUpFinancialUnitGroupReferences(owner, objectToMove, oldParent, hints);

		// move the counters of the moved consolidation units from the old parent to this owner
		if(objectToMove instanceof PersistentConsolidationUnitGroup) {
			// A moved group carries counters for each of its booked consolidation units, so each
			// one is removed from the old parent and added to this owner. A group that books units
			// A and B therefore moves two counters.
			PersistentConsolidationUnitGroup movedGroup = (PersistentConsolidationUnitGroup) objectToMove;
			movedGroup.getAllBookedConsolidationUnits().forEach(pcu -> {
				PersistentMap removedCounter = oldParent.removeCounterFor(pcu);
				owner.addCounterFor(pcu,removedCounter);
			});
		} else {
			// A single element moves only its own counter, and the map removed from the old parent
			// is passed straight to addCounterFor on the owner.
			PersistentMap removedCounter = oldParent.removeCounterFor(objectToMove);
			owner.addCounterFor(objectToMove,removedCounter);
		}
	}

	@Override
	public void childAdded(ConsolidationAreaElement objectToAdd) {
		if (ModelRoot.isModelInitialized()) {
			this.getOwner().getReferences().forEach(reference -> reference.targetChildAdd(objectToAdd));
		}
	}

	@Override
	public void childRemoved(ConsolidationAreaElement objectToRemove, Set<OptionalStructureChangeHint> hints) {
		if (ModelRoot.isModelInitialized()) {
			this.getOwner().getReferences().forEach(reference -> reference.targetChildRemoved(objectToRemove, hints));
		}
	}

	@Override
	public void childAddedAt(ConsolidationAreaElement objectToAdd, FinancialUnitGroup rootGroup) {
		if (ModelRoot.isModelInitialized()) {
			this.getOwner().getReferences().forEach(reference -> reference.targetChildAddedAt(objectToAdd));
		}
	}

	@Override
	public void childRemovedAt(ConsolidationAreaElement objectRemoved, FinancialUnitGroup rootGroup) {
		if (ModelRoot.isModelInitialized()) {
			this.getOwner().getReferences().forEach(reference -> reference.targetChildRemovedAt(objectRemoved));
		}
	}

	@Override
	public void childMovedAt(ConsolidationAreaElement objectMoved, FinancialUnitGroup rootGroup) {
		if (ModelRoot.isModelInitialized()) {
			this.getOwner().getReferences().forEach(reference -> reference.targetChildMovedAt(objectMoved));
		}
	}

	@Override
	public boolean sort(List<ConsolidationAreaElement> children) {
		// handleSort runs only when the superclass reports that sorting happened, and it receives
		// the sortable children in their new order.
		boolean sorted = super.sort(children);
		if (sorted) {
			this.getOwner().handleSort(getSortableChildren());
		}
		return sorted;
	}

	@Override
	public void setSortAlphabetically(boolean sortAlphabetically) {
		super.setSortAlphabetically(sortAlphabetically);

		// The flag is read back through isSortAlphabetically after the superclass has set it.
		// Every reference must be a ConsolidationAreaReference, or the cast throws
		// ClassCastException.
		for (OrganisationElementReference reference : this.getOwner().getReferences()) {
			((ConsolidationAreaReference) reference).notifySetSortAlphabetically(this.isSortAlphabetically());
		}
	}

	/**
	 * normal constructor
	 */
	public PersistentConsolidationAreaChildParentSupport(@NotNull PersistentConsolidationArea owner) {
		super(owner);
	}

	@Override
	protected PersistentConsolidationArea getOwner() {
		// The cast holds for instances built with the owner-taking constructor, which accepts only
		// a PersistentConsolidationArea.
		return (PersistentConsolidationArea) super.getOwner();
	}

	public PersistentConsolidationAreaChildParentSupport(LogConstructorElement element) {
		super(element);
	}

	public PersistentConsolidationAreaChildParentSupport(InstanceConstructorElement element) {
		super(element);
	}
}
