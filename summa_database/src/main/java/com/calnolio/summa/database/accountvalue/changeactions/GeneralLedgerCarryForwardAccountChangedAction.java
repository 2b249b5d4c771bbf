/*
 * Applies a new carried-forward account setting to a bookable account and rebuilds its booking
 * entries around the change. execute cancels the account's entries, resolves the old and new
 * carried-forward accounts and writes the new settings. When the target account differs, it moves
 * the registration in the config manager. It then recreates the entries and signals time-level and
 * model changes. Passing true to the base constructor makes the whole cache count as changed, so
 * no individual holders are reported.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;

import java.util.Collections;

import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

public class GeneralLedgerCarryForwardAccountChangedAction extends AbstractAVABChangeAction {
    private final BookableAccount account;
    private final GeneralLedgerCarriedForwardAccountContainer oldContainer;
    private final GeneralLedgerCarriedForwardAccountContainer newContainer;
    private final boolean updateTimeLevel;

    public GeneralLedgerCarryForwardAccountChangedAction(BookableAccount account,
                                                         GeneralLedgerCarriedForwardAccountContainer newContainer,
                                                         @Nullable GeneralLedgerCarriedForwardAccountContainer oldContainer,
                                                         boolean updateTimeLevel) {
        // With true no changed set is created, so this action must never call
        // reportConsolidatableChange.
        super(true);

        this.account = account;
        this.oldContainer = oldContainer;
        this.newContainer = newContainer;
        this.updateTimeLevel = updateTimeLevel;
    }

    @Override
    public void execute() {
        // Entries are cancelled before any setting changes and recreated only after registration
        // is updated, so recreation sees the new configuration.
        AccountUtil.cancelBookingEntries(Collections.<BookableAccount>singleton(this.account));

        // oldContainer is nullable; a null container yields a null old account.
        BookableAccount oldAccount = oldContainer == null ? null : SarahServerUtil.getIdentifiableOrNull(oldContainer.getAccount());

        BookableAccount newAccount = SarahServerUtil.getIdentifiableOrNull(newContainer.getAccount());
        TransactionType newTransactionType = SarahServerUtil.getIdentifiableOrNull(newContainer.getTransactionType());
        // Only a differing target account triggers re-registration and fireVetoerModified; a
        // change of transaction type or of the original-type flag alone is applied but triggers
        // neither.
        boolean carriedForwardAccountChanged = ! Util.equals(oldAccount, newAccount);

        // Settings are always written from the new container, even when the target account is
        // unchanged.
        applyCarryForwardSettings(newAccount, newTransactionType);

        // Deregistration from the old target precedes registration with the new one.
        if (carriedForwardAccountChanged && oldAccount != null) {
            SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager().deregisterGeneralLedgerCarriedForwardAccount(oldAccount, account);
        }
        if (carriedForwardAccountChanged && newAccount != null) {
            SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager().registerGeneralLedgerCarriedForwardAccount(newAccount, account);
        }

        AccountUtil.createBookingEntries(Collections.<BookableAccount>singleton(this.account));

        // Time-level values are refreshed only when requested and the model is initialized, and
        // they are called with both arguments null.
        if (ModelRoot.isModelInitialized() && updateTimeLevel) {
            SummaRoot.current().getTimeLevelModel().actualTimeLevelValuesChanged(null, null);
        }

        if (carriedForwardAccountChanged) {
            account.fireVetoerModified();
        }

        // Edit events are scheduled for each non-null account involved: old target, new target and
        // the main account.
        scheduleModelEdits(oldAccount, newAccount, account);
    }

    private void applyCarryForwardSettings(final BookableAccount carriedForwardAccount, final TransactionType transactionType) {
        account.setGeneralLedgerCarriedForwardAccount(carriedForwardAccount);
        account.setGeneralLedgerCarriedForwardAccountTransactionType(transactionType);
        account.usesOriginalTransactionTypeForGeneralLedgerCarriedForward(newContainer.usesOriginalTransactionType());
    }

    private void scheduleModelEdits(BookableAccount oldCarryForwardAccount, BookableAccount newCarryForwardAccount,
                                    BookableAccount mainAccount) {
        if (oldCarryForwardAccount != null) {
            oldCarryForwardAccount.scheduleAccountModelEditEvent(false);
        }
        if (newCarryForwardAccount != null) {
            newCarryForwardAccount.scheduleAccountModelEditEvent(false);
        }
        mainAccount.scheduleAccountModelEditEvent(false);
    }
}
