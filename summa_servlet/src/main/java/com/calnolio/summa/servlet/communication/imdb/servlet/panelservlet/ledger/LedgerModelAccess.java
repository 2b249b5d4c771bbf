/*
 * Static helpers that resolve ledgers by object ID and run the model calls behind the ledger
 * panel. They create a ledger and log it, return the OIDs a ledger reports as surrounding, and
 * read a position's debit/credit type. They also test whether a position has an account of a
 * wanted type.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.ledger;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.sarah.server.log.SarahLogger;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.LedgerFactory;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;

import java.util.Collection;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.TextBlock;
import ln.imdb.txn.Transaction;

final class LedgerModelAccess {

   private LedgerModelAccess() {
      // Throwing here blocks instantiation even through reflection, so the class is used only
      // through its static methods.
      throw new AssertionError();
   }

   public static AbstractLedger createNewLedger(final LedgerCreationInfo info, final AbstractWorkspaceFolder workspaceFolder) {
      final AbstractLedger ledger = LedgerFactory.createLedger(info, workspaceFolder);
      // The log entry is written only after the factory returns, and it uses the info object's
      // string form together with the model key of the current transaction's database.
      SarahLogger.infoModelAccess(Transaction.current().getIMDB().getModuleKey().getModelKey(),
            (Data) TextBlock.safeValueOf("creating new ledger: " + info));
      return ledger;
   }

   public static Collection<Long> getSurroundingLedgerOIDs(final long ledgerOID) {
      final AbstractLedger ledger = (AbstractLedger) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ledgerOID);
      return ledger.getSurroundingLedgerOIDs();
   }

   public static DebitCreditType getDebitCreditType(final long ledgerOID) {
      final LedgerPosition ledger = (LedgerPosition) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ledgerOID);
      return ledger.getDebitCreditType();
   }

   /**
    * The method returns on the first match. DebitCreditType.NONE matches any account, so it is
    * true exactly when the position has at least one account. Otherwise an account's type must
    * equal the requested one: with accounts [DEBIT, CREDIT] and CREDIT requested, the second
    * account matches. An empty account list gives false for every type.
    */
   public static boolean hasAtLeastOneValidAccount(final long ledgerOID, final DebitCreditType debitCreditType) {
      final LedgerPosition ledger = (LedgerPosition) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ledgerOID);
      final List<Account> accounts = ledger.getAccounts();
      for (final Account account : accounts) {
         final DebitCreditType accountDebitCreditType = account.getDebitCreditType();
         if ((debitCreditType == DebitCreditType.NONE) || (accountDebitCreditType == debitCreditType)) {
            return true;
         }
      }
      return false;
   }
}
