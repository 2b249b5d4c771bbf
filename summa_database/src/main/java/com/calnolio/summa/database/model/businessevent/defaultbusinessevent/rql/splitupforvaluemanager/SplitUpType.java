/*
 * Builds, once per request, the stream mapper for each split-up stage from the request facade's
 * settings. Each constant reads its flags and root objects when createMapper is called. It then
 * returns the stage's split-up mapper, a filter, or the shared pass-through mapper. The financial
 * value holder stage always builds a real split-up, and the partner stage always either splits or
 * filters. The transaction type, currency and posting type stages fall back to passing keys
 * through unchanged.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.splitupforvaluemanager;

import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.FinancialValueHolderSplitUpType;
import com.calnolio.summa.database.model.ValueHolderSplitUpType;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.RQLReadValueRequestHandler;
import com.calnolio.summa.database.model.businessevent.transactiontype.CategorizedQueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.ValueAffectingTransactionTypesProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import java.util.stream.Stream;

enum SplitUpType {
    FinancialValueHolderSplitUp() {
        @Override
        Function<MutableValueKey, Stream<MutableValueKey>> createMapper(RQLReadValueRequestHandler mainHandler) {
            // The split-up type and root are read from the request, so every key of the request is
            // expanded from the same root.
            FinancialValueHolderSplitUpType financialValueHolderSplitupType = mainHandler.getRequestFacade().getFinancialValueHolderSplitUpType();
            FinancialValueHolder rootFVH = mainHandler.getRequestFacade().getFinancialValueHolder();
            FinancialValueHolderSplitUp fvhSplitUp = new FinancialValueHolderSplitUp(financialValueHolderSplitupType, rootFVH);
            return fvhSplitUp.getMapperFunction();
        }
    },
    ValueHolderSplitUp() {
        @Override
        Function<MutableValueKey, Stream<MutableValueKey>> createMapper(RQLReadValueRequestHandler mainHandler) {
            ValueHolderSplitUpType valueHolderSplitupType = mainHandler.getRequestFacade().getValueHolderSplitUpType();
            ValueHolder rootValueHolder = mainHandler.getRequestFacade().getValueHolder();
            ValueHolderSplitUp valueHolderSplitUp = new ValueHolderSplitUp(rootValueHolder, valueHolderSplitupType);
            return valueHolderSplitUp.getMapperFunction();
        }
    },
    LegalEntityPartnerSplitUp() {
        @Override
        Function<MutableValueKey, Stream<MutableValueKey>> createMapper(RQLReadValueRequestHandler mainHandler) {
            LegalEntityPartner legalEntityPartner = mainHandler.getRequestFacade().getLegalEntityPartner();
            // only the partner with this fixed object id triggers a split-up
            boolean splitUp = mainHandler.getRequestFacade().isSplitUpByLegalEntityPartner(false)
                    && legalEntityPartner != null && legalEntityPartner.getObjectID() == 4203L;
            LegalEntityPartnerSplitUp legalEntityPartnerSplitUp = new LegalEntityPartnerSplitUp();
            // Even without a split, the partner stage filters: checkBooked drops keys whose
            // partner fails the booked check, so this stage never simply passes keys through.
            return splitUp ? legalEntityPartnerSplitUp.getMapperFunction() : legalEntityPartnerSplitUp::checkBooked;
        }
    },
    TransactionTypeSplitUp() {
        @Override
        Function<MutableValueKey, Stream<MutableValueKey>> createMapper(RQLReadValueRequestHandler mainHandler) {
            ValueHolder valueHolder = mainHandler.getRequestFacade().getValueHolder();
            TransactionType transactionType = mainHandler.getRequestFacade().getTransactionType();
            // A split needs both the flag and a query transaction type. Any other transaction type
            // leaves keys unchanged.
            boolean splitUp = mainHandler.getRequestFacade().isSplitUpByTransactionType(false)
                    && transactionType instanceof QueryTransactionType;
            Collection<TransactionType> types = Collections.emptyList();
            // The types come from the transaction's group when it is categorized, otherwise from
            // the value holder when it provides value-affecting types. If neither applies, the
            // split-up receives an empty list and drops every key at this stage.
            if (splitUp && (transactionType instanceof CategorizedQueryTransactionType)) {
                types = transactionType.getTransactionGroup().getTransactionTypes();
            } else if (splitUp && (valueHolder instanceof ValueAffectingTransactionTypesProvider)) {
                types = ((ValueAffectingTransactionTypesProvider) valueHolder).fetchValueAffectingTransactionTypes();
            }
            TransactionTypeSplitUp transactionTypeSplitUp = splitUp ? new TransactionTypeSplitUp(types) : null;
            return (transactionTypeSplitUp == null) ? identity : transactionTypeSplitUp.getMapperFunction();
        }
    },
    TransactionCurrencySplitUp() {
        @Override
        Function<MutableValueKey, Stream<MutableValueKey>> createMapper(RQLReadValueRequestHandler mainHandler) {
            TransactionCurrency transactionCurrency = mainHandler.getRequestFacade().getTransactionCurrency();
            // only the currency with this fixed object id triggers a split-up
            boolean splitUp = mainHandler.getRequestFacade().isSplitUpByTransactionCurrency(false)
                    && transactionCurrency != null && transactionCurrency.getObjectID() == 1355L;
            // The currency split-up is bound to the request's financial value holder, not to the
            // one each key carries after the financial value holder stage.
            TransactionCurrencySplitUp transactionCurrencySplitUp =
                    (splitUp) ? new TransactionCurrencySplitUp(mainHandler.getRequestFacade().getFinancialValueHolder()) : null;
            return (transactionCurrencySplitUp == null) ? identity : transactionCurrencySplitUp.getMapperFunction();
        }
    },
    PostingTypeSplitUp() {
        @Override
        Function<MutableValueKey, Stream<MutableValueKey>> createMapper(RQLReadValueRequestHandler mainHandler) {
            // Posting types are split only when the request's flag is set; otherwise keys pass
            // through unchanged.
            PostingTypeSplitUp postingTypeSplitUp = mainHandler.getRequestFacade().isSplitUpByPostingType(false) ? new PostingTypeSplitUp() : null;
            return (postingTypeSplitUp == null) ? identity : postingTypeSplitUp.getMapperFunction();
        }
    };

    /**
     * Wraps a key in a one-element stream, so flatMap hands it on unchanged.
     */
    private static final Function<MutableValueKey, Stream<MutableValueKey>> identity = Stream::of;

    /**
     * handleSplitUps calls this once per stage, before any key flows. The returned function is
     * then applied to every key that reaches the stage.
     */
    abstract Function<MutableValueKey, Stream<MutableValueKey>> createMapper(RQLReadValueRequestHandler mainHandler);
}
