/*
 * Read-only view of a read-value request's parameters: the time span as months, transaction type
 * and category, partner, value holders with their split-up types, currencies, split-up flags, and
 * time and valuation levels. The @NotNull getters promise a value even where the request left it
 * out, so an implementation has to supply fallbacks, as RQLReadValueRequestCache does for the
 * partner and the transaction type.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.FinancialValueHolderSplitUpType;
import com.calnolio.summa.database.model.ValueHolderSplitUpType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups the methods from generated {@link _ReadValueRQLService.ExecuteRequest.ValuesRequest} and adds a few more
 * calculated methods.
 */
public interface RQLReadValueRequestFacade {

    /**
     * In RQLReadValueRequestCache this holds one Month when the request has no end period;
     * otherwise it spans the first to the last period.
     */
    @NotNull
    Month[] getMonthArray();

    @NotNull
    TransactionType getTransactionType();

    @NotNull
    FinancialValueHolder getFinancialValueHolder();

    @Nullable
    TransactionCategoryRQLCapable getTransactionTypeCategory();

    @NotNull
    LegalEntityPartner getLegalEntityPartner();

    /**
     * Takes a boolean and returns a boolean. In RQLReadValueRequestCache the answer for each
     * argument is fixed when the request is read, and the other split-up flags work the same way.
     */
    boolean isSplitUpByLegalEntityPartner(boolean splitUpOn);

    @NotNull
    ValueHolder getValueHolder();

    boolean isSplitUpByTransactionType(boolean splitUpOn);

    @Nullable
    TransactionCurrency getTransactionCurrency();

    boolean isSplitUpByTransactionCurrency(boolean splitUpOn);

    boolean isSplitUpByPostingType(boolean splitUpOn);

    @Nullable
    DisplayCurrency getDisplayCurrency();

    @NotNull
    TimeLevel getTimeLevel();

    @NotNull
    ValuationLevel getValuationLevel();

    @NotNull
    FinancialValueHolderSplitUpType getFinancialValueHolderSplitUpType();

    @NotNull
    ValueHolderSplitUpType getValueHolderSplitUpType();
}
