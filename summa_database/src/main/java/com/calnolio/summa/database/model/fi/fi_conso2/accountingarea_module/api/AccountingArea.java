/*
 * Describes an accounting area: a tree element that is also a financial area, holds child elements
 * and legal-entity partners, and owns business units. It is told when profit-center references to
 * it are created or removed.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Containment of elements that need to be consolidated.
 */
public interface AccountingArea extends AccountingAreaElement, FinancialArea, ChildParentSupportHolder<AccountingAreaElement>, LegalEntityPartnerHolder {
    /**
     * As an interface field, this constant is implicitly public, static and final.
     */
    String PROPERTY_CHANGE_EVENT_NAME = "accountingAreaPropertyChangeEventName";
    @NotNull
    Iterator<BusinessUnit> getBusinessUnitIterator();
    /**
     * This is paired with referenceKilled; both take references whose first type argument is
     * AccountingAreaElement.
     */
    void referenceCreated(@NotNull ProfitCenterReference<AccountingAreaElement, ?> reference);
    void referenceKilled(@NotNull ProfitCenterReference<AccountingAreaElement, ?> reference);

    /**
     * It accepts null, so an area may be left without a default business unit.
     */
    void setDefaultBusinessUnit(@Nullable BusinessUnit newDefault);

    /**
     * This narrows the inherited return type to AccountingArea.
     */
    @Override
    @NotNull
    AccountingArea getFinancialArea();

    void setBookBalanceProfitCenterSpecific(boolean bool);
}
