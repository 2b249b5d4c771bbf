/*
 * Immutable pair that links a critical-association owner to the owner created as its copy. Both
 * references are fixed at construction and returned unchanged by the getters. Neither argument is
 * checked, so either may be null.
 */
package com.calnolio.summa.database.model.businessevent.criticalassociation;

public final class CriticalAssociationBusinessEventCopyInformation {

    private final CriticalAssociationBusinessEventOwner associationOwner;

    private final CriticalAssociationBusinessEventOwner copy;

    public CriticalAssociationBusinessEventCopyInformation(CriticalAssociationBusinessEventOwner associationOwner,
                                                           CriticalAssociationBusinessEventOwner copy) {
        this.associationOwner = associationOwner;
        this.copy = copy;
    }

    public CriticalAssociationBusinessEventOwner getAssociationOwner() {
        return associationOwner;
    }

    public CriticalAssociationBusinessEventOwner getCopy() {
        return copy;
    }
}
