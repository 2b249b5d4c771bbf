/*
 * Collects the parts of a new bookable account: parent position, name with its flag, account type,
 * an optional transfer account and transfer transaction type, and the change properties for the
 * parent position. build checks them in a fixed order and throws an ActorRuntimeException with a
 * bad-request Failure and a German message at the first problem. When every check passes, it
 * creates a new BookableAccount from the collected fields.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BookableAccountBuilder {
    private FinancialPosition parentPosition;
    private NameData<?> name;
    /**
     * Passed unchanged to BookableAccount.setName together with the name.
     */
    private boolean nameFlag;
    /**
     * Starts from the default properties; forceNamespaceChange replaces them with a derived copy,
     * and they are handed to setParentPosition in build.
     */
    private ParentPositionChangeProperties parentPositionChangeProperties = ParentPositionChangeProperties.getDefault();
    private AccountType accountType;
    private BookableAccount transferAccount;
    private TransactionType transferTransactionType;

    public BookableAccountBuilder setParentPosition(@NotNull FinancialPosition parentPosition) {
        this.parentPosition = parentPosition;
        return this;
    }

    public BookableAccountBuilder setName(@NotNull NameData<?> name, boolean nameFlag) {
        this.name = name;
        this.nameFlag = nameFlag;
        return this;
    }

    /**
     * Null is accepted here, but build rejects it when the parent's position model is a SubLedger.
     */
    public BookableAccountBuilder setTransferAccount(@Nullable BookableAccount transferAccount) {
        this.transferAccount = transferAccount;
        return this;
    }

    public BookableAccountBuilder setTransferTransactionType(@Nullable TransactionType transferTransactionType) {
        this.transferTransactionType = transferTransactionType;
        return this;
    }

    public BookableAccountBuilder forceNamespaceChange() {
        this.parentPositionChangeProperties = this.parentPositionChangeProperties.forceNamespaceChange();
        return this;
    }

    public BookableAccountBuilder setAccountType(AccountType accountType) {
        this.accountType = accountType;
        return this;
    }

    /**
     * Checks run in this order: name, account type, parent, sub-ledger transfer settings, then
     * type match. A builder with only a parent set therefore reports the missing name first. Each
     * call creates a new account from the current fields and does not reset the builder.
     */
    public BookableAccount build() {
        if (name == null) {
            // The message names the parent position when one is set and uses a general wording
            // otherwise.
            String errorMessage = parentPosition == null
                                  ? DisplayDataFormatContextManager.toDisplayString(UIText.DE("Für mindestens ein Konto wurde kein Name angegeben. Bitte geben Sie für jedes Konto einen Namen an!"))
                                  : DisplayDataFormatContextManager.toDisplayString(
                                          UIText.textDE("Für mindestens ein Konto unterhalb der Position '%1' wurde kein Name angegeben. Bitte geben Sie einen Namen für das Konto an!")
                                                  .param("%1", (Data) parentPosition.getName())
                                                  .build());
            throw new ActorRuntimeException(Failure.badRequest(errorMessage));
        }

        if (accountType == null) {
            String errorMessage = DisplayDataFormatContextManager.toDisplayString(
                    UIText.textDE("Für das Konto '%1' wurde kein Kontotyp angegeben. Bitte geben Sie für jedes Konto einen Kontotyp an!")
                            .param("%1", name)
                            .build()
            );
            throw new ActorRuntimeException(Failure.badRequest(errorMessage));
        }

        // This check follows the name and type checks, so a builder with a name and no type
        // reports the missing type, not the missing parent.
        if (parentPosition == null) {
            String errorMessage = DisplayDataFormatContextManager.toDisplayString(
                    UIText.textDE("Für das Konto '%1' muss ein Elternelement definiert sein!")
                            .param("%1", this.name)
                            .build()
            );
            throw new ActorRuntimeException(Failure.badRequest(errorMessage));
        }

        // Only a parent whose position model is a SubLedger requires both a transfer account and a
        // transfer transaction type.
        if (parentPosition.getPositionModel() instanceof SubLedger) {
            if (this.transferAccount == null) {
                String errorMessage = DisplayDataFormatContextManager.toDisplayString(
                        UIText.textDE("Der Vorgang wird abgebrochen, weil kein Übertragskonto definiert ist!")
                                .param("%1", (Data) parentPosition.getPositionModel().getRoot().getName())
                                .build()
                );
                throw new ActorRuntimeException(Failure.badRequest(errorMessage));
            }

            if (this.transferTransactionType == null) {
                String errorMessage = DisplayDataFormatContextManager.toDisplayString(
                        UIText.textDE("Der Vorgang wird abgebrochen, weil keine Bewegungsart für Buchungen auf das Übertragskonto definiert ist!")
                                .param("%1", (Data) this.parentPosition.getName())
                                .build()
                );
                throw new ActorRuntimeException(Failure.badRequest(errorMessage));
            }
        }

        // A parent without an account type accepts any type. accountType is known to be non-null
        // here because of the earlier check.
        if (parentPosition.getAccountType() != null && !this.accountType.equals(parentPosition.getAccountType())) {
            String errorMessage = DisplayDataFormatContextManager.toDisplayString(
                    UIText.textDE("Das Elternelement des Kontos '%1' ist vom falschen Typ!")
                            .param("%1", name)
                            .build());
            throw new ActorRuntimeException(Failure.badRequest(errorMessage));
        }

        // The transfer settings are applied only when they are set, so an account under a parent
        // that is not a sub-ledger may have none.
        BookableAccount account = new BookableAccount(accountType);
        account.setName(name, nameFlag);
        account.setParentPosition(parentPosition, parentPositionChangeProperties);
        if (transferAccount != null) {
            account.setGeneralLedgerCarriedForwardAccountAndRegister(transferAccount);
        }
        if (transferTransactionType != null) {
            account.setGeneralLedgerCarriedForwardAccountTransactionType(transferTransactionType);
        }
        return account;
    }
}
