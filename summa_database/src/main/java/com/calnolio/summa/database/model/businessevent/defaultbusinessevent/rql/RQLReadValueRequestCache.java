/*
 * Reads every parameter of a read-value RQL request once, in the constructor, into final fields,
 * then serves them through the RQLReadValueRequestFacade getters without keeping the request. Most
 * fields are copied or cast straight from the request. Three are derived: the month array built
 * from the from and to posting periods, the transaction type with a fallback to the model's
 * standard non-categorized query type, and the legal entity partner with a fallback to the query
 * partner. Both fallbacks are looked up through SummaRoot.current() while the constructor runs.
 * Each split-up flag is read twice, once for each boolean argument, so the boolean getters can
 * answer for either argument later.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.model.FinancialValueHolderSplitUpType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.ValueHolderSplitUpType;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql._message._ReadValueRQLService;
import com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.legalEntityPartner.rql.PartnerOrPartnerGroup;

import ln.base_data.time.financial.PostingPeriod;

import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper of {@link _ReadValueRQLService.ExecuteRequest.ValuesRequest ValuesRequest} which adds a few methods and
 * reads all values immediately.
 */
class RQLReadValueRequestCache implements RQLReadValueRequestFacade {

    /**
     * getMonthArray returns this array itself, not a copy, so a caller that writes into it changes
     * what every later caller sees.
     */
    @NotNull
    private final Month[] monthArray;
    /**
     * Never null, because resolveTransactionType falls back to the standard non-categorized query
     * type.
     */
    @NotNull
    private final TransactionType transactionType;
    @NotNull
    private final FinancialValueHolder financialValueHolder;
    @NotNull
    private final FinancialValueHolderSplitUpType financialValueHolderSplitUpType;
    @Nullable
    private final TransactionCategoryRQLCapable transactionTypeCategory;
    /**
     * Never null: when the request names no partner, it holds the query partner of the current
     * SummaRoot instead.
     */
    @NotNull
    private final LegalEntityPartner legalEntityPartner;
    /**
     * Each split-up setting is stored as a pair: the request's answer for the argument true and
     * its answer for false. The matching getter picks one of the pair by its own argument.
     */
    private final boolean splitUpByPartnerOn;
    private final boolean splitUpByPartnerOff;
    @NotNull
    private final ValueHolder valueHolder;
    @NotNull
    private final ValueHolderSplitUpType valueHolderSplitUpType;
    private final boolean splitUpByTransactionTypeOn;
    private final boolean splitUpByTransactionTypeOff;
    @Nullable
    private final TransactionCurrency transactionCurrency;
    private final boolean splitUpByTransactionCurrencyOn;
    private final boolean splitUpByTransactionCurrencyOff;
    private final boolean splitUpByPostingTypeOn;
    private final boolean splitUpByPostingTypeOff;
    @Nullable
    private final DisplayCurrency displayCurrency;
    @NotNull
    private final TimeLevel timeLevel;
    @NotNull
    private final ValuationLevel valuationLevel;

    /**
     * All reads happen here, and a ResourceException from building the months or resolving the
     * transaction type or partner stops construction, so no half-filled instance exists. The casts
     * below expect the request's values to have the model types; any other type makes construction
     * fail with a ClassCastException.
     */
    public RQLReadValueRequestCache(_ReadValueRQLService.ExecuteRequest.ValuesRequest request)
            throws ResourceException {
        // see #getMonthArray
        monthArray = createMonthArray(request);

        // see #getTransactionType
        transactionType = resolveTransactionType(request);

        // see #getFinancialValueHolder
        financialValueHolder = (FinancialValueHolder) request.getFinancialValueHolder();

        // see #getFinancialValueHolderSplitUpType
        financialValueHolderSplitUpType = request.getFinancialValueHolderSplitUpType(FinancialValueHolderSplitUpType.DEFAULT);

        // see #getTransactionTypeCategory
        transactionTypeCategory = request.getTransactionTypeCategory(null);

        // see #getLegalEntityPartner
        legalEntityPartner = resolveLegalEntityPartner(request);

        // see #isSplitUpByLegalEntityPartner
        splitUpByPartnerOn = request.isSplitUpByPartner(true);
        splitUpByPartnerOff = request.isSplitUpByPartner(false);

        // see #getValueHolder
        valueHolder = request.getValueHolder();

        // see #getValueHolderSplitUpType
        valueHolderSplitUpType = request.getValueHolderSplitUpType(ValueHolderSplitUpType.DEFAULT);

        // see #isSplitUpByTransactionType
        splitUpByTransactionTypeOn = request.isSplitUpByTransactionType(true);
        // Same true/false pairing as the partner flags; the currency and posting type flags below
        // repeat it.
        splitUpByTransactionTypeOff = request.isSplitUpByTransactionType(false);

        // see #getTransactionCurrency
        transactionCurrency = (TransactionCurrency) request.getTransactionCurrency(null);

        // see #isSplitUpByTransactionCurrency
        splitUpByTransactionCurrencyOn = request.isSplitUpByTransactionCurrency(true);
        splitUpByTransactionCurrencyOff = request.isSplitUpByTransactionCurrency(false);

        // see #isSplitUpByPostingType
        splitUpByPostingTypeOn = request.isSplitUpByPostingType(true);
        splitUpByPostingTypeOff = request.isSplitUpByPostingType(false);

        // see #getDisplayCurrency
        displayCurrency = (DisplayCurrency) request.getDisplayCurrency(null);

        // see #getTimeLevel
        timeLevel = (TimeLevel) request.getDataLevel();

        // see #getValuationLevel
        valuationLevel = (ValuationLevel) request.getAdjustmentLevel();
    }

    @Override
    @NotNull
    public Month[] getMonthArray() {
        return monthArray;
    }

    @Override
    @NotNull
    public TransactionType getTransactionType() {
        return transactionType;
    }

    @NotNull
    @Override
    public ValueHolder getValueHolder() {
        return valueHolder;
    }

    @Nullable
    @Override
    public DisplayCurrency getDisplayCurrency() {
        return displayCurrency;
    }

    @Nullable
    @Override
    public TransactionCategoryRQLCapable getTransactionTypeCategory() {
        return transactionTypeCategory;
    }

    @NotNull
    @Override
    public LegalEntityPartner getLegalEntityPartner() {
        return legalEntityPartner;
    }

    @Override
    public boolean isSplitUpByLegalEntityPartner(boolean splitUpOn) {
        // The answer differs by argument only where the request answered differently for true and
        // false. Example: if both stored values are false, both arguments yield false.
        return splitUpOn ? splitUpByPartnerOn : splitUpByPartnerOff;
    }

    @NotNull
    @Override
    public FinancialValueHolder getFinancialValueHolder() {
        return financialValueHolder;
    }

    @NotNull
    @Override
    public FinancialValueHolderSplitUpType getFinancialValueHolderSplitUpType() {
        return financialValueHolderSplitUpType;
    }

    @NotNull
    @Override
    public ValueHolderSplitUpType getValueHolderSplitUpType() {
        return valueHolderSplitUpType;
    }

    @Override
    public boolean isSplitUpByTransactionType(boolean splitUpOn) {
        // Works like isSplitUpByLegalEntityPartner, choosing between the two values cached in the
        // constructor.
        return splitUpOn ? splitUpByTransactionTypeOn : splitUpByTransactionTypeOff;
    }

    @Nullable
    @Override
    public TransactionCurrency getTransactionCurrency() {
        return transactionCurrency;
    }

    @Override
    public boolean isSplitUpByTransactionCurrency(boolean splitUpOn) {
        return splitUpOn ? splitUpByTransactionCurrencyOn : splitUpByTransactionCurrencyOff;
    }

    @Override
    public boolean isSplitUpByPostingType(boolean splitUpOn) {
        return splitUpOn ? splitUpByPostingTypeOn : splitUpByPostingTypeOff;
    }

    @NotNull
    @Override
    public TimeLevel getTimeLevel() {
        return timeLevel;
    }

    @NotNull
    @Override
    public ValuationLevel getValuationLevel() {
        return valuationLevel;
    }

    /**
     * Returns either the {@link LegalEntityPartner} from the {@link _ReadValueRQLService.ExecuteRequest.ValuesRequest}
     * if it defined, or the query partner.
     */
    @NotNull
    private LegalEntityPartner resolveLegalEntityPartner(_ReadValueRQLService.ExecuteRequest.ValuesRequest request)
            throws ResourceException {
        // A null result selects the query partner from the current SummaRoot, which keeps
        // getLegalEntityPartner non-null; any other value is cast and returned.
        PartnerOrPartnerGroup rqlPartner = request.getPartner(null);
        try {
            if (rqlPartner == null) {
                return SummaRoot.current().getLegalEntityPartnerFacade().getQueryLegalEntityPartner();
            }
        } catch (ResourceException e) {
            // The caught exception is passed on through unwrap, which returns that same exception
            // object.
            throw unwrap(e);
        }
        return (LegalEntityPartner) rqlPartner;
    }

    /**
     * Creates a Month array from the first and last {@link PostingPeriod}s from the {@link _ReadValueRQLService.ExecuteRequest.ValuesRequest}.
     */
    @NotNull
    private Month[] createMonthArray(_ReadValueRQLService.ExecuteRequest.ValuesRequest request) throws ResourceException {
        PostingPeriod periodFrom = request.getPeriodFrom();
        PostingPeriod periodTo = request.getPeriodTo(null);
        boolean isRange;
        try {
            // No end period, or one marked NIL, means a single-month request. Example: with
            // periodFrom in period 4 and periodTo null, the result is a one-element array holding
            // the Month for period 4 of periodFrom's year. Otherwise the array comes from
            // PeriodFactory.createMonthRange between the two months.
            isRange = periodTo != null && !periodTo.isNIL();
        } catch (ResourceException e) {
            throw unwrap(e);
        }
        // The period's number within its year is passed as the month value, for both the start and
        // the end period.
        Month month = MonthFactory.createMonth(periodFrom.getYear(), periodFrom.getPeriodInYear());
        return isRange ?
                PeriodFactory.createMonthRange(month, MonthFactory.createMonth(periodTo.getYear(), periodTo.getPeriodInYear())).toArray() :
                new Month[]{month};
    }

    /**
     * Returns the query {@link TransactionType} from the {@link _ReadValueRQLService.ExecuteRequest.ValuesRequest}
     * if it is defined or the standard non-categorized query transaction type.
     */
    @NotNull
    private TransactionType resolveTransactionType(_ReadValueRQLService.ExecuteRequest.ValuesRequest request)
            throws ResourceException {
        // use query transaction from RQL or standard query transaction type if not exists
        NonCategorizedQueryTransactionType standardNonCategorizedQueryTransactionType = SummaRoot.current().getTransactionTypeModel().getStandardNonCategorizedQueryTransactionType();
        // The standard type serves twice: as the argument handed to the request and as the
        // fallback for a null result, so the method never returns null. It is looked up from the
        // current SummaRoot even when the request names its own type.
        TransactionType transactionType = (TransactionType) request.getTransactionType(standardNonCategorizedQueryTransactionType);
        return transactionType == null ? standardNonCategorizedQueryTransactionType : transactionType;
    }

    private static ResourceException unwrap(ResourceException e) {
        return e;
    }
}
