/*
 * Holds one consolidatable's export settings and, during construction, collects the
 * FinancialValueHolders exported for it. Which holders are collected depends on the effective
 * profit center flag. With the flag off, the organisation element itself is the only holder. With
 * it on, the holders are the business unit references that RetrogradeServerUtil finds for the
 * current retrograde level. The list is filled once in the constructor, and
 * getFinancialValueHolders returns that same list object.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.report.lntdExport.LNTDExportConfig;

import java.util.ArrayList;
import java.util.List;

public final class OrganisationElementContainer {
    final OrganisationElement organisationElement;
    final DisplayCurrency displayCurrency;
    final boolean exportOnProfitCenterLevel;
    final boolean exportWithLegalEntityPartners;
    final List<FinancialValueHolder> financialValueHolders = new ArrayList<>();

    public OrganisationElementContainer(LNTDExportConfig.ConsolidationUnitElement consolidationUnitElement) {
        // The profit center flag is narrowed: it stays true only if it was requested, the element
        // is a FinancialAreaReference, and that reference's target has at least one child. For
        // example, a request on an area whose target has 0 children gives false, so only the
        // element itself is collected. && evaluates left to right, so both casts run only after
        // the instanceof check has passed.
        this(consolidationUnitElement.getOrganisationElement(),
                consolidationUnitElement.getDisplayCurrency(),
                consolidationUnitElement.isExportOnProfitCenterLevel() &&
                        (consolidationUnitElement.getOrganisationElement() instanceof FinancialAreaReference) &&
                        (((ChildParentSupportHolder) ((FinancialAreaReference) consolidationUnitElement.getOrganisationElement()).getTarget())
                                .getChildParentSupport().getChildCount() > 0),
                consolidationUnitElement.isExportWithLegalEntityPartners());
    }

    public OrganisationElementContainer(OrganisationElement organisationElement, DisplayCurrency displayCurrency, boolean exportOnProfitCenterLevel, boolean exportWithLegalEntityPartners) {
        this.organisationElement = organisationElement;
        this.displayCurrency = displayCurrency;
        this.exportOnProfitCenterLevel = exportOnProfitCenterLevel;
        this.exportWithLegalEntityPartners = exportWithLegalEntityPartners;

        collectValueHolders(organisationElement, exportOnProfitCenterLevel);
    }

    public OrganisationElement getOrganisationElement() {
        return organisationElement;
    }

    public DisplayCurrency getDisplayCurrency() {
        return displayCurrency;
    }

    public boolean isExportOnProfitCenterLevel() {
        return exportOnProfitCenterLevel;
    }

    public boolean isExportWithLegalEntityPartners() {
        return exportWithLegalEntityPartners;
    }

    public List<FinancialValueHolder> getFinancialValueHolders() {
        return financialValueHolders;
    }

    private void collectValueHolders(OrganisationElement organisationElement, boolean exportOnProfitCenterLevel) {
        if (!exportOnProfitCenterLevel) {
            // With the flag off, the element must also be a FinancialValueHolder, otherwise this
            // cast throws ClassCastException.
            financialValueHolders.add((FinancialValueHolder) organisationElement);
        } else {
            // Only BusinessUnitReference entries are kept and other references are dropped. An
            // empty result leaves the list empty.
            RetrogradeServerUtil.findAllFinancialUnitReferencesForCurrentRetrogradeLevel(organisationElement).stream()
                    .filter(unitReference -> unitReference instanceof BusinessUnitReference)
                    .forEach(financialValueHolders::add);
        }
    }
}
