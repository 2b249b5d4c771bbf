/*
 * Describes a business unit, the leaf of the consolidation tree. It is a financial unit inside an
 * accounting area that holds child elements and partners and provides booking-entry information.
 * Profit-center references to it are registered and dropped through addReference and
 * removeReference.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.BookingEntryInformationQuicklyProvidable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;

import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;

/**
 * The consolidatable tree leaf.
 */
@Persistent
public interface BusinessUnit
extends FinancialUnit, AccountingAreaElement, ChildParentSupportHolder<AccountingAreaElement>,
        LegalEntityPartnerHolder, BookingEntryInformationQuicklyProvidable {
    /**
     * It takes the raw ProfitCenterReference type, so references with any type arguments are
     * accepted.
     */
    void addReference(ProfitCenterReference workingEntityReference);

    void removeReference(ProfitCenterReference ref);

    /**
     * This narrows currency support to the financial-area currency support type.
     */
    @Override
    @NotNull
    FinancialAreaCurrencySupport getCurrencySupport();

    /**
     * This returns the owning area typed as AccountingArea.
     */
    @Override
    @NotNull
    AccountingArea getFinancialArea();
}
