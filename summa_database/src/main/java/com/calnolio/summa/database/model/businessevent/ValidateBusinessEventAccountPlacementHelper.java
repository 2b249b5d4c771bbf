/*
 * Checks whether one account may appear in a business event's placements, depending on whether it
 * is a general-ledger or a sub-ledger account. The constructor fixes the ledger type once. The
 * validateAccountPlacement overloads compare candidate accounts with it and clear a sticky valid
 * flag on any disallowed match. Callers read the flag with isValid, clear it with reset between
 * checks, and turn a failure into a user error with throwAccountPlacementNotMatchException.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.shared.ledger.LedgerType;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class ValidateBusinessEventAccountPlacementHelper {

  /**
   * Starts true, and the validate methods only ever set it to false, so one failing match among
   * many calls keeps the result false until reset.
   */
  private boolean valid = true;

  private final Account account;
  private final LedgerType ledgerType;

  public ValidateBusinessEventAccountPlacementHelper(@NotNull Account account) {
    this.account = account;
    // General ledger is tested first, so an account that passes isGeneralLedger(true) counts as
    // general ledger even if it is also a sub ledger; an account that is neither is rejected.
    if(!account.isGeneralLedger(true)) {
      if(account.isSubLedger()) {
        this.ledgerType = LedgerType.SUB_LEDGER;
      } else {
        throw new IllegalArgumentException("snh: Account is not valid to check placement. Current position model is " + account.getPositionModel().getNameAsString());
      }
    } else {
      this.ledgerType = LedgerType.GENERAL_LEDGER;
    }
  }

  public void validateAccountPlacement(WantedPlacementType expectedPlacement, BookingDataDetail bookingDataDetail) {
    if (bookingDataDetail != null && !bookingDataDetail.isEmpty()) {
      if (Util.equals(account, bookingDataDetail.getBookableAccount())) {
        if (!isPlacementAllowed(expectedPlacement)) {
          this.valid = false;
        }
      }
    }
  }

  public void validateAccountPlacement(WantedPlacementType expectedPlacement, Account account) {
    if (account != null && Util.equals(this.account, account)) {
      if (!isPlacementAllowed(expectedPlacement)) {
        this.valid = false;
      }
    }
  }

  public void validateAccountPlacement(WantedPlacementType expectedPlacement, List<? extends Account> accounts) {
    if (accounts != null && !accounts.isEmpty()) {
      for (Account currentAccount : accounts) {
        if (Util.equals(this.account, currentAccount)) {
          if (!isPlacementAllowed(expectedPlacement)) {
            this.valid = false;
          }
        }
      }
    }
  }

  public boolean isValid() {
    return valid;
  }

  public void reset() {
    valid = true;
  }

  /**
   * Always throws; the message names the account and the business event, with its time level and
   * financial area.
   */
  public void throwAccountPlacementNotMatchException(BusinessEvent businessEvent) {
    UIUnicodeData message = UIText.textDE("Das Konto '%1' wird im Beleg '%2' im Journal (%3|%4) als Nebenbuchkonto verwendet!")
        .param("%1", (Data) account.getName_2())
        .param("%2", (Data) businessEvent.getName_2())
        .param("%3", (Data) businessEvent.getTimeLevel().getName_2())
        .param("%4", (Data) businessEvent.getFinancialArea().getName_2())
        .build();
    throw new IllegalUserActionException(message);
  }

  private boolean isPlacementAllowed(WantedPlacementType wantedPlacementType) {
    switch (wantedPlacementType) {
      case GENERAL_AND_SUB_LEDGER:
        // The constructor only sets one of these two types, so this case always allows the
        // placement.
        return ledgerType == LedgerType.GENERAL_LEDGER || ledgerType == LedgerType.SUB_LEDGER;
      case ONLY_SUB_LEDGER:
        // Example: a general-ledger account checked with ONLY_SUB_LEDGER gives false and marks the
        // helper invalid.
        return ledgerType == LedgerType.SUB_LEDGER;
      default:
        throw new UnsupportedOperationException("snh");
    }
  }

}
