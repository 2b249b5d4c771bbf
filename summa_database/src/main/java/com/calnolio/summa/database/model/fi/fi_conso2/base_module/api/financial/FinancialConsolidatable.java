/*
 * Describes a value holder that belongs to an optional financial area, exposes a numeric holder
 * id, and reports the legal-entity partners booked for an account at a time level through its
 * LegalEntityPartnerSupport.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.legalentitypartnersupport.LegalEntityPartnerSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.report.consolidation.SuSaImportReportStatusHolder;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FinancialConsolidatable extends FinancialValueHolder, SuSaImportReportStatusHolder {

    /**
     * May return null, so callers must handle a holder that has no area.
     */
    @Nullable
    FinancialArea getFinancialArea();

    long getFinancialValueHolderOID();

    @NotNull
    Set<LegalEntityPartnerItem> getBookedLegalEntityPartners(Account account, TimeLevel timeLevel);
    
    LegalEntityPartnerSupport getLegalEntityPartnerSupport();

}
