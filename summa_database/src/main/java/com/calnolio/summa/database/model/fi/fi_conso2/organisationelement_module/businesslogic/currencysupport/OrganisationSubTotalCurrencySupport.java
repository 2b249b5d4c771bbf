/*
 * Supplies currency data for an organisation sub total, which has no currency settings of its own.
 * It stores no partial values and accepts no default transaction currency. It answers no
 * currency-conversion query. The default transaction currency is read on each call from the
 * currency support of the sub total's parent, which getParentCurrencySupport resolves by the
 * parent's type. Because that value is fetched live, a change on the parent shows up here without
 * any copying.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.currencysupport;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.currencysupport.CurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.AbstractCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.List;
import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

/**
 * Contains logic for Organisaton Sub Totals.
 */
public final class OrganisationSubTotalCurrencySupport extends AbstractCurrencySupport
        implements DefaultObjectGraphMember {

    /**
     * Message shared by every conversion query below; each of them throws
     * UnsupportedOperationException with it, so callers must not ask a sub total for conversions
     * or active currencies.
     */
    private static String noConversionMessage = "snh: no currency conversions for organisation sub totals!";

    /**
     * The owner must be an OrganisationSubTotal, because getOwner casts the stored owner back to
     * that type.
     */
    public OrganisationSubTotalCurrencySupport(@NotNull OrganisationSubTotal transactionCurrencyHolderImpl) {
        super(transactionCurrencyHolderImpl);
    }

    /**
     * Restoring constructor that only hands the element to the superclass.
     */
    public OrganisationSubTotalCurrencySupport(LogConstructorElement element) {
        super(element);
    }

    /**
     * Restoring constructor that only hands the element to the superclass.
     */
    public OrganisationSubTotalCurrencySupport(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Narrows the owner type so getParentCurrencySupport can reach the sub total without casting
     * again.
     */
    @Override @NotNull public OrganisationSubTotal getOwner() {
        return (OrganisationSubTotal) super.getOwner();
    }

    /**
     * Sub totals never keep partial values, so this is false for any display currency, as in the
     * next method.
     */
    @Override public boolean existPartialValueStoring() {
        return false;
    }

    @Override public boolean isPartialValueStoringActivatedFor(DisplayCurrency displayCurrency) {
        return false;
    }

    /**
     * The default is never set on a sub total; it always comes from the parent through
     * getDefaultTransactionCurrency.
     */
    @Override public void setDefaultTransactionCurrency(@NotNull TransactionCurrency transactionCurrency) {
        throw new UnsupportedOperationException("snh");
    }

    /**
     * Delegates on every call, so this throws IllegalStateException whenever the parent is not one
     * of the accepted area or group types.
     */
    @Override @NotNull public TransactionCurrency getDefaultTransactionCurrency() {
        return getParentCurrencySupport().getDefaultTransactionCurrency();
    }

    @Override @NotNull public Set<TransactionCurrency> getAllActiveTransactionCurrencies() {
        throw new UnsupportedOperationException(noConversionMessage);
    }

    @Override @NotNull public Set<DisplayCurrency> getAllActiveDisplayCurrencies() {
        throw new UnsupportedOperationException(noConversionMessage);
    }

    @Override @NotNull public Set<DisplayCurrency> getDisplayCurrenciesIncludingInactiveCurrencyConversions(@NotNull TransactionCurrency transactionCurrency) {
        throw new UnsupportedOperationException(noConversionMessage);
    }

    @Override @NotNull public Set<DisplayCurrency> getDisplayCurrenciesExcludingInactiveCurrencyConversions(@NotNull TransactionCurrency transactionCurrency) {
        throw new UnsupportedOperationException(noConversionMessage);
    }

    @Override @NotNull public Set<CurrencyConversion> getActiveCurrencyConversionsBySource(@NotNull TransactionCurrency transactionCurrency) {
        throw new UnsupportedOperationException(noConversionMessage);
    }

    @Override @NotNull public Set<CurrencyConversion> getActiveCurrencyConversionsByTarget(@NotNull DisplayCurrency displayCurrency) {
        throw new UnsupportedOperationException(noConversionMessage);
    }

    @Override @NotNull public List<CurrencyConversion> getInactiveCurrencyConversions() {
        throw new UnsupportedOperationException(noConversionMessage);
    }

    @Override @NotNull public List<CurrencyConversion> getActiveCurrencyConversions() {
        throw new UnsupportedOperationException(noConversionMessage);
    }

    @Override public CurrencyConversion getActiveCurrencyConversion(@NotNull TransactionCurrency transactionCurrency, @NotNull DisplayCurrency displayCurrency) {
        throw new UnsupportedOperationException(noConversionMessage);
    }

    /**
     * Reads the parent through the owner's child-parent support and picks where its currency
     * support lives. For an area reference that is the referenced target; for each accepted group
     * type it is the parent itself.
     */
    private CurrencySupport getParentCurrencySupport() {
        OrganisationSubTotal organisationSubTotal = getOwner();
        // The owner must implement ChildParentSupportHolder and its parent must be an
        // OrganisationElement, or a ClassCastException is thrown here.
        OrganisationElement area = (OrganisationElement) ((ChildParentSupportHolder) organisationSubTotal).getChildParentSupport().getParent();
        if (area instanceof FinancialAreaReference) {
            // A FinancialAreaReference is not asked directly; its target's currency support is
            // used instead.
            return try_getCurrencySupport_of_FinancialArea((FinancialAreaReference) area);
        } else if (area instanceof FinancialUnitGroupIndividual) {
            // Each of the four group types takes the same path, and each must also be a
            // FinancialValueHolder or the cast fails.
            return try_getCurrencySupport_of_FinancialValueHolder((FinancialValueHolder) area);
        } else if (area instanceof OrganisationGroup) {
            return try_getCurrencySupport_of_FinancialValueHolder((FinancialValueHolder) area);
        } else if (area instanceof FinancialUnitGroupReference) {
            return try_getCurrencySupport_of_FinancialValueHolder((FinancialValueHolder) area);
        } else if (area instanceof ConsolidationUnitGroupAuto) {
            return try_getCurrencySupport_of_FinancialValueHolder((FinancialValueHolder) area);
        } else {
            // Any other parent type is rejected, because there is nowhere to take a default
            // transaction currency from.
            throw new IllegalStateException("snh: parent of SubTotal must either be an Area or a Group!");
        }
    }

    private CurrencySupport try_getCurrencySupport_of_FinancialArea(FinancialAreaReference area) {
        return area.getTarget().getCurrencySupport();
    }

    private CurrencySupport try_getCurrencySupport_of_FinancialValueHolder(FinancialValueHolder valueHolder) {
        return valueHolder.getCurrencySupport();
    }

}
