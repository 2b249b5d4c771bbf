/*
 * Two saldo switch value strategies, each deciding which holder a saldo switch value belongs to,
 * how a MutableValueKey for reading source values is filled, and which value sources count.
 * DEFAULT keeps the given holder and uses an empty value-source group. CURRENCY_DIFFERENCE moves
 * an Account onto its currency-difference account and limits the key to period-end value sources.
 * resolveHolder and configureKey apply the same holder substitution, so the holder stored in the
 * key matches the one a caller resolves. The SaldoSwitchType passed to configureKey picks the
 * value-source groups and exclusions.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.accountvalue.database.AdditionalValueSourceDataMap;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.financial.ValueHolder;

import org.jetbrains.annotations.Nullable;

enum SaldoSwitchValueType {
    DEFAULT {
        @Override
        <T extends ValueHolder> T resolveHolder(final T holder) {
            return holder;
        }

        @Override
        void configureKey(final MutableValueKey key, final ValueHolder holder, final FinancialValueHolder fHolder,
                          final @Nullable TransactionGroup transactionGroup, final SaldoSwitchType type) {
            key.setValueHolder(holder);
            // A null transaction group is allowed and maps to one fixed transaction type instead
            // of the group's OIDs.
            if (transactionGroup == null) {
                key.setTransactionType(-9999L);
            } else {
                key.setTransactionType(transactionGroup.getTransactionTypeOIDs());
            }
            key.setValueSourceGroup(ValueSourceGroup.EMPTY);
            // Every type except CONSOLIDATION_SALDO_SWITCH gets the exclusion group; the
            // consolidation switch sets no exclusion here.
            if (type != SaldoSwitchType.CONSOLIDATION_SALDO_SWITCH) {
                key.setExcludeValueSources(ValueSourceGroup.SALDO_SWITCH_CALCULATION_EXCLUSION);
            }
        }

        @Override
        boolean acceptsValueSource(final ValueSource source) {
            // Accepts every source except QUOTED_PERIOD_END.
            return source != ValueSource.QUOTED_PERIOD_END;
        }
    },
    CURRENCY_DIFFERENCE{
        @Override
        <T extends ValueHolder> T resolveHolder(final T holder) {
            // Only an Account is redirected to its currency-difference account; any other holder
            // comes back unchanged.
            return holder instanceof Account ? (T) ((Account) holder).getCurrencyDifferenceAccount() : holder;
        }

        @Override
        void configureKey(final MutableValueKey key, final ValueHolder holder, final FinancialValueHolder fHolder,
                          final @Nullable TransactionGroup transactionGroup, final SaldoSwitchType type) {
            // Same substitution as resolveHolder; when it happens, the original account's object
            // ID goes into the additional value-source data, so the key still carries the source
            // account.
            final boolean resolvedFromAccount = holder instanceof Account;
            final ValueHolder targetHolder;
            targetHolder=resolvedFromAccount ? ((Account) holder).getCurrencyDifferenceAccount() : holder;
            key.setValueHolder(targetHolder);
            if (resolvedFromAccount) {
                key.setAdditionalValueSourceDataMap(new AdditionalValueSourceDataMap(holder.getObjectID()));
            }
            if (transactionGroup == null) {
                // Without a group, the holder must implement TransactionCategoryCapable or the
                // cast throws ClassCastException, and all currency-difference transaction types of
                // its category are used; with a group only its single currency-difference
                // transaction type is used.
                key.setTransactionType(((TransactionCategoryCapable)holder).getTransactionCategory().getAllCurrencyDifferenceTransactionTypeOIDs());
            } else {
                key.setTransactionType(transactionGroup.getCurrencyDifferenceTT().getObjectID());
            }
            // Quotedness is read from fHolder, not from holder. Example: a quoted fHolder under
            // POSITION_SALDO_SWITCH gets PERIOD_END_ON_REFERENCE_WITHOUT_CONSOLIDATION, while an
            // unquoted one under CONSOLIDATION_SALDO_SWITCH gets PERIOD_END_ON_TARGET.
            final boolean isQuotedAccount = QuoteSupport.isQuoted(fHolder);
            switch (type) {
                case ACCOUNT_SALDO_SWITCH:
                case POSITION_SALDO_SWITCH:
                    if (isQuotedAccount) {
                        key.setValueSourceGroup(ValueSourceGroup.PERIOD_END_ON_REFERENCE_WITHOUT_CONSOLIDATION);
                    } else {
                        key.setValueSourceGroup(ValueSourceGroup.PERIOD_END_ON_TARGET_WITHOUT_CONSOLIDATION);
                    }
                    break;
                case CONSOLIDATION_SALDO_SWITCH:
                    if (isQuotedAccount) {
                        key.setValueSourceGroup(ValueSourceGroup.PERIOD_END_ON_REFERENCE);
                    } else {
                        key.setValueSourceGroup(ValueSourceGroup.PERIOD_END_ON_TARGET);
                    }
                    break;
                // Any other SaldoSwitchType is rejected with an exception.
                default:
                    throw new IllegalStateException("unknown type " + type);
            }
        }

        @Override
        boolean acceptsValueSource(final ValueSource source) {
            // Only these five period-end sources are accepted; every other source is ignored.
            return source == ValueSource.PERIOD_END
                    || source == ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO
                    || source == ValueSource.QUOTED_PERIOD_END
                    || source == ValueSource.SALDO_SWITCHED_PERIOD_END
                    || source == ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END;
        }

    };

    /**
     * Returns the holder under which values are stored for this type.
     */
    abstract <T extends ValueHolder> T resolveHolder(T holder);

    /**
     * Fills key for reading the values of holder; transactionGroup may be null.
     */
    abstract void configureKey(MutableValueKey key, ValueHolder holder, FinancialValueHolder fHolder, @Nullable TransactionGroup transactionGroup, SaldoSwitchType type);

    /**
     * Tells whether values from source take part in this type's saldo switch.
     */
    abstract boolean acceptsValueSource(ValueSource source);
}
