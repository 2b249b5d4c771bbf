/*
 * Provides ready-made Property checks as enum constants, each wrapping a predicate over a
 * consolidatable element. Three constants test the booking valuation level type, seven test the
 * presentation type, and three test the state of an organisation subtotal. Every predicate first
 * tests whether the element implements the needed interface, so an element of another kind fails
 * the check instead of causing a ClassCastException. The constant's name serves as the property
 * name in error messages.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.test;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.PresentationTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BookingEntryValuationLevelTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public enum PropertyEnum implements Property {

    Einzelabschluss_und_Konsolidierungsbuchungen(ce -> ce instanceof BookingEntryValuationLevelTypeHolder &&
            ((BookingEntryValuationLevelTypeHolder) ce).getBookingValuationLevelType() == BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING),

    Einzelabschluss(ce -> ce instanceof BookingEntryValuationLevelTypeHolder &&
            ((BookingEntryValuationLevelTypeHolder) ce).getBookingValuationLevelType() == BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT),

    Konsolidierungsbuchungen(ce -> ce instanceof BookingEntryValuationLevelTypeHolder &&
            ((BookingEntryValuationLevelTypeHolder) ce).getBookingValuationLevelType() == BookingValuationLevelType.CONSOLIDATION_BOOKING),

    primary(ce -> ce instanceof PresentationTypeHolder &&
            ((PresentationTypeHolder) ce).getPresentationType().isPrimary()),

    individual(ce -> ce instanceof PresentationTypeHolder &&
            ((PresentationTypeHolder) ce).getPresentationType().isIndividual()),

    /**
     * Combined presentations need both flags: isCombined plus isIndividual here, isCombined plus
     * isPrimary for the standard variant below.
     */
    individuell_zusammen_Aufriss(ce -> ce instanceof PresentationTypeHolder &&
            ((PresentationTypeHolder) ce).getPresentationType().isCombined() &&
            ((PresentationTypeHolder) ce).getPresentationType().isIndividual()),

    standard_zusammen_Aufriss(ce -> ce instanceof PresentationTypeHolder &&
            ((PresentationTypeHolder) ce).getPresentationType().isCombined() &&
            ((PresentationTypeHolder) ce).getPresentationType().isPrimary()),

    individuell_getrennt_Aufriss(ce -> ce instanceof PresentationTypeHolder &&
            ((PresentationTypeHolder) ce).getPresentationType().isSeperated() &&
            ((PresentationTypeHolder) ce).getPresentationType().isIndividual()),

    standard_getrennt_Aufriss(ce -> ce instanceof PresentationTypeHolder &&
            ((PresentationTypeHolder) ce).getPresentationType().isSeperated() &&
            ((PresentationTypeHolder) ce).getPresentationType().isPrimary()),

    /**
     * Unlike the others this tests for the single value PresentationType.NONE.
     */
    kein_Aufriss(ce -> ce instanceof PresentationTypeHolder &&
            ((PresentationTypeHolder) ce).getPresentationType() == PresentationType.NONE),

    Summenreferenz(ce -> ce instanceof OrganisationSubTotal &&
            ((OrganisationSubTotal) ce).getState() == OrganisationSubTotalState.REFERENCE),

    Automatische_Summe(ce -> ce instanceof OrganisationSubTotal &&
            ((OrganisationSubTotal) ce).getState() == OrganisationSubTotalState.AUTO),

    Direkte_Summe(ce -> ce instanceof OrganisationSubTotal &&
            ((OrganisationSubTotal) ce).getState() == OrganisationSubTotalState.DIRECT);

    private final Predicate<ConsolidatableElement<?>> predicate;

    PropertyEnum(@NotNull Predicate<ConsolidatableElement<?>> predicate) {
        this.predicate = predicate;
    }


    @Override
    public final boolean check(@NotNull ConsolidatableElement<?> organisationElement) {
        // check is final, so no constant can replace the predicate logic with a body of its own.
        return predicate.test(organisationElement);
    }

    @Override
    public String getName() {
        // The constant name appears as is in messages, e.g. "Wrong property: Direkte_Summe".
        return this.name();
    }


}
