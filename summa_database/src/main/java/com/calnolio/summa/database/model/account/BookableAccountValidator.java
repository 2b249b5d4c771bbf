package com.calnolio.summa.database.model.account;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.PositionModelUtil;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedgerCarriedForwardConfiguration;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.statistic.StatisticPosition;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class for checking the validity of a BookableAccount.
 *
 */
public final class BookableAccountValidator {

  /**
   * Disabled constructor.
   */
  private BookableAccountValidator() {
    // Throwing here also stops instantiation through reflection, not only through the private
    // access.
    throw new AssertionError("not meant to be instantiated!");
  }

  /**
   * This is the place, where errors will show, when attempting to modify the
   * DisclosureConfiguration of a bookable account.
   */
  public static void validateForNewDisclosureConfiguration() {
    // a bookable account's disclosure configuration is currently not restricted
    List<UIText> errors = new ArrayList<>(1);
    // The list is empty, so raiseValidationErrors throws nothing and this method always returns;
    // restrictions go into the list before this call.
    raiseValidationErrors(errors);
  }

  /**
   * This is the place, where errors will show, when attempting to modify the
   * DebitCreditType of a bookable account.
   *
   * @param account The bookable account to test
   * @param debitCreditType the new configured debit/credit type
   */
  public static void validateForNewDebitCreditConfiguration(final BookableAccount account, final DebitCreditType debitCreditType) {
    List<UIText> errors = new ArrayList<>(3);
    NameData accountName = account.getNameData();
    if (!account.hasIndividualDebitCreditType()) {
      errors.add(UIText.textDE("Das Konto '%1' hat eine fest vorgegebene "
          + "Soll/Haben-Konfiguration!").param("%1", accountName).build());
    }

    // A fixed debit/credit type and a non-folder parent are both reported if both apply; the
    // DEBIT/CREDIT check runs only under a folder and rejects any other value, including null.
    if (!account.getParentPosition().isFolder()) {
      errors.add(UIText.textDE("Der Soll/Haben-Wert des Kontos '%1' ergibt sich aus "
          + "der übergeordneten Position und kann nicht bearbeitet werden!").param("%1",
          accountName).build());
    } else if (!(debitCreditType == DebitCreditType.DEBIT || debitCreditType == DebitCreditType.CREDIT)) {
      errors.add(UIText.textDE("Bitte geben Sie einen passenden Soll/Haben-Wert "
          + "für das Konto '%1' an!").param("%1", accountName).build());
    }
    raiseValidationErrors(errors);
  }

  /**
   * Validates the general-ledger carried-forward configuration of a sub-ledger.
   * @param position The position whose position model is checked.
   * @param fulfilledByCreate If true, the error message states that no position account
   *                          can be created.
   */
  public static void validateGeneralLedgerCarriedForwardConfiguration(final FinancialPosition position, final boolean fulfilledByCreate) {
    final FinancialPositionModel positionModel = position.getPositionModel();
    // Only sub-ledger models carry a carried-forward configuration; every other model returns
    // without checks.
    if (positionModel.getPositionModelType() != PositionModelType.Sub_Ledger) {
      return;
    }

    final SubLedger subLedger = (SubLedger) positionModel;
    final GeneralLedgerCarriedForwardConfiguration generalLedgerCarriedForwardAccountConfig = subLedger.getGeneralLedgerCarriedForwardConfiguration();
    // A missing account is a user error with both names attached; a configured account without
    // transaction type is raised as an internal state error instead.
    if (generalLedgerCarriedForwardAccountConfig.getAccount() == null) {
      final Name subLedgerName = positionModel.getName();
      final Name parentPositionName = position.getName();
      // The flag only selects the message text; both branches throw the same exception type with
      // the same names.
      if (fulfilledByCreate) {
        throw new NoConfiguredGeneralLedgerCarriedForwardAccountException(UIText.textDE("Der Vorgang wird abgebrochen! Es kann kein Positionskonto erzeugt werden, da für das Nebenbuch '%1' " +
            "kein Übertragskonto definiert ist!").param("%1", (Data) subLedgerName).build(), (Data) subLedgerName, (Data) parentPositionName);
      } else {
        throw new NoConfiguredGeneralLedgerCarriedForwardAccountException(UIText.textDE("Der Vorgang wird abgebrochen, weil kein Übertragskonto für das Nebenbuch '%1' " +
            "definiert ist!").param("%1", (Data) subLedgerName).build(), (Data) subLedgerName, (Data) parentPositionName);
      }
    } else if (generalLedgerCarriedForwardAccountConfig.getTransactionType() == null) {
      throw new IllegalStateException("snh: generalLedgerCarriedForwardAccount must have a transaction type!");
    }
  }

  /**
   * This is the place, where checks and restrictions on position and account objects will show.
   * When the given position and all of its children, including their nested accounts, are
   * allowed to be associated with the given parent position, then this method does nothing.
   * Otherwise, exceptions will be thrown according to the respective violated restrictions.
   *
   * @param position The position object itself.
   * @param parent The new parent position.
   * @param folder If true, the position is validated as a folder, otherwise as a position.
   */
  public static void validatePositionForNewParentPositionConfiguration(final FinancialPosition position, final FinancialPosition parent, final boolean folder) {

    // The flag sets the element type only for this position; nested positions use their own
    // isFolder.
    CreatableWorkspaceElement elementType = folder ? CreatableWorkspaceElement.FOLDER : CreatableWorkspaceElement.POSITION;

    // validate this position with workspace element type and new parent position context:
    validateAccountTypeForPositionModel(position, parent);
    // isNewCreated selects the branch in validateCreatableElement: a new position is checked
    // against the target book at once, an existing one only when it changes book.
    validateCreatableElement(position, elementType, parent,
        DatabaseAccess.current().isNewCreated(position));

    // validate nested accounts with respective workspace element types, based on their type
    position.getAccounts().stream()
        .filter(account -> account instanceof BookableAccount)
        .forEach(account -> validateAccountPlacement((BookableAccount) account, position, parent));

    // recursive call: to validate folders and positions in the same way, the folder flag
    // is taken from each child
    position.getChildren().stream()
        .filter(n -> n instanceof FinancialPosition)
        .forEach(n -> validatePositionForNewParentPositionConfiguration((FinancialPosition) n, parent, ((FinancialPosition) n).isFolder()));
  }

  /**
   * Checks, whether the given bookable account may be associated with the given new parent
   * position.
   *
   * @param account The account to validate.
   * @param position The account's position.
   * @param parent The new position of the account.
   */
   static void validateAccountPlacement(final BookableAccount account, final FinancialPosition position, final FinancialPosition parent) {

    // validate consitent saldo-switches
    List<UIText> errors = new ArrayList<>(collectSaldoSwitchErrors(account, position));

    // A null parent is collected as a user error; all checks that need the parent are skipped, so
    // only this and saldo-switch errors can appear.
    if (parent == null) {
      errors.add(UIText.textDE("Für das Konto '%1' muss ein Elternelement"
          + " definiert sein!").param("%1", account.getNameData()).build());
    } else {
      boolean newCreated = DatabaseAccess.current().isNewCreated(account);
      boolean modelReady = ModelRoot.isModelInitialized();

      // basic placement check (model / consistency):
      validateCreatableElement(account, CreatableWorkspaceElement.ACCOUNT, parent, newCreated);

      // validateCreatableElement above throws at once, so when it fails the saldo-switch errors
      // already collected are not shown; from here on errors only accumulate and are raised
      // together at the end.
      if (parent instanceof StatisticPosition) {
        errors.add(UIText.textDE("Das Elternelement des Kontos '%1' ist vom falschen Typ!").param("%1",
            account.getNameData()).build());
      }

      // Currency-difference and ledger-move rules apply only to persisted accounts and only once
      // the model is initialized; a new account is limited to the creatable-element check.
      if (!newCreated && modelReady) {
        // for any new parent:
        if (account.isCurrencyDifferenceAccount() && !(parent.isFolder() || Util.equals(parent.getAccountType(), account.getAccountType()))) {
          // an account that is a currency difference account must have its current account type
          // on the new position, or else be contained within a folder
          errors.add(UIText.textDE("Das Konto '%1' ist ein Währungsdifferenzkonto. Der Datentyp "
              + "darf nicht geändert werden!").param("%1", account.getNameData()).build());
        }
        // A folder accepts any account type, so only a move to a non-folder with a different
        // account type is refused; the message names both the account and its currency-difference
        // account.
        if (account.hasACurrencyDifferenceAccount()) {
          // an account that has a currency difference account must keep its account type, unless the new parent is a folder
          if (!parent.isFolder() && !Util.equals(parent.getAccountType(), account.getAccountType())) {
            errors.add(UIText.textDE("Dem Konto '%1' ist das Währungskonto '%2' zugeordnet!"
                + " Das Konto '%1' darf nicht gelöscht oder verschoben werden!").param("%1",
                account.getNameData()).param("%2", account.getCurrencyDifferenceAccount().getNameData()).build());
          }
        }

        errors.addAll(collectMoveErrors(account, parent));
      }
    }
    raiseValidationErrors(errors);
  }

  /**
   * An account without parent position or position model is never a sub-ledger account, so
   * collectMoveErrors adds nothing for it.
   */
  private static boolean isSubLedgerAccount(final Account account) {
    if (account.getParentPosition() == null) {
      return false;
    }
    if (account.getPositionModel() == null) {
      return false;
    }
    if (account.getPositionModel().getPositionModelType() != PositionModelType.Sub_Ledger) {
      return false;
    }
    return true;
  }

  /**
   * A null position counts as no general ledger instead of failing.
   */
  private static boolean isGeneralLedgerPosition(final FinancialPosition position) {
    if (position == null) {
      return false;
    }
    if (position.getPositionModel() == null) {
      return false;
    }
    if (position.getPositionModel().getPositionModelType() != PositionModelType.General_Ledger) {
      return false;
    }
    return true;
  }

  /**
   * As for sub ledgers, a missing parent or position model makes this false.
   */
  private static boolean isGeneralLedgerAccount(final Account account) {
    if (account.getParentPosition() == null) {
      return false;
    }
    if (account.getPositionModel() == null) {
      return false;
    }
    if (account.getPositionModel().getPositionModelType() != PositionModelType.General_Ledger) {
      return false;
    }
    return true;
  }

  /**
   * A null position counts as no sub ledger instead of failing.
   */
  private static boolean isSubLedgerPosition(final FinancialPosition position) {
    if (position == null) {
      return false;
    }
    if (position.getPositionModel() == null) {
      return false;
    }
    if (position.getPositionModel().getPositionModelType() != PositionModelType.Sub_Ledger) {
      return false;
    }
    return true;
  }

  /**
   * Validates that the given position is placed under a financial position whose model type
   * allows the position's account type.
   * @param account The position whose account type is checked.
   * @param newParent The financial position the position should be placed in.
   */
  private static void validateAccountTypeForPositionModel(final FinancialPosition account, final FinancialPosition newParent) {
    // Folders skip the account-type check. newParent is dereferenced below, so a non-folder needs
    // a non-null parent here.
    if (account.isFolder()) {
      // folders are not checked for their account type:
      return;
    }
    final FinancialPositionModel positionModel = newParent.getPositionModel();
    // The flag is passed unchanged to isValidForPositionModel and also selects the general-ledger
    // message.
    final boolean isStatistic = PositionModelUtil.isGeneralLedgerButNotStatisticBook(positionModel);
    if (account.getAccountType().isValidForPositionModel(positionModel.getPositionModelType(), isStatistic)) {
      return;
    }

    final List<UIText> errors = new ArrayList<>();
    if (isStatistic) {
      errors.add(UIText.DE("In einem Hauptbuch dürfen nur Konten vom Datentyp " +
          "'Währungsbetrag' und Periodentyp 'Saldo mit Periodenübertrag' angelegt " +
          "werden."));
    }
    // When neither condition holds, the list stays empty and raiseValidationErrors throws nothing.
    if (PositionModelUtil.isSubLedger(positionModel)) {
      errors.add(UIText.DE("In einem Nebenbuch dürfen nur Konten vom Datentyp " +
          "'Währungsbetrag' und Periodentyp 'Verkehrszahl' oder 'Saldo mit "
          + "Periodenübertrag' angelegt werden."));
    }
    raiseValidationErrors(errors);
  }

  /**
   * Raises an exception containing all error messages in the given list.
   *
   * @param errors A list containing texts that will be displayed in the error message,
   * separated with newline, listed sequentially.
   */
  private static void raiseValidationErrors(@NotNull final List<UIText> errors) {
    UITextBlockGlobalBuilder errorMessage = UITextBlockGlobalBuilder.create();
    for (UIText entry : errors) {
      // Each entry becomes its own line prefixed with "- ", so two errors give a two-line block.
      errorMessage.append("- ").append((Data) entry).appendLine();
    }

    // An empty list appends nothing, so the method returns without throwing.
    if (!errorMessage.isEmpty()) {
      throw new IllegalUserActionException((Data) errorMessage.toUITextBlock());
    }
  }

  /**
   * Check for illegal changes of position for accounts involved in position saldo switches.
   * @param account the account whose move might be disallowed.
   * @param position the account's current position.
   * @return a list of errors - i.e. an empty list if moving is allowed.
   */
  @NotNull
  private static List<UIText> collectSaldoSwitchErrors(final BookableAccount account, final FinancialPosition position) {
    final List<UIText> errors = new ArrayList<>(1);
    // An account whose recorded parent equals the given position is not being moved and gets no
    // error; only a moved account used for a position saldo switch is rejected.
    if (Util.equals(account.getParentPosition(), position)) {
      return errors;
    }
    if (!LedgerSaldoSwitchHandler.getInstance().isPositionSaldoSwitchAccount(account)) {
      return errors;
    }
    errors.add(UIText.DE("Das Konto wird für den Positionssaldowechsel verwendet und "
        + "kann nicht verschoben werden!"));
    return errors;
  }

  /**
   * Check for illegal changes of position for accounts on a position model.
   * @param account the account whose move might be disallowed.
   * @param toPosition the targeted position.
   * @return a list of errors - i.e. an empty list if moving is allowed.
   */
  @NotNull
  private static List<UIText> collectMoveErrors(final BookableAccount account, final FinancialPosition toPosition) {
    final List<UIText> errors = new ArrayList<>();
    final boolean accountIsGlAccount = isGeneralLedgerAccount(account);
    final boolean positionIsGl = isGeneralLedgerPosition(toPosition);
    // The four checks are separate ifs, but an account or position is never both general and sub
    // ledger, so at most one of them runs; other model types collect no errors.
    if (accountIsGlAccount && positionIsGl) {
      checkAccountMoveRestrictions(account, toPosition, errors);
    }
    final boolean accountIsSubLedgerAccount = isSubLedgerAccount(account);
    if (accountIsSubLedgerAccount && positionIsGl) {
      checkSubLedgerMove(account, toPosition, errors);
    }
    final boolean positionIsSl = isSubLedgerPosition(toPosition);
    if (accountIsGlAccount && positionIsSl) {
      checkLedgerMoveRestrictions(account, toPosition, errors);
    }
    if (accountIsSubLedgerAccount && positionIsSl) {
      checkGeneralLedgerMove(account, toPosition, errors);
    }
    return errors;
  }

  private static void checkGeneralLedgerMove(final BookableAccount account, final FinancialPosition toPosition, @NotNull final List<UIText> errors) {
    // Only accounts of unit type 11 are restricted here; an account of any other unit type moves
    // between sub ledgers under different general ledgers without any error from this method.
    if (account.getAccountType().getUnitType() != 11) {
      return;
    }
    // Both casts rely on collectMoveErrors calling this only when the account and the target
    // position both have a sub-ledger model.
    final GeneralLedger ownLedger = ((SubLedger) account.getPositionModel()).getGeneralLedger();
    final GeneralLedger positionLedger = ((SubLedger) toPosition.getPositionModel()).getGeneralLedger();
    if (ownLedger.getObjectID() != positionLedger.getObjectID()) {
      errors.add(UIText.textDE("Das Konto '%1' gehört direkt oder indirekt zum Hauptbuch '%2'." +
          " Es kann nicht in ein anderes Hauptbuch oder Nebenbuch verschoben werden!").param("%1", account.getNameData()).param("%2", ownLedger.getNameData()).build());
    }
    // The missing carried-forward account is reported only for a move into a sub ledger under a
    // different general ledger; inside the same general ledger the target's configuration is not
    // looked at.
    if (ownLedger.getObjectID() != positionLedger.getObjectID()) {

      final BookableAccount carriedForwardAccount = ((SubLedger) toPosition.getPositionModel()).getGeneralLedgerCarriedForwardConfiguration().getAccount();
      if (carriedForwardAccount == null) {
        errors.add(UIText.textDE("Das Konto '%1' kann nicht in das Nebenbuch '%2' verschoben werden, da kein Konto für den Übertrag festgelegt wurde!").param("%1", account.getNameData()).param("%2", toPosition.getPositionModel().getNameData()).build());
      }
    }
  }

  private static void checkLedgerMoveRestrictions(final BookableAccount account, final FinancialPosition toPosition, @NotNull final List<UIText> errors) {
    if (account.getAccountType().getUnitType() != 11) {
      return;
    }
    // The cast relies on isGeneralLedgerAccount having been true; this method runs only for a
    // general-ledger account moving into a sub-ledger position.
    final GeneralLedger generalLedger = (GeneralLedger) account.getPositionModel();
    final Collection<?> oidSurroundingLedgers = generalLedger.getSurroundingLedgerOIDs();
    if (account.isGeneralLedgerCarriedForwardAccount()) {
      errors.add(UIText.textDE("Das Konto '%1' wird als Übertragskonto verwendet und kann nur "
          + "innerhalb des Hauptbuchs verschoben werden!").param("%1", account.getNameData()).build());
    }
    if (LedgerSaldoSwitchHandler.getInstance().isAccountSaldoSwitchAccount(account)) {
      errors.add(UIText.textDE("Das Konto '%1' ist Teil eines Saldowechsels und kann nur innerhalb des Hauptbuchs verschoben werden!").param("%1", account.getNameData()).build());
    }
    if (account.isRoundingErrorAccountForLedger()) {
      errors.add(UIText.textDE("Das Konto '%1' wird als Rundungsfehlerkonto verwendet und kann nur "
          + "innerhalb des Hauptbuchs verschoben werden!").param("%1",
              account.getNameData()).build());
    }
    if (account.isCurrencyDifferenceAccount()) {
      errors.add(UIText.textDE("Das Konto '%1' wird als Währungsdifferenzkonto verwendet und kann nur "
          + "innerhalb des Hauptbuchs verschoben werden!").param("%1",
              account.getNameData()).build());
    }
    if (account.hasACurrencyDifferenceAccount()) {
      errors.add(UIText.textDE("Das Konto '%1' ist mit einem Währungsdifferenzkonto verknüpft und kann nur "
          + "innerhalb des Hauptbuchs verschoben werden!").param("%1",
              account.getNameData()).build());
    }

    // The target sub ledger's object ID must be among the surrounding ledger IDs of the account's
    // own general ledger; this error is added independently of the role errors above.
    if (!oidSurroundingLedgers.contains(toPosition.getPositionModel().getObjectID())) {
      // the account may only be moved into ledgers surrounding its own ledger
      if (generalLedger.isStatisticBook()) {
        errors.add(UIText.textDE("Das Konto '%1' ist einem Statistikbuch zugeordnet und kann nur "
            + "innerhalb dieses Statistikbuchs verschoben werden!").param("%1",
                account.getNameData()).build());
      } else {
        errors.add(UIText.textDE("Das Konto '%1' ist einem Hauptbuch zugeordnet und kann nur "
            + "innerhalb dieses Hauptbuchs verschoben werden!").param("%1",
                account.getNameData()).build());
      }
    }

    // The cast is backed by the sub-ledger check in collectMoveErrors. A null carried-forward
    // account in the target blocks the move even when every other check passes.
    final GeneralLedgerCarriedForwardAccountContainer generalLedgerCarriedForwardAccountContainer = ((SubLedger) toPosition.getPositionModel()).createDefaultLedgerCarriedForwardContainer();
    if (generalLedgerCarriedForwardAccountContainer.getAccount() == null) {
      errors.add(UIText.textDE("Das Konto '%1' kann nicht in das Nebenbuch"
          + " '%2' verschoben werden, da kein Konto für den Übertrag festgelegt wurde!").param(
          "%1", account.getNameData()).param("%2", toPosition.getPositionModel().
              getNameData()).build());
    }
  }

  private static void checkSubLedgerMove(final BookableAccount account, final FinancialPosition toPosition, @NotNull final List<UIText> errors) {
    if (account.getAccountType().getUnitType() != 11) {
      return;
    }
    // A sub-ledger account may only go into the general ledger its own sub ledger belongs to,
    // compared by object ID; any other general ledger is rejected.
    if (((SubLedger) account.getPositionModel()).getGeneralLedger().getObjectID() != toPosition.getPositionModel().getObjectID()) {
      errors.add(UIText.textDE("Das Konto '%1' ist einem Nebenbuch zugeordnet und kann nur in das "
          + "zugehörige Hauptbuch '%2' verschoben werden!").param("%1",
          account.getNameData()).param("%2",
          ((SubLedger) account.getPositionModel()).getGeneralLedger().getNameData()).build());
    }
  }

  private static void checkAccountMoveRestrictions(final BookableAccount account, final FinancialPosition toPosition, @NotNull final List<UIText> errors) {
    final byte unitType = account.getAccountType().getUnitType();
    // Models are compared by object ID, so a move within the same general ledger is never
    // restricted here, whatever roles the account has.
    final boolean positionModelChange = account.getPositionModel().getObjectID() != toPosition.getPositionModel().getObjectID();
    // Only a move where both source and target are statistic books escapes the book-change error
    // below; for example general ledger to another general ledger, or statistic book to general
    // ledger, both get it.
    final boolean isWithinStatisticBookChange = ((GeneralLedger) account.getPositionModel()).isStatisticBook() && ((GeneralLedger) toPosition.getPositionModel()).isStatisticBook();
    // The role checks below each add their own message, so one account that is, for example, both
    // a rounding-error and a currency-difference account yields two errors.
    if ((unitType == 11) && positionModelChange) {
      if (account.isGeneralLedgerCarriedForwardAccount()) {
        errors.add(UIText.textDE("Das Konto '%1' wird als Übertragskonto verwendet und kann nur "
            + "innerhalb des Hauptbuchs verschoben werden!").param("%1", account.getNameData()).build());
      }
      if (LedgerSaldoSwitchHandler.getInstance().isAccountSaldoSwitchAccount(account)) {
        errors.add(UIText.textDE("Das Konto '%1' ist Teil eines Saldowechsels und kann nur innerhalb des Hauptbuchs verschoben werden!").param("%1", account.getNameData()).build());
      }
      if (account.isRoundingErrorAccountForLedger()) {
        errors.add(UIText.textDE("Das Konto '%1' wird als Rundungsfehlerkonto verwendet und kann nur "
            + "innerhalb des Hauptbuchs verschoben werden!").param("%1",
                account.getNameData()).build());
      }
      if (account.isCurrencyDifferenceAccount()) {
        // The wording depends only on whether the source book is a statistic book; the target's
        // kind does not change the message.
        if (((GeneralLedger) account.getPositionModel()).isStatisticBook()) {
          errors.add(UIText.textDE("Das Konto '%1' wird als Währungsdifferenzkonto verwendet und "
              + "kann nur innerhalb des Statistikbuchs verschoben werden!").param("%1", account.getNameData()).build());
        } else {
          errors.add(UIText.textDE("Das Konto '%1' wird als Währungsdifferenzkonto verwendet und kann nur "
              + "innerhalb des Hauptbuchs verschoben werden!").param("%1",
                  account.getNameData()).build());
        }
      }
      if (account.hasACurrencyDifferenceAccount()) {
        if (((GeneralLedger) account.getPositionModel()).isStatisticBook()) {
          errors.add(UIText.textDE("Das Konto '%1' ist mit einem Währungsdifferenzkonto verknüpft und kann "
              + "nur innerhalb des Statistikbuchs verschoben werden!").param("%1",
                  account.getNameData()).build());
        } else {
          errors.add(UIText.textDE("Das Konto '%1' ist mit einem Währungsdifferenzkonto verknüpft und kann nur "
              + "innerhalb des Hauptbuchs verschoben werden!").param("%1",
                  account.getNameData()).build());
        }
      }

      if (!isWithinStatisticBookChange) {
        // accounts may only be moved within their own statistic book or general ledger:
        if (((GeneralLedger) account.getPositionModel()).isStatisticBook()) {
          errors.add(UIText.textDE("Das Konto '%1' ist einem Statistikbuch zugeordnet und kann nur "
              + "innerhalb des Statistikbuchs verschoben werden!").param("%1",
                  account.getNameData()).build());
        } else {
          errors.add(UIText.textDE("Das Konto '%1' ist einem Hauptbuch zugeordnet und kann nur "
              + "innerhalb des Hauptbuchs verschoben werden!").param("%1",
                  account.getNameData()).build());
        }
      }
    }
  }

  /**
   * Checks that the given element is allowed to be placed at the given new parent
   * position.
   *
   * @param account The account or position to test
   * @param newWorkspaceElement The workspace element type of the tested element.
   * @param newParent The new financial position (an abstract parent).
   * @param newCreated If the affected element has just been created (i.e., the user
   * entity is not yet persistent)
   */
  private static void validateCreatableElement(final ValueHolder account, final CreatableWorkspaceElement newWorkspaceElement, final FinancialPosition newParent, final boolean newCreated) {
    // Before the model is initialized neither the creatable check for new elements nor the
    // book-change check below runs.
    boolean modelReady = ModelRoot.isModelInitialized();
    // a newly created element must be creatable in the book of the new parent
    if (newCreated && modelReady && !newParent.getPositionModel().getCreatableElementsConfiguration()
        .getCreatableWorkspaceElements().contains(newWorkspaceElement)) {
      throw new IllegalUserActionException(UIText.textDE("Das Buch '%1' lässt"
          + " die Erstellung von Elementen des Typs '%2' nicht zu!").param("%1",
          (Data) newParent.getPositionModel().getName()).param("%2",
              (Data) newWorkspaceElement.getNameData()).build());
    }
    // while the object model is being initialized, nothing else is checked
    if (newCreated || !modelReady) {
      return;
    }

    //position = the current position of the element
    FinancialPosition position = account.getParentPosition();

    // an existing element moved into another book must be creatable there
    boolean changingModels = position != null && !Util.equals(position.getPositionModel(),
        newParent.getPositionModel());
    // Only a change of position model is checked; a move inside the same book, or an element
    // without a current parent, passes even if the book no longer lists the element type as
    // creatable.
    if (changingModels && !newParent.getPositionModel().getCreatableElementsConfiguration()
        .getCreatableWorkspaceElements().contains(newWorkspaceElement)) {
      throw new IllegalUserActionException(UIText.textDE("Das Buch '%1' lässt"
          + " die Erstellung von Elementen des Typs '%2' nicht zu!").param("%1",
          (Data) newParent.getPositionModel().getName()).param("%2",
              (Data) newWorkspaceElement.getNameData()).build());
    }
  }

  /**
   * Thrown when a sub-ledger has no general-ledger carried-forward account configured.
   */
  public static final class NoConfiguredGeneralLedgerCarriedForwardAccountException extends IllegalUserActionException {
    private final Data subLedgerName;
    private final Data parentPositionName;

    public NoConfiguredGeneralLedgerCarriedForwardAccountException(@NotNull final Data message, @NotNull final Data subLedgerName,
        @NotNull final Data parentPositionName) {
      // As a subclass of IllegalUserActionException, this is also caught wherever that type is
      // handled; the names stay available separately from the message.
      super(message);
      this.subLedgerName = subLedgerName;
      this.parentPositionName = parentPositionName;
    }

    @NotNull
    public Data getSubLedgerName() {
      return subLedgerName;
    }

    @NotNull
    public Data getParentPositionName() {
      return parentPositionName;
    }
  }
}
