/*
 * Describes a business unit group, an intermediate consolidation node that gathers the elements of
 * a subtree inside an accounting area. References to a group are tracked through addReference and
 * removeReference.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.BookingEntryInformationQuicklyProvidable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;

import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;

/**
 * Mid value consolidation node for elements in a sub tree
 */
@Persistent
public interface BusinessUnitGroup
extends FinancialUnitGroup, AccountingAreaElement, LegalEntityPartnerHolder,
        ChildParentSupportHolder<AccountingAreaElement>, BookingEntryInformationQuicklyProvidable
{
    /**
     * This narrows the inherited financial area to AccountingArea.
     */
    @Override
    @NotNull
    AccountingArea getFinancialArea();

    /**
     * This is the counterpart of removeReference; both take a BusinessUnitGroupReference from the
     * organisation-element module.
     */
    void addReference(BusinessUnitGroupReference businessUnitGroupReference);

    void removeReference(BusinessUnitGroupReference r);
}
