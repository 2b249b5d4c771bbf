package com.calnolio.summa.database.model.financial.rql.position;

import com.calnolio.summa.database.model.financial.rql.RQLFinancialPosition;

/**
 * 
 * This is the RQL capable instance of the managing class {@link AccountHierarchyFolderRQLManager}.
 * 
 */
public interface AccountHierarchyFolderRQLCapable extends RQLFinancialPosition {
}
