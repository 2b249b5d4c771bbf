/*
 * Exposes an element's normative references as a list and its informative references as a stream,
 * with targetNotKilled as a helper for filtering the latter.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.adam.database.model.rfc.PersistentInformativeReference;
import com.calnolio.adam.shared.rfc.InformativeReferenceType;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;

import java.util.List;
import java.util.stream.Stream;

public interface Referenceable<T extends NormativeReference> {

	List<T> getNormativeReferences();

	Stream<PersistentInformativeReference> getInformativeReferences();

	/**
	 * References that are not ADAM_LINK always pass; an ADAM_LINK passes only if the current
	 * IdentifiableManager still finds its oid.
	 */
	static boolean targetNotKilled(PersistentInformativeReference ref) {
		final IdentifiableManager manager = IdentifiableManager.current();
		if (ref.getReferenceType() != InformativeReferenceType.ADAM_LINK) {
			return true; // we do not handle non adam links here
		}
		else {
			try {
				manager.getIdentifiable(ref.getOid());
				return true;
			}
			catch (IdentifiableNotFoundException nfe) {
				return false;
			}
		}
	}

}
