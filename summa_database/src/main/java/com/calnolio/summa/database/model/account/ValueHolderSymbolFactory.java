/*
 * Chooses an icon Symbol for a ValueHolder in two steps: baseSymbolFor picks a base icon from the
 * account type, then addOverlaySymbols either stacks cascading overlays on it for an Account or
 * wraps it as a reference for a ReferencePosition. An on/off flag kept in the current
 * Transaction's context under one key can switch the whole computation off, and then every value
 * holder gets the same fixed icon. The enable and disable methods only change that flag, so they
 * affect later createSymbol calls within the same transaction.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import ln.base_data.other.Symbol;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

public final class ValueHolderSymbolFactory {

    /**
     * Key under which the flag state is kept in the transaction context, scoped by this class.
     */
    private static final String contextKey = "PIMPED_SYMBOL";

    /**
     * Static utility class; creating an instance always throws.
     */
    private ValueHolderSymbolFactory() {
        throw new UnsupportedOperationException("snh");
    }

    /**
     * When no state is stored for the current transaction, the factory counts as enabled. Symbols
     * are therefore computed unless disable was called earlier in this transaction and not undone
     * by enable.
     */
    public static Symbol createSymbol(final ValueHolder valueHolder) {
        final Optional<ValueHolderSymbolFactoryState> state = Transaction.current().getContext(ValueHolderSymbolFactory.class, contextKey, Optional.empty());

        if (!state.isPresent() || state.get().isEnabled()) {
            return ValueHolderSymbolFactory.addOverlaySymbols(ValueHolderSymbolFactory.baseSymbolFor(valueHolder), valueHolder);
        }
        return Symbol.ACCOUNT_ASSET_16;
    }

    public static void disableValueHolderSymbolFactory() {
        // If no state exists yet, a new one is stored already disabled; otherwise the existing
        // state is switched off.
        updateFactoryState(state -> state.disable(), () -> new ValueHolderSymbolFactoryState(false));

    }

    public static void enableValueHolderSymbolFactory() {
        updateFactoryState(state -> state.enable(), () -> new ValueHolderSymbolFactoryState(true));
    }

    /**
     * An existing state is changed through the consumer. Only when the context holds none is the
     * supplier's new state stored, so the supplier must build a state that already has the wanted
     * setting.
     */
    private static void updateFactoryState(final Consumer<ValueHolderSymbolFactoryState> consume, final Supplier<ValueHolderSymbolFactoryState> supply) {
        final Optional<ValueHolderSymbolFactoryState> state = Transaction.current().getContext(ValueHolderSymbolFactory.class, contextKey, Optional.empty());

        if (state.isPresent()) {
            consume.accept(state.get());
        } else {
            Transaction.current().setContext(ValueHolderSymbolFactory.class, contextKey, Optional.of(supply.get()));
        }
    }

    /**
     * Checks run in order: a null account type gives FOLDER_16, unit type 12 wins over the value
     * type, then value type 1 gives ACCOUNT_DIFF_16 and 2 or 3 give ACCOUNT_SALDO_END_16. Any
     * other value type throws IllegalArgumentException, so a new value type must be mapped here or
     * symbol creation fails.
     */
    private static Symbol baseSymbolFor(final ValueHolder valueHolder) {
        final AccountType type = valueHolder.getAccountType();
        if (type == null) {
            return Symbol.FOLDER_16;
        }
        if (type.getUnitType() == 12) {
            return Symbol.SIGN_PERCENTAGE_16;
        }
        switch (type.getValueType()) {
            case 1:
                return Symbol.ACCOUNT_DIFF_16;
            case 2:
            case 3:
                return Symbol.ACCOUNT_SALDO_END_16;
            default:
                throw new IllegalArgumentException("Unknown ValueType: " + type.getValueType());
        }
    }

    /**
     * Each matching check wraps the current symbol in a new cascading symbol, so overlays stack in
     * the order category, saldo switch, technical, legal entity partner. For example, a
     * saldo-switched currency difference account with the default category gets its base icon,
     * then SALDOSWITCH_16, then ACCOUNT_TECHNICAL_16. Other value holders keep the base symbol.
     */
    private static Symbol addOverlaySymbols(Symbol symbol, final ValueHolder valueHolder) {
        if (valueHolder instanceof Account) {
            final Account account = (Account) valueHolder;
            if (needsCategoryOverlay(account)) {
                symbol = Symbol.createCascadingSymbol(symbol, transactionCategoryOverlay(valueHolder));
            }
            if (isSaldoSwitched(account)) {
                symbol = Symbol.createCascadingSymbol(symbol, Symbol.SALDOSWITCH_16);
            }
            if (isBookableCurrencyDifference(account)) {
                symbol = Symbol.createCascadingSymbol(symbol, Symbol.ACCOUNT_TECHNICAL_16);
            }
            if (AccountUtil.isAccountBookedAgainstMinimumOneUserDefinedLegalEntityPartner(account)) {
                symbol = Symbol.createCascadingSymbol(symbol, Symbol.SMALL_LEGAL_ENTITY_PARTNER_16);
            }
        } else if (valueHolder instanceof ReferencePosition) {
            symbol = addReferenceSymbol((ReferencePosition) valueHolder, symbol);
        }
        return symbol;
    }

    /**
     * True only for a BookableAccount flagged as a currency difference account.
     */
    private static boolean isBookableCurrencyDifference(final Account account) {
        if (!(account instanceof BookableAccount)) {
            return false;
        }
        if (!((BookableAccount) account).isCurrencyDifferenceAccount()) {
            return false;
        }
        return true;
    }

    /**
     * The passed base symbol survives only when the referenced value holder has no individual icon
     * and is neither a Position nor an Account; in every case the result is wrapped with
     * REFERENCE_16. For an Account target, createSymbol runs again, so the transaction's flag also
     * governs that nested symbol.
     */
    private static Symbol addReferenceSymbol(final ReferencePosition parent, @NotNull Symbol symbol) {

        Symbol individualSymbol = parent.getIndividualIcon(parent.getValueHolder().getObjectID());

        if (!individualSymbol.isNIL()) {
            symbol = individualSymbol;
        } else if (parent.getValueHolder() instanceof Position) {
            symbol = ((Position) parent.getValueHolder()).getSymbol();
        } else if (parent.getValueHolder() instanceof Account) {
            symbol = ValueHolderSymbolFactory.createSymbol(parent.getValueHolder());
        }
        return Symbol.createCascadingSymbol(symbol, Symbol.REFERENCE_16);
    }

    /**
     * True when either saldo switch check of the shared handler matches.
     */
    private static boolean isSaldoSwitched(final Account account) {
        return LedgerSaldoSwitchHandler.getInstance().isAccountSaldoSwitchAccount(account)
               || LedgerSaldoSwitchHandler.getInstance().isPositionSaldoSwitchAccount(account);
    }

    /**
     * An overlay is needed when the category is not the default and the account is either not a
     * currency difference account or has a ledger position model. For example, a currency
     * difference account with a non-default category under a non-ledger model gets no overlay.
     */
    private static boolean needsCategoryOverlay(final Account account) {
        final boolean isLedger = (account.getPositionModel() instanceof AbstractLedger);
        final boolean isCurrencyDifferenceAccount = (account instanceof BookableAccount) && ((BookableAccount) account).isCurrencyDifferenceAccount();
        return !account.getTransactionCategory().isDefaultTransactionCategory() && (!isCurrencyDifferenceAccount || isLedger);
    }

    /**
     * Casts to TransactionCategoryCapable, so a value holder that does not implement it makes this
     * throw ClassCastException.
     */
    private static Symbol transactionCategoryOverlay(final ValueHolder valueHolder) {
        return ((TransactionCategoryCapable) valueHolder).getTransactionCategory().getOverlaySymbol();
    }

    /**
     * Mutable holder for the enable flag, stored inside an Optional in the transaction context.
     */
    private static final class ValueHolderSymbolFactoryState {

        private boolean enabled;

        private ValueHolderSymbolFactoryState(final boolean enabled) {
            this.enabled = enabled;
        }

        private void enable() {
            this.enabled = true;
        }

        private void disable() {
            this.enabled = false;
        }

        private boolean isEnabled() {
            return enabled;
        }
    }
}
