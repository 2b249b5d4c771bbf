/*
 * Describes the top element of a financial structure, which is a ProfitCenter itself and also
 * holds a default profit center, a general ledger, an optional carry-forward cancel account and
 * the first month of its financial year. It can list all of its profit centers and financial
 * units. Its default methods fix the area's value-caching behaviour: full caching is on, it has no
 * value parent, and position caching is limited to saldo switch positions.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailCheckPointKey;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.BookingEntryInformationQuicklyProvidable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.rql.RQLFinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.util.Iterator;
import java.util.Set;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FinancialArea extends ProfitCenter, ElementUser, AuditTrailCheckPointKey, RQLFinancialArea,
        BookingEntryInformationQuicklyProvidable {

    @NotNull
    ProfitCenter getDefaultProfitCenter();

    @Nullable
    Account getCancelCarryForwardAccount();

    void setCancelCarryForwardAccount(Account account);

    @NotNull
    GeneralLedger getGeneralLedger();

    @NotNull
    Iterator<ProfitCenter> getAllProfitCenters();

    @NotNull
    Iterator<FinancialUnit> getAllFinancialUnits();

    int getFirstMonthOfFinancialYear();

    boolean isBookBalanceProfitCenterSpecific();

    @Override
    @NotNull
    Set<Permission> getWriteAccessPermissions();

    @NotNull
    FinancialAreaTreeDataNode createTreeDataNode();

    /**
     * Narrows the inherited return type to FinancialAreaCurrencySupport, so callers holding a
     * FinancialArea get the area-specific type without a cast.
     */
    @Override
    @NotNull
    FinancialAreaCurrencySupport getCurrencySupport();

    /**
     * Negates hasNoBookingEntry, so it reports the same information from the opposite side.
     */
    default boolean isAffectedByBookingEntry() {
        return !hasNoBookingEntry();
    }

    @Override
    default boolean isPositionSaldoSwitchValueCachingActivated(ValueHolder holder) {
        // The instanceof check runs first, which keeps the cast from failing. Only holders that
        // are FinancialPositions and that LedgerSaldoSwitchHandler marks as saldo switch positions
        // give true.
        return holder instanceof FinancialPosition && LedgerSaldoSwitchHandler.getInstance().
                isSaldoSwitchPosition((FinancialPosition)holder);
    }

    @Override
    @Nullable
    default FinancialValueHolder getValueParent() {
        // A financial area has no value parent by default, so a walk upward along getValueParent
        // ends here.
        return null;
    }

    @Override
    default boolean isFullValueCachingActivated() {
        // Full value caching is always on for an area unless an implementer overrides this.
        return true;
    }

}
