package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * Default value store context.
 */
public class DefaultValueStoreContext extends ValueStoreContext {
    private boolean saldoSwitchEnabled;
    private final BooleanSupplier bookableCheck;

    /**
     * Shortcut that keeps saldo switch enabled and the bookable check switched on.
     */
    DefaultValueStoreContext(FinancialValueHolder financialValueHolderP, ValueHolder valueHolderP, ValuationLevel valuationLevelP, TimeLevel timeLevelP, TransactionCurrency transactionCurrencyP, boolean withSaldoSwitch, Optional<LegalEntityPartner> dcBankPartner, EnumSet<StoringValueHandler.AggregateType> aggregateTypes) {
        this(financialValueHolderP, valueHolderP, valuationLevelP, timeLevelP, transactionCurrencyP, withSaldoSwitch, dcBankPartner, true, aggregateTypes, true);
    }

    private DefaultValueStoreContext(FinancialValueHolder financialValueHolderP, ValueHolder valueHolderP, ValuationLevel valuationLevelP, TimeLevel timeLevelP, TransactionCurrency transactionCurrencyP, boolean withSaldoSwitch, Optional<LegalEntityPartner> dcBankPartner, boolean saldoSwitchEnabled, EnumSet<StoringValueHandler.AggregateType> aggregateTypes,
                                        boolean bookableCheckEnabled) {
        // With saldo switch, the financial positions are supplied lazily as the saldo switch
        // parent positions of the value holder, including itself. Without it, they are an empty
        // set.
        super(financialValueHolderP,
                valueHolderP,
                valuationLevelP,
                timeLevelP,
                transactionCurrencyP,
                withSaldoSwitch ? () -> LedgerSaldoSwitchHandler.getInstance().getAllSaldoSwitchParentPositionsIncludingItself(valueHolderP) : Collections::emptySet,
                dcBankPartner,
                false,
                aggregateTypes);
        this.saldoSwitchEnabled = saldoSwitchEnabled;
        // The check is re-evaluated on every call against the current value holder. When disabled
        // it always passes.
        this.bookableCheck = bookableCheckEnabled ? () -> getValueHolder() instanceof BookableAccount : () -> true;
    }

    /**
     * Create a default value store context from a given accountvalue update.
     *
     * @param avUpdate        the accountvalue update to create the account value store context for
     * @param aggregateTypes  account value need to be stored aggregated
     */
    public static ValueStoreContext create(InnerAccountValueUpdate avUpdate, EnumSet<StoringValueHandler.AggregateType> aggregateTypes) {
        ValueHolder valueHolder = avUpdate.getValueHolder();
        return new DefaultValueStoreContext(
                avUpdate.getFinancialValueHolder(),
                valueHolder,
                avUpdate.getValuationLevel(),
                avUpdate.getTimeLevel(),
                avUpdate.getTransactionCurrency(),
                valueHolder instanceof BookableAccount,
                Optional.empty(),
                aggregateTypes
        );
    }

    /**
     * Create a value store context for a consolidatable, taking valuation level, time level and transaction currency from the update.
     *
     * @param avUpdate              the accountvalue update to create the value store context for
     * @param financialValueHolder  the financial value holder used instead of the one of the update
     */
    public static ValueStoreContext createForConsolidatable(final InnerAccountValueUpdate avUpdate, FinancialValueHolder financialValueHolder, boolean saldoSwitchEnabled, EnumSet<StoringValueHandler.AggregateType> aggregateTypes) {
        ValueHolder valueHolder = avUpdate.getValueHolder();
        // Unlike create, saldoSwitchEnabled comes from the caller, and false makes this context
        // never unrestricted.
        return new DefaultValueStoreContext(
                financialValueHolder,
                valueHolder,
                avUpdate.getValuationLevel(),
                avUpdate.getTimeLevel(),
                avUpdate.getTransactionCurrency(),
                valueHolder instanceof BookableAccount,
                Optional.empty(),
                saldoSwitchEnabled,
                aggregateTypes,
                true
        );
    }

    /**
     * Saldo switch positions are requested whether or not the holder is bookable. A null partner
     * becomes an empty Optional.
     */
    public static ValueStoreContext createForLEPValueProvider(InnerAccountValueUpdate avUpdate, LegalEntityPartner dcBankPartner, EnumSet<StoringValueHandler.AggregateType> aggregateTypes) {
        return new DefaultValueStoreContext(
                avUpdate.getFinancialValueHolder(),
                avUpdate.getValueHolder(),
                avUpdate.getValuationLevel(),
                avUpdate.getTimeLevel(),
                avUpdate.getTransactionCurrency(),
                true,
                dcBankPartner != null ? Optional.of(dcBankPartner) : Optional.empty(),
                aggregateTypes
        );
    }

    /**
     * Create a value store context from a value holder
     *
     * @param avUpdate        the accountvalue update which holds all information except the value holder
     * @param valueHolder     the value holder to store in the context
     * @param bookableCheckEnabled if false, the bookable check to avoid storing partner items for non bookables in context will be disabled
     */
    public static ValueStoreContext createForValueHolder(InnerAccountValueUpdate avUpdate, ValueHolder valueHolder, EnumSet<StoringValueHandler.AggregateType> aggregateTypes, boolean bookableCheckEnabled) {
        // Saldo switch positions and saldo switch are always on here. Only the bookable check is
        // controlled by the caller.
        return new DefaultValueStoreContext(
                avUpdate.getFinancialValueHolder(),
                valueHolder,
                avUpdate.getValuationLevel(),
                avUpdate.getTimeLevel(),
                avUpdate.getTransactionCurrency(),
                true,
                Optional.empty(),
                true,
                aggregateTypes,
                bookableCheckEnabled
        );
    }

    /**
     * Partner items require the superclass condition and, when the check is enabled, a
     * BookableAccount as value holder.
     */
    @Override
    boolean hasPartnerItems() {
        return super.hasPartnerItems() && this.bookableCheck.getAsBoolean();
    }

    /**
     * True only for organisation groups that have at least one financial position.
     */
    @Override
    final boolean isSaldoAggregated() {
        return getConsolidatable() instanceof OrganisationGroup && !getFinancialPositions().isEmpty();
    }

    @Override
    boolean matchesPosition(FinancialPosition position) {
        return getConsolidatable().isPositionSaldoSwitchValueCachingActivated(position);
    }

    /**
     * A context built with saldoSwitchEnabled false is never unrestricted, whatever the superclass
     * says.
     */
    @Override
    boolean isUnrestricted() {
        return this.saldoSwitchEnabled && super.isUnrestricted();
    }
}
