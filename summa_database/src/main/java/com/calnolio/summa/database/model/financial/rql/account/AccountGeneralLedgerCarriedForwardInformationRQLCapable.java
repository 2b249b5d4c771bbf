/*
 * Reads and updates the general ledger carried forward settings of a sub-ledger account, as a
 * resource nested under the account it wraps. Reading returns the carried forward account only
 * when the caller has structure read access, and returns the transaction type only when the
 * account has a fixed one. Updating checks that the wrapped account is a sub-ledger account, that
 * its account type suits a carried forward account, and that the chosen account is a readable
 * general ledger account. It then derives the transaction type and writes the account, type and
 * flag back to the wrapped account as one container.
 */
package com.calnolio.summa.database.model.financial.rql.account;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.financial.rql.account._message._AccountGeneralLedgerCarriedForwardInformationRQLCapable;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * RQL for {@link _AccountGeneralLedgerCarriedForwardInformationRQLCapable}.
 */
public class AccountGeneralLedgerCarriedForwardInformationRQLCapable extends
    AbstractAccountRestInformation {

  public AccountGeneralLedgerCarriedForwardInformationRQLCapable(AccountRQLCapable accountRestCapable) {
    super("WE", accountRestCapable);
  }

  /**
   * Both fields are set on every read, so a missing permission or a missing fixed transaction type
   * reaches the client as an empty value.
   */
  @Read
  public void read(_AccountGeneralLedgerCarriedForwardInformationRQLCapable.Read readIn)
      throws ResourceException {
    BookableAccount generalLedgerCarriedForwardAccount = null;
    if (accountRestCapable.hasStructureReadAccess()) {
      generalLedgerCarriedForwardAccount = accountRestCapable
          .getGeneralLedgerCarriedForwardAccount();
    }
    readIn.setGeneralLedgerAccount(generalLedgerCarriedForwardAccount);

    PostingTransactionTypeRQLCapable carriedForwardTransactionType = null;
    if (accountRestCapable.hasGeneralLedgerCarriedForwardAccountFixedTransactionType()) {
      carriedForwardTransactionType = (PostingTransactionTypeRQLCapable) accountRestCapable
          .getGeneralLedgerCarriedForwardAccountTransactionType();
    }
    readIn.setGeneralLedgerAccountTransactionType(carriedForwardTransactionType);
  }

  /**
   * The validation and the access check on the chosen account all run before the single write at
   * the end, so a rejected update changes nothing on the account.
   */
  @Update
  public void update(_AccountGeneralLedgerCarriedForwardInformationRQLCapable.Update updateIn)
      throws ResourceException {
    BookableAccount subLedgerAccount = (BookableAccount) accountRestCapable.getCastedInstance();
    validateSubLedgerAccount(subLedgerAccount);
    validateCarriedForwardAccountType(subLedgerAccount);

    BookableAccount oldGeneralLedgerCarriedForwardAccount = accountRestCapable
        .getGeneralLedgerCarriedForwardAccount();

    // The current carried forward account is the default, so an update that leaves the field out
    // keeps it. A null result means no carried forward account is given, which is rejected.
    BookableAccount generalLedgerCarriedForwardAccount = (BookableAccount) updateIn
        .getGeneralLedgerAccount(oldGeneralLedgerCarriedForwardAccount);
    // The two messages separate the cases: no carried forward account was ever set, or an existing
    // one is being removed.
    if (generalLedgerCarriedForwardAccount == null) {
      if (oldGeneralLedgerCarriedForwardAccount == null) {
        throw new IllegalUserActionException(UIText
            .textDE(
                "Für das Konto '%1' muss ein Übertragskonto angegeben werden, da das Konto '%1' ein Nebenbuchkonto ist!")
            .param("%1", accountRestCapable.getNameData()).build());
      }
      throw new IllegalUserActionException(UIText
          .textDE(
              "Das Übertragskonto '%1' des Kontos '%2' darf nicht gelöscht werden, da das Konto '%2' ein Nebenbuchkonto ist!")
          .param("%1", oldGeneralLedgerCarriedForwardAccount.getNameData())
          .param("%2", accountRestCapable.getNameData()).build());
    }
    // the user must be allowed to read the chosen account
    generalLedgerCarriedForwardAccount.checkAccess(Resource.AccessType.STRUCTURE_READ);
    validateGeneralLedgerAccount(generalLedgerCarriedForwardAccount);

    TransactionCategory generalLedgerTransactionCategory = generalLedgerCarriedForwardAccount
        .getTransactionCategory();
    // This is the type currently stored on the account; the type from the request is read further
    // down, with a default derived from this one.
    TransactionType newGeneralLedgerCarriedForwardTransactionType = accountRestCapable
        .getGeneralLedgerCarriedForwardAccountTransactionType();

    boolean hasCarriedForwardAccountSameTransactionCategory = generalLedgerTransactionCategory
        .equals(subLedgerAccount.getTransactionCategory());
    // For example, if the stored type belongs to the chosen account's category, it stays the
    // default. If the chosen account's category does not contain it, that category's addition type
    // becomes the default instead.
    boolean updateToCategoryAddition = !generalLedgerTransactionCategory
        .containsTransactionType(newGeneralLedgerCarriedForwardTransactionType);
    TransactionType addedGeneralLedgerAccountTransactionType = updateToCategoryAddition
        ? generalLedgerTransactionCategory.getAdditionTransactionType()
        : newGeneralLedgerCarriedForwardTransactionType;

    PostingTransactionTypeRQLCapable updatedCarriedForwardTransactionType = updateIn
        .getGeneralLedgerAccountTransactionType(
            (PostingTransactionTypeRQLCapable) addedGeneralLedgerAccountTransactionType);
    // A null type from the request is accepted only when both accounts share a transaction
    // category, as the checkbox message about using the posting's own transaction type states.
    if (updatedCarriedForwardTransactionType == null) {
      if (!hasCarriedForwardAccountSameTransactionCategory) {
        throw new IllegalUserActionException(
            (Data) UIText.DE("Das Kontrollkästchen 'Bewegungsart der Buchung verwenden' kann nicht "
                + "aktiviert werden, weil die Bewegungsartenkategorien der Konten nicht übereinstimmen!"));
      }
    }
    // The flag records that the request asked for the posting's transaction type. The default type
    // is still put into the container, so the container always gets a type.
    final boolean hasUseUpdatedTransactionTypeSetToTrue = updatedCarriedForwardTransactionType == null;
    if (updatedCarriedForwardTransactionType == null) {
      updatedCarriedForwardTransactionType = (PostingTransactionTypeRQLCapable) addedGeneralLedgerAccountTransactionType;
    }
    // updatedCarriedForwardTransactionType is now not null

    GeneralLedgerCarriedForwardAccountContainer carriedForwardProperties = new GeneralLedgerCarriedForwardAccountContainer(
        generalLedgerCarriedForwardAccount.createIdentifiableView(),
        updatedCarriedForwardTransactionType.createIdentifiableView(),
        hasUseUpdatedTransactionTypeSetToTrue);

    // The account, the type and the flag are handed over together in one container, in a single
    // call.
    accountRestCapable.setGeneralLedgerCarriedForwardAccountProperties(carriedForwardProperties);
  }

  /**
   * Access checks go to the wrapped account, so this resource has the same read and write
   * permissions as its parent account.
   */
  @Override
  public boolean hasStructureReadAccess() {
    return accountRestCapable.hasStructureReadAccess();
  }

  public boolean hasStructureWriteAccess() {
    return accountRestCapable.hasStructureWriteAccess();
  }

  /**
   * Only accounts with a sub-ledger position model are checked here; other position model types
   * pass without a check.
   */
  private void validateCarriedForwardAccountType(BookableAccount subLedgerAccount) {
    if (PositionModelType.Sub_Ledger == subLedgerAccount.getPositionModel().getPositionModelType()) {
      AccountType accountType = subLedgerAccount.getAccountType();
      // accounts without an account type are accepted; unit type 11 is the currency amount
      if (accountType != null && accountType.getUnitType() != 11) {
        throw new IllegalUserActionException(
            (Data) UIText.DE("Ein Übertragskonto kann nur auf einem Nebenbuchkonto vom Datentyp "
                + "'Währungsbetrag' definiert werden!"));
      }
    }
  }

  private void validateSubLedgerAccount(BookableAccount subLedgerAccount) {
    if (!subLedgerAccount.isSubLedger()) {
      throw new IllegalUserActionException(UIText.textDE("Das Konto '%1' ist kein Nebenbuchkonto!")
          .param("%1", subLedgerAccount.getNameData()).build());
    }
  }

  /**
   * Rejects the chosen account unless it is a general ledger account, so only such an account can
   * become the carried forward account.
   */
  private void validateGeneralLedgerAccount(BookableAccount generalLedgerCarriedForwardAccount) {
    if (!generalLedgerCarriedForwardAccount.isGeneralLedger(false)) {
      throw new IllegalUserActionException(UIText
          .textDE("Das Element '%1' ist kein Hauptbuchkonto und kann daher nicht als "
              + "Übertragskonto gewählt werden!")
          .param("%1", generalLedgerCarriedForwardAccount.getNameData()).build());
    }
  }
}
