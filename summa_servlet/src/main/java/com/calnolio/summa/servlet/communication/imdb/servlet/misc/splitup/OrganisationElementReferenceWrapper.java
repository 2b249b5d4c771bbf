/*
 * Pairs an organisation element reference with an optional quoted parent reference. From the
 * reference it derives what split-up needs: its target and financial area, the value holder to
 * show, its storno status and its booking valuation level type.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BookingEntryValuationLevelTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitStornoReference;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class OrganisationElementReferenceWrapper {
    /**
     * May be null; hasQuotedParent reports whether one was given.
     */
    private final OrganisationElementReference<?,?> quotedParent;
    private final OrganisationElementReference<?,?> reference;

    public OrganisationElementReferenceWrapper(@NotNull OrganisationElementReference<?, ?> reference, @Nullable OrganisationElementReference<?, ?> quotedParent) {
        this.reference = reference;
        this.quotedParent = quotedParent;
    }


    public OrganisationElementReference<?, ?> getQuotedParent() {
        return quotedParent;
    }

    /**
     * Reflects only the wrapped reference's own quote support, not the quoted parent.
     */
    public boolean isProfitCenterReferenceQuoted(){
        return reference.getQuoteSupport().isQuoted();
    }

    public boolean hasQuotedParent() {
        return quotedParent != null;
    }

    /**
     * References that do not carry their own type fall back to
     * INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING.
     */
    public BookingValuationLevelType getBookingValuationLevelType() {
        return reference instanceof BookingEntryValuationLevelTypeHolder ?
                ((BookingEntryValuationLevelTypeHolder) reference).getBookingValuationLevelType() :
                BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING;
    }

    public boolean isConsolidationUnitStornoReference() {
        return reference instanceof ConsolidationUnitStornoReference;
    }

    /**
     * A consolidation unit storno reference is itself the holder shown in split-up; any other
     * reference shows its target.
     */
    public FinancialValueHolder getFinancialValueHolderForSplitUp() {
        return isConsolidationUnitStornoReference() ?
                reference :
                getTarget();
    }

    /**
     * Equality and hash code use only the reference. Two wrappers with the same reference but
     * different quoted parents are therefore equal, and a Set keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        OrganisationElementReferenceWrapper that = (OrganisationElementReferenceWrapper) o;

        return reference.equals(that.reference);
    }

    @Override
    public int hashCode() {
        return reference.hashCode();
    }

    public QuoteDependentReferenceTarget<?> getTarget() {
        return reference.getTarget();
    }

    public FinancialArea getFinancialArea() {
        return getTarget().getFinancialArea();
    }

    public OrganisationElementReference<?,?> getOrganisationElementReference() {
        return reference;
    }


}
