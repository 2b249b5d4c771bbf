/*
 * Interface with a single method, deleteCriticalAssociation, for business event containers.
 */
package com.calnolio.summa.shared.container.businessevent;

public interface CriticalAssociationContainingBusinessEventContainer {
	void deleteCriticalAssociation();
}
