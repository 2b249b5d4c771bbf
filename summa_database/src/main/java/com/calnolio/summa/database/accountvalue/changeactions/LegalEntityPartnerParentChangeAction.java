/*
 * Propagates a legal entity partner's move from one parent element to another. The constructor
 * reports change right away for every legal entity partner on the old and new parent chains.
 * execute later rewrites the cached aggregated values. If the moved partner caches values, its
 * stored values are stored against each parent whose chain has caching on; otherwise the same work
 * runs for each child.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.accountvalue.database.DefaultValueStoreContext;
import com.calnolio.summa.database.accountvalue.database.InnerAccountValueUpdate;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.accountvalue.database.StoringValueHandler;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.accountvalue.database.ValueStoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class LegalEntityPartnerParentChangeAction extends AbstractAVABChangeAction {

	private final LegalEntityPartner partner;
	private final LegalEntityPartnerElement oldParent;
	private final LegalEntityPartnerElement newParent;
	
	public LegalEntityPartnerParentChangeAction(
			boolean forceOutdated, 
			@NotNull LegalEntityPartner partner,
			@NotNull LegalEntityPartnerElement oldParent, 
			@NotNull LegalEntityPartnerElement newParent) {
		super(forceOutdated);
		this.partner = partner;
		this.oldParent = oldParent;
		this.newParent = newParent;
		// Must come after the field assignments because it walks oldParent and newParent, so
		// listeners are told when the action is built, before execute runs.
		fireChangedPartners();
	}

	@Override
	public void execute() {
		updateCachedValues(partner);
	}

	/**
	 * Recursion goes down only while caching is off and stops at each partner with caching on;
	 * every child must be a LegalEntityPartner for the cast to hold. The parents used are always
	 * this action's fields, not the child's own parent.
	 */
	private void updateCachedValues(LegalEntityPartner partner) {
		if (partner.isAccountValueCachingActivated()) {
			if (newParent instanceof LegalEntityPartner) {
				// A parent is handled only when it or an element above it caches values. The new
				// parent gets REMOVE_VALUES_FROM_PARENT and the old parent gets no strategy.
				if (isCachingActivatedInHierarchy(newParent)) {
					Set<ValueHandleStrategy> handleStrategies = new HashSet<ValueHandleStrategy>();
					handleStrategies.add(ValueHandleStrategy.REMOVE_VALUES_FROM_PARENT);
					storeAggregatedUpdates(ValueDatabaseFacade.getAllLegalEntityPartnerValues(partner), (LegalEntityPartner) newParent, handleStrategies);
				}
			}
			if (oldParent instanceof LegalEntityPartner) {
				if (isCachingActivatedInHierarchy(oldParent)) {
					storeAggregatedUpdates(ValueDatabaseFacade.getAllLegalEntityPartnerValues(partner), (LegalEntityPartner) oldParent, Collections.<ValueHandleStrategy> emptySet());
				}
			}
		} else {
			for (LegalEntityPartnerElement child : partner.getChildren()) {
				updateCachedValues((LegalEntityPartner) child);
			}
		}
	}

	/**
	 * Walks up through getParent, starting at the element itself, until null. Example: an element
	 * without caching whose grandparent has caching gives true; a chain with no caching partner
	 * gives false.
	 */
	private boolean isCachingActivatedInHierarchy(LegalEntityPartnerElement element) {
		LegalEntityPartnerElement currentElement = element;
		while (currentElement != null) {
			if (currentElement instanceof LegalEntityPartner) {
				if (((LegalEntityPartner) currentElement).isAccountValueCachingActivated()) {
					return true;
				}
			}
			currentElement = currentElement.getParent();
		}
		return false;
	}

	/**
	 * Each generated update is stored in a context bound to the given partner and limited to the
	 * LEGAL_ENTITY_PARTNER aggregate type.
	 */
	private void storeAggregatedUpdates(Iterator<? extends PersistentValue> values, LegalEntityPartner partner, Set<ValueHandleStrategy> handleStrategies) {
		Collection<InnerAccountValueUpdate> aggregatedUpdates = InnerAccountValueUpdate.generateUpdates(Collections.singletonMap((ValueSource) null, null), values, handleStrategies);
		EnumSet<StoringValueHandler.AggregateType> aggregateTypes = EnumSet.of(StoringValueHandler.AggregateType.LEGAL_ENTITY_PARTNER);
		for (InnerAccountValueUpdate update : aggregatedUpdates) {
			ValueStoreContext context = DefaultValueStoreContext.createForLEPValueProvider(
					update, 
					partner, 
					aggregateTypes);
			update.store(context);
		}
	}

	/**
	 * A set is used so an ancestor shared by both chains is reported once; elements that are not
	 * partners are walked through but not collected.
	 */
	private void fireChangedPartners() {
		Set<LegalEntityPartner> changedPartners = new HashSet<LegalEntityPartner>();
		LegalEntityPartnerElement currentElement = oldParent;
		while (currentElement != null) {
			if (currentElement instanceof LegalEntityPartner) {
				changedPartners.add((LegalEntityPartner) currentElement);
			}
			currentElement = currentElement.getParent();
		}
		currentElement = newParent;
		while (currentElement != null) {
			if (currentElement instanceof LegalEntityPartner) {
				changedPartners.add((LegalEntityPartner) currentElement);
			}
			currentElement = currentElement.getParent();
		}
		LNValueStorage.current().fireLegalEntityPartnerValueChangedOnly(changedPartners);
	}
}
