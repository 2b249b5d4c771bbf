/*
 * Collects per-owner copy records for one operation, tagged with a context chosen at construction.
 * Callers put records keyed by owner, look them up again one at a time, or read all of them at
 * once.
 */
package com.calnolio.summa.database.model.businessevent.criticalassociation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CriticalAssociationCopyInformation {

    public enum Context {
        CUT_AND_PASTE_CRITICAL_ASSOCIATION,
        TIME_LEVEL_COPY_USING_TEMPLATE,
        DELETE_CRITICAL_ASSOCIATION
    }

    /**
     * Keys rely on the owners' equals and hashCode. Putting a second record for the same owner
     * replaces the first, and looking up an owner with no record returns null.
     */
    private final Map<CriticalAssociationBusinessEventOwner, CriticalAssociationBusinessEventCopyInformation> copyInformationByOwner = new HashMap<>();

    /**
     * Read-only live view of the map's values. Later puts show up in it, and callers cannot add or
     * remove records through it.
     */
    private final Collection<CriticalAssociationBusinessEventCopyInformation> allCopyInformation = Collections.unmodifiableCollection(copyInformationByOwner
            .values());

    private final Context context;

    public CriticalAssociationCopyInformation(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean containsCriticalAssociationCopyInformation() {
        return !copyInformationByOwner.isEmpty();
    }

    public Collection<CriticalAssociationBusinessEventCopyInformation> getAllCriticalAssociationCopyInformation() {
        return allCopyInformation;
    }

    public void putBusinessEventCopyInformation(CriticalAssociationBusinessEventOwner associationOwner,
                                                CriticalAssociationBusinessEventCopyInformation copyInformation) {
        copyInformationByOwner.put(associationOwner, copyInformation);
    }

    public CriticalAssociationBusinessEventCopyInformation getBusinessEventCopyInformation(
            CriticalAssociationBusinessEventOwner associationOwner) {
        return copyInformationByOwner.get(associationOwner);
    }
}
