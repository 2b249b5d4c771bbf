/*
 * Expands a key into one key per transaction currency that passes a value check. The candidates
 * depend on the key's value holder. For an account, they are the currencies booked on it within
 * the financial areas relevant to the request's financial value holder. Otherwise, depending on
 * the account type's unit type, they are a single technical currency or every currency the
 * currency facade lists. Each candidate is then checked with ValueDatabaseFacade.hasValuesFor
 * against all the key's fields, including its partner.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.splitupforvaluemanager;

import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementManager;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import ln.base_util.IteratorUtil;

class TransactionCurrencySplitUp extends SplitUp<TransactionCurrency> {

    /**
     * The request's holder, fixed at construction. It is used only to scope the booked-currency
     * lookup for accounts.
     */
    private FinancialValueHolder financialValueHolder;

    public TransactionCurrencySplitUp(FinancialValueHolder financialValueHolder) {
        super(MutableValueKey::setTransactionCurrency);
        this.financialValueHolder = financialValueHolder;
    }

    @Override
    protected Iterator<TransactionCurrency> getElementIterator(MutableValueKey mutableValueKey) {
        ValueHolder valueHolder = mutableValueKey.getValueHolder();

        AccountType accountType = valueHolder.getAccountType();
        // Stays empty for a value holder that is neither an account nor has an account type, so
        // such keys are dropped at this stage.
        Iterator<TransactionCurrency> iterator = IteratorUtil.getEmptyIterator();
        if (valueHolder instanceof Account) {
            // The relevant areas come from the fixed request holder, while the value check below
            // uses the key's own financial value holder.
            Set financialAreas = OrganisationElementManager.getCurrent().getRelevantFinancialAreas(financialValueHolder);
            iterator = LNValueStorage.current().getBookedDimensionUsage().
                    getBookedTransactionCurrencies((Account) valueHolder, financialAreas).iterator();
        } else if (accountType != null) {
            CurrencyFacade currencyFacade = SummaRoot.current().getCurrencyFacade();
            // unit types 12 and 13 use the technical percentage and quantity currencies
            switch (accountType.getUnitType()) {
                case 12:
                    iterator = Collections.singleton(currencyFacade.getTechnicalPercentageTransactionCurrency()).iterator();
                    break;
                case 13:
                    iterator = Collections.singleton(currencyFacade.getTechnicalQuantityTransactionCurrency()).iterator();
                    break;
                default:
                    // Any other unit type offers every currency the facade iterates, and the value
                    // filter then narrows them down.
                    iterator = currencyFacade.getTransactionCurrencyIterator(false, false, false);
                    break;
            }
        }
        return filterByValues(mutableValueKey, iterator);
    }

    /**
     * Each currency is tested lazily as the stream advances, and the key's fields are read at that
     * moment. They therefore reflect whatever earlier stages have written into the shared key.
     */
    private Iterator<TransactionCurrency> filterByValues(MutableValueKey mutableValueKey, Iterator<TransactionCurrency> iterator) {
        return new IteratorUtil.FilterIterator<TransactionCurrency>(iterator) {
            @Override
            public boolean accept(TransactionCurrency transactionCurrency) {
                return ValueDatabaseFacade.hasValuesFor(mutableValueKey.getValueHolder(),
                        mutableValueKey.getFinancialValueHolder(),
                        mutableValueKey.getTimeLevel(),
                        mutableValueKey.getValuationLevel(),
                        mutableValueKey.getDisplayCurrency(),
                        mutableValueKey.getLegalEntityPartner(),
                        transactionCurrency,
                        mutableValueKey.getValueSourceGroup(),
                        mutableValueKey.getValueSourceGroupToExclude());
            }
        };
    }
}
