/*
 * Describes a financial unit, a ProfitCenter that is also a consolidatable element without
 * children. By default it keeps full value caching on.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElementWithoutChildren;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialUnitTreeDataNode;

import ln.imdb.Persistent;

@Persistent
public interface FinancialUnit extends ProfitCenter, ConsolidatableElementWithoutChildren {

    FinancialUnitTreeDataNode createTreeDataNode();

    @Override
    default boolean isFullValueCachingActivated() {
        return true;
    }

}
