/*
 * Checks user edits to value holders and category-capable elements, and throws
 * IllegalUserActionException with German UI text when a rule fails. The account-type check only
 * runs once the model is initialized, the holder has a parent position and checks are not
 * suppressed. It then applies three rules in order: a non-folder parent's account type must match,
 * the new type must be non-null, and the type must suit the holder's position model. The
 * transaction-type check accepts the model-wide default transaction type, or any type contained in
 * the element's own category.
 */
package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Static util methods for ValueHolders
 */
public final class ValueHolderUtil {

    /**
     * Not meant to be instantiated, only static utility methods are provided.
     */
    public ValueHolderUtil() {throw new AssertionError("Not meant to be instantiated!");}

    /**
     * Check if a new account type is valid for a valueholder with the default valueholder name.
     */
    public static void validateNewAccountTypeForDefaultValueHolder(@NotNull ValueHolder valueHolder,
                    AccountType newAccountType, final boolean ignoreChecks) {
        final FinancialPosition parentPosition = valueHolder.getParentPosition();
        // If the model isn't initialized, the holder has no parent, or ignoreChecks is true, every
        // value passes unchecked, null included.
        if (ModelRoot.isModelInitialized() && parentPosition != null && !ignoreChecks) {
            final boolean relevantIfParentIsDatentraeger = !parentPosition.isFolder();
            // a non-folder parent dictates the account type
            if (relevantIfParentIsDatentraeger && !Util.equals(parentPosition.getAccountType(), newAccountType)) {
                throw new IllegalUserActionException(UIText.textDE("Der Datentyp und der Periodentyp von Element '%1' ergeben sich aus der übergeordneten Position" +
                        " und können nicht bearbeitet werden!").param("%1", valueHolder.getName_2()).build());
            }
            // This null check comes after the parent comparison, so under a non-folder parent a
            // null type that differs from the parent's type is reported with the first message
            // instead.
            if (newAccountType == null) {
                throw new IllegalUserActionException(UIText.textDE("Für das Element '%1' müssen der Datentyp und der Periodentyp definiert sein!")
                        .param("%1", valueHolder.getName_2()).build());
            }
            final FinancialPositionModel positionModel = valueHolder.getPositionModel();
            // The same flag feeds isValidForPositionModel and picks the error message, so validity
            // and wording stay consistent.
            final boolean isGeneralLedger = PositionModelUtil.isGeneralLedgerButNotStatisticBook(positionModel);
            if (!newAccountType.isValidForPositionModel(positionModel.getPositionModelType(), isGeneralLedger)) {
                // If the position model is neither a general ledger nor a sub-ledger, an invalid
                // type throws nothing here and the method returns normally.
                if (isGeneralLedger) {
                    throw new IllegalUserActionException(UIText.DE("In einem Hauptbuch sind nur Elemente" +
                            " vom Datentyp 'Währungsbetrag' und Periodentyp 'Saldo mit Periodenübertrag' erlaubt!"));
                } else if (PositionModelUtil.isSubLedger(positionModel)) {
                    throw new IllegalUserActionException(UIText.DE("In einem Nebenbuch sind nur Elemente vom Datentyp 'Währungsbetrag'" +
                            " und Periodentyp 'Verkehrszahl' oder 'Saldo mit Periodenübertrag' erlaubt!"));
                }
            }
        }
    }

    /**
     * The default transaction type passes for any element whatever its category; every other type
     * must be contained in the element's transaction category, or the message names the element,
     * its category and the rejected type.
     */
    public static void validateTransactionType(TransactionCategoryCapable categoryCapableElement, TransactionType transactionType) {
        boolean isTypeContained = Util.equals(transactionType,
                SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType())
            || categoryCapableElement.getTransactionCategory().containsTransactionType(transactionType);
        if (!isTypeContained) {
            throw new IllegalUserActionException(UIText.textDE(
                    "Das Element '%1' gehört der Bewegungsartenkategorie '%2' an und die Bewegungsart '%3' gehört nicht dazu!")
                    .param("%1", categoryCapableElement.getName_2())
                    .param("%2", categoryCapableElement.getTransactionCategory().getName_2())
                    .param("%3", transactionType.getName_2()).build());
        }
    }
}
