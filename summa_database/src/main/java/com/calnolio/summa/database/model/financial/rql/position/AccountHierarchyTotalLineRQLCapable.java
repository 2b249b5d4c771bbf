package com.calnolio.summa.database.model.financial.rql.position;

import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.rql.position._message._AccountHierarchyTotalLineRQLCapable;

import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * 
 * This is the RQL capable instance of the managing class {@link AccountHierarchyTotalLineRQLManager}.
 * 
 */
public interface AccountHierarchyTotalLineRQLCapable extends RQLCalculatedPosition {
    /**
     * Get the name of the calculated position.
     */
    @Read
    public default void readCalculatedPosition(_AccountHierarchyTotalLineRQLCapable.Read args)
            throws ResourceException {
        // Reports the user-defined name of the backing position, which must be a
        // CalculatedPosition or the cast fails.
        args.setName(SkinUtil.getUserDefinedName((CalculatedPosition) getCastedInstance()));
    }
}
