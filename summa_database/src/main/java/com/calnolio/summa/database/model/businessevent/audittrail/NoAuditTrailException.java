package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
<p>Thrown if an AuditTrail-action was called on an {@link IdentifiableView}, but there is no
AuditTrail to be used.</p>
 */
public class NoAuditTrailException extends IllegalUserActionException {
    
    private final IdentifiableView identifiableView;
    
    /**
     * Package-private, so only this package creates it. The view is stored as given and is not
     * checked for null.
     */
    NoAuditTrailException(IdentifiableView identifiableView,
                          @NotNull Data errorMessage) {
        super(errorMessage);
        this.identifiableView = identifiableView;
    }
    
    public final IdentifiableView getIdentifiableView() {
        return identifiableView;
    }
}
