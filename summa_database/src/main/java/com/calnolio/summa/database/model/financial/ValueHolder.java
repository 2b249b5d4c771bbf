package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.database.model.NamedElement;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.financial.accounttype.AccountTypeOwner;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.DebitCreditType;

import java.util.Iterator;
import java.util.function.Predicate;

import ln.imdb.caching.CachePartIdentifier;

/**
 * Interface for all objects that hold values similar to FinancialPosition.
 */
public interface ValueHolder extends Attributable, CachePartIdentifier, AccountTypeOwner, NamedElement {
    /**
     * Returns the debit/credit type of the value holder.
     *
     * @return the debit/credit type of the value holder
     */
    DebitCreditType getDebitCreditType();

    void setDebitCreditType(DebitCreditType designate);

    /**
     * The parent position model in which we are contained
     */
    FinancialPositionModel getPositionModel();

    /**
     * The value holder that contains this value holder as a component
     */
    FinancialPosition getParentPosition();

    /**
     * Whether this value holder supports references. Defaults to {@code false}.
     */
    default boolean supportReference() {
        return false;
    }

    /**
     * Whether the values of this value holder can be affected by value holders of another type.
     * <p>
     * The default return value is {@code false}.
     */
    default boolean canValuesBeAffectedByOtherValueHolderType() {
        return false;
    }

    /**
     * Returns whether this value holder is a general ledger, optionally including statistic books.
     *
     * @param includeStatisticBooks the flag whether statistic books shall also be returned
     * @return <code>true</code> iff this value holder is a general ledger (and is no statistic book if explicitly
     * excluding statistic books).
     */
    default boolean isGeneralLedger(boolean includeStatisticBooks) {
        // With the flag false, statistic books are excluded even though they are GeneralLedger
        // instances.
        return includeStatisticBooks
                ? getPositionModel() instanceof GeneralLedger
                : getPositionModel() instanceof GeneralLedger && !((GeneralLedger) getPositionModel()).isStatisticBook();
    }

    /**
     * Returns the flag whether a statistic book is assumed.
     *
     * @return <code>true</code> iff this value holder is a statistic book.
     */
    default boolean isStatisticBook() {
        // A statistic book is a GeneralLedger flagged as one. Other models never are.
        return getPositionModel() instanceof GeneralLedger && ((GeneralLedger) getPositionModel()).isStatisticBook();
    }

    /**
     * Returns a flag whether this value holder is sub ledger.
     *
     * @return <code>true</code> iff this value holder is a sub ledger.
     */
    default boolean isSubLedger() {
        // Depends only on the type of the containing model.
        return getPositionModel() instanceof SubLedger;
    }

    /**
     * Returns the flag whether a statistic model is assumed.
     *
     * @return <code>true</code> iff this value holder is a statistic model.
     */
    default boolean isStatisticModel() {
        return getPositionModel() instanceof StatisticModel;
    }

    /**
     * These currency checks call the account type directly, so they throw if getAccountType
     * returns null.
     */
    default boolean isCurrencySaldoWithPeriodicUpdate() {
        return getAccountType().isCurrencySaldoWithPeriodicUpdate();
    }

    default boolean isCurrencySaldoWithoutPeriodicUpdate() {
        return getAccountType().isCurrencySaldoWithoutPeriodicUpdate();
    }

    default boolean isCurrencyDelta() {
        return getAccountType().isCurrencyDelta();
    }

    default boolean isCurrency() {
        return getAccountType().isCurrency();
    }

    boolean hasNoChildren();

    /**
     * Returns the summable child ValueHolders of this ValueHolder.
     * <p>
     * All the child value holders of this ValueHolder.
     *
     * @return Iterator that contains all summable child value holders.
     */
    default Iterator<ValueHolder> getSummableValueChildren() {
        // The filter accepts every child, so all summable children are returned.
        return getSummableValueChildren(b -> true);
    }

    /**
     * Returns the list of all summable child ValueHolders.
     *
     * @param checkFilter given filter for checking which children shall be in the resulting Iterator.
     * @return the list of all summable child ValueHolders according to the given filter.
     */
    Iterator<ValueHolder> getSummableValueChildren(Predicate<ValueHolder> checkFilter);
}
