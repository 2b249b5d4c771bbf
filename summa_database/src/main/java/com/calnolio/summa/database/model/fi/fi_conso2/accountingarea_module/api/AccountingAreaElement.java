/*
 * Gathers what every element of the accounting-area tree must offer, namely consolidation, query
 * support, booking-entry and parent-update optimization details, and dimension creation info,
 * under one type. Areas, folders, units, groups and subtotals in this package all extend it.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.api.ConsolidationDimensionElementCreationInfoProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.BookingEntryOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ParentUpdateOptimizationDetailHandler;

/**
 * Marker interface to define a joint space of the elements of the root consolidation model.
 */
public interface AccountingAreaElement
extends ConsolidatableElement<AccountingAreaElement>, RQLAccountingAreaElement, BookingEntryOptimizationDetailHandler,
                ParentUpdateOptimizationDetailHandler, ConsolidationDimensionElementCreationInfoProvider {
   /**
    * The explicit static final matches what interface fields are anyway, so every implementer sees
    * this constant.
    */
   static final String NAMESPACE_ACCOUNTING_AREA_ELEMENT = "namespaceConsolidatable";
}
