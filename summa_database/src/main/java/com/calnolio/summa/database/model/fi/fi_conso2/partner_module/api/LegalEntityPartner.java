package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api;

import com.calnolio.identifiable.database.model.ShortIndexedIdentifiable;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ln.imdb.caching.CachePartIdentifier;

/**
 * Partner or partner group.
 */
public interface LegalEntityPartner extends LegalEntityPartnerElement, ShortIndexedIdentifiable,
		CachePartIdentifier {

	/**
	 * Retrieves all {@link LegalEntityPartnerGroup} in the parent hierachy.
	 * @return collection of parent partner groups
	 */
	default Collection<LegalEntityPartnerGroup> getParentPartnerGroups() {
		Set<LegalEntityPartnerGroup> parents = new HashSet<>();
		SearchElement parent = getParent();
		// Stops at the first ancestor that is not a group, such as a folder, so groups above that
		// ancestor are not collected.
		while (parent != null && parent instanceof LegalEntityPartnerGroup) {
			parents.add((LegalEntityPartnerGroup) parent);
			parent = parent.getParent();
		}
		return parents;
	}

	/**
	 * @return is value caching activated for this account
	 */
	boolean isAccountValueCachingActivated();

	/**
	 * Fires a value change for the parent partner groups and the given partners, leaving out those that
	 * are in both.
	 * 
	 * @param partnersToNotify new list of partners
	 */
	default void updateSaldoSwitchAndNotifyPartnerParentChange(
			Collection<? extends LegalEntityPartner> partnersToNotify) {
		Collection<LegalEntityPartner> partnersWithParentsToNotify = new HashSet<>(
				getParentPartnerGroups());

		// Symmetric difference: parents {G1, G2} and partners {G2, P} give {G1, P}. A partner
		// listed twice toggles back out.
		for (LegalEntityPartner newPartner : partnersToNotify) {
			if (partnersWithParentsToNotify.contains(newPartner)) {
				partnersWithParentsToNotify.remove(newPartner);
			} else {
				partnersWithParentsToNotify.add(newPartner);
			}
		}

		// No event is fired when nothing is left, e.g. when the partners equal the parent groups.
		if (!partnersWithParentsToNotify.isEmpty()) {
			LNValueStorage.current().fireLegalEntityPartnerValueChangedOnly(partnersWithParentsToNotify);
		}
	}
}
