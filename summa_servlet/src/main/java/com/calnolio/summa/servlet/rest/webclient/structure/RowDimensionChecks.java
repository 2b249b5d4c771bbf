package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.position.Position;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Various checks for row dimensions.
 */
final class RowDimensionChecks {
    private RowDimensionChecks() {
        throw new ShouldNeverHappenException("snh");
    }

    /**
     * Check if given row dimensions represent an account.
     * @param rowDimensionProvider row dimensions to check.
     * @return true if the row is an account.
     */
    static boolean isAccountRow(@NotNull final RowDimensionProvider rowDimensionProvider) {
        ValueHolder valueHolder = resolveValueHolder(rowDimensionProvider);
        return valueHolder instanceof Account;
    }

    /**
     * Check if given row dimensions represent a calculated position.
     * @param rowDimensionProvider row dimensions to check.
     * @return true if the row is a calculated position.
     */
    static boolean isCalculatedPositionRow(final RowDimensionProvider rowDimensionProvider) {
        ValueHolder valueHolder = resolveValueHolder(rowDimensionProvider);
        return valueHolder instanceof CalculatedPosition;
    }

    /**
     * Check if given row dimensions represent a normal position.
     * @param rowDimensionProvider row dimensions to check.
     * @return true if the row is a normal position.
     */
    static boolean isPositionRow(final RowDimensionProvider rowDimensionProvider) {
        ValueHolder valueHolder = resolveValueHolder(rowDimensionProvider);
        return valueHolder instanceof Position;
    }

    /**
     * Check if given row dimensions have a partner (i.e. real values, not null).
     * @param rowDimensionProvider row dimension provider to check.
     * @return true if the row dimensions contain a partner.
     */
    static boolean hasPartner(@NotNull final RowDimensionProvider rowDimensionProvider) {
        return rowDimensionProvider.getPartner() != null;
    }

    /**
     * Check if the account is booked against a user-defined legal entity partner.
     * @param account The account to check.
     * @return true if the account is booked against a user-defined legal entity partner.
     */
    static boolean isAccountBookedAgainstPartner(@NotNull final Account account) {
        return AccountUtil.isAccountBookedAgainstMinimumOneUserDefinedLegalEntityPartner(account);
    }

    /**
     * Check if the adjustment level is a group.
     * @param adjustmentLevel adjustment level to check.
     * @return true if the adjustment level is a group.
     */
    static boolean isValuationLevelGroup(@Nullable final ValuationLevel adjustmentLevel) {
        return adjustmentLevel instanceof ValuationLevelGroup;
    }

    /**
     * Determine whether the current identifiable represents a {@link LegalEntityPartnerGroup}.
     * @param identifiable the {@link Identifiable} to check
     * @return {@code true} if the {@code identifiable} represents a {@link LegalEntityPartnerGroup},
     *     <br> {@code false} otherwise.
     */
    static boolean isPartnerGroup(final Identifiable identifiable) {
        return identifiable instanceof LegalEntityPartnerGroup;
    }

    /**
     * @param nodeElement the {@link Identifiable} to be checked
     * @return {@code true} if {@code nodeElement} is a financial unit group reference with at least one child,
     *     <br>{@code false} otherwise.
     */
    static boolean hasChildFinancialUnits(@Nullable final Identifiable nodeElement) {
        return nodeElement instanceof FinancialUnitGroupReference
                && ((FinancialUnitGroupReference) nodeElement).getChildParentSupport().getChildCount() > 0;
    }

    private static @NotNull ValueHolder resolveValueHolder(@NotNull final RowDimensionProvider rowDimensionProvider) {
        ValueHolder valueHolder = rowDimensionProvider.getValueHolder();
        valueHolder = valueHolder != null
                ? valueHolder
                : rowDimensionProvider.getInitialDrillDownValueHolder();
        return valueHolder;
    }
}
