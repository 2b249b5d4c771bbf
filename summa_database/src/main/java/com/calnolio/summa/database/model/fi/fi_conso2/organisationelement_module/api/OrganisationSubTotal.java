package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElementWithoutChildren;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.Reference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationSubTotalRQLCapable;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The subtotal of an OrganisationGroup.
 * Contains subtotal over a consecutive series of other OrganisationElements, which are used for calculation.
 *
 */
public interface OrganisationSubTotal extends OrganisationElement,
                                              OrganisationSubTotalRQLCapable,
                                              DescriptionSupportHolder,
                                              FinancialValueHolder,
                                              Reference<BusinessUnitSubTotal>,
                                              ChildParentSupportHolder<OrganisationElement>,
                                              ConsolidatableElementWithoutChildren {

    /**
     * Enables or disables whether the sub total sums up values of the previous subtotal.
     * In this case all {@code OrganisationElement}s, which are children of previous sub total and parents of the
     * previous subtotal, are not aggregated for the next subtotal.
     *
     * @param calcToPrevSubtotal The new value.
     */
    void setCalcToPrevSubtotal(boolean calcToPrevSubtotal);

    /**
     * Returns whether the sub total sums up values of the previous subtotal.
     * In this case all {@code OrganisationElement}s, which are children of previous sub total and parents of the
     * previous subtotal, are not aggregated for the next subtotal.
     *
     * @return {@code True} if flag is set. {@code False} otherwise.
     */
    boolean isCalcToPrevSubtotal();

    /**
     * Overrides the current name with attributes for this tree element.
     */
    void forceName(NameData nameData);

    /**
     * Returns the (template) target of this organisation subtotal contained in the consolidatable model if it is a
     * quoted organisation subtotal. Might be {@code null} if the subtotal has been created on-the-fly in conjunction
     * with a model loaded for runtime usage.
     *
     * @return target of this organisation subtotal
     */
    @Nullable
    FinancialUnitSubTotal getTarget();

    /**
     * Returns state of this organisation subtotal, which contains information on which elements to process to determine the
     * subtotal's value or the value of its structure.
     *
     * @return state of this organisation subtotal
     */
    @NotNull
    OrganisationSubTotalState getState();

    /**
     * OrganisationSubTotal's "name" is actually a compound object of {@link Name} and potential attributes.
     */
    @NotNull
    @Override
    NameAndAttributes getNameData();
}
