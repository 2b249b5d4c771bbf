/*
 * Collects, during an XML restore, the accounts and positions whose account type does not fit the
 * ledger they are configured in, and aborts the import once it is finished if any were found. Both
 * add methods check their candidate through runIfIllegal and, only when it fails the check, record
 * it in one handler kept in XMLRestoreContext under the ACCOUNTS_AND_POSITIONS key. run reads that
 * same handler after the import steps, so entries count only if they are added before run is
 * called. If either set is non-empty, run logs every entry as fatal and throws
 * IllegalStateException.
 */
package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.ComplexIllegalIdentifiableImportContextKey;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_log.Logger;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * data container for import handling: collect all accounts and positions,
 * that are illegal configured in ledgers
 */
public final class IllegalAccountsAndPositionsImportHandler {
    /**
     * Sets, so the same position or account reported more than once is listed only once.
     */
    private final Set<FinancialPosition> positions = new HashSet<>();
    private final Set<Account> accounts = new HashSet<>();

    /**
     * Instances are made only by getOrCreateHandler, which keeps one per restore context key.
     */
    private IllegalAccountsAndPositionsImportHandler() {
        // NOP
    }

    public static void run() {
        /* Finalize imports: check illegal references which are introduced by some import methods */
        IllegalAccountsAndPositionsImportHandler importHandler =
                (IllegalAccountsAndPositionsImportHandler) XMLRestoreContext.getImportHandlerFor(ComplexIllegalIdentifiableImportContextKey.ACCOUNTS_AND_POSITIONS_IMPORT_HANDLER);
        // The handler is only created when a check fails, so no handler means nothing illegal was
        // recorded and the import may go on.
        if (importHandler == null) {
            return;
        }

        if (!importHandler.positions.isEmpty() || !importHandler.accounts.isEmpty()) {
            UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
            UIText message = UIText.DE("Ihre Datenbank konnte nicht in den CalnoLio.Financial OLAP Server " +
                    "importiert werden. Es gibt Unstimmigkeiten bei der Konfiguration von einem oder " +
                    "mehreren Konten und/oder Positionen in Haupt- und Nebenbuch. " +
                    "Bitte kontaktieren Sie den CalnoLio.Support!");
            builder.append(message);
            // Positions are listed before accounts; the order within each group follows HashSet
            // iteration and is not stable.
            importHandler.positions.forEach(position -> appendIllegalIdentifiable(builder, position));
            importHandler.accounts.forEach(account -> appendIllegalIdentifiable(builder, account));

            Logger.fatal(builder.toUITextBlock());
            // The log gets the full list, while the exception carries only the general message
            // rendered for display.
            throw new IllegalStateException(DisplayDataFormatContextManager.toDisplayString(message));
        }
    }

    /**
     * add current position to list of illegal positions,
     * if its account type is not allowed in the ledger
     */
    public static void addPositionIfIllegal(LNElement ledgerElement, FinancialPosition position) {
        // A missing or empty OID attribute yields a null ledger, which runIfIllegal ignores, so
        // the position is not recorded.
        AbstractLedger ledger = getAbstractLedger(ledgerElement);

        runIfIllegal(ledger,
                position::getAccountType,
                () -> getOrCreateHandler().positions.add(position));
    }

    /**
     * add current account to list of illegal accounts,
     * if its account type is not allowed in the ledger
     */
    public static void addAccountIfIllegal(AbstractLedger ledger, Account account) {
        runIfIllegal(ledger,
                account::getAccountType,
                () -> getOrCreateHandler().accounts.add(account));
    }

    @Nullable
    public static AbstractLedger getAbstractLedger(LNElement ledgerElement) {
        String abstractLedgerOidString = XMLUtil.getString(ledgerElement, LEDGER_OID);
        return findLedger(abstractLedgerOidString);
    }

    @Nullable
    private static AbstractLedger findLedger(String abstractLedgerOIDstring) {
        if (abstractLedgerOIDstring == null || abstractLedgerOIDstring.isEmpty()) {
            return null;
        }
        // Long.valueOf throws NumberFormatException for non-numeric text, and the cast fails with
        // ClassCastException if the object is not an AbstractLedger.
        return (AbstractLedger) IdentifiableManager.current().getIdentifiableThrowRuntimeException(Long.valueOf(abstractLedgerOIDstring));
    }

    private static void runIfIllegal(AbstractLedger ledger, Supplier<AccountType> accountTypeSupplier, Runnable ifIllegalCase) {
        if (ledger == null) {
            return;
        }
        // Only a general ledger that is not a statistic book is checked as a general ledger; a
        // statistic-book general ledger also misses the Sub_Ledger branch and is not checked at
        // all.
        boolean generalLedger = false;
        if (ledger.getPositionModelType() == PositionModelType.General_Ledger) {
            generalLedger = !((GeneralLedger) ledger).isStatisticBook();
        }
        if (generalLedger) {
            // only unit type 11 with value type 2 is legal in a general ledger
            AccountType accountType = accountTypeSupplier.get();
            // Example: unit 11 with value 2 passes, while unit 11 with value 3 or unit 12 with
            // value 2 is recorded.
            if (!(accountType.getUnitType() == 11 && accountType.getValueType() == 2)) {
                ifIllegalCase.run();
            }
        } else if (ledger.getPositionModelType() == PositionModelType.Sub_Ledger) {
            // unit type 11 is legal in a sub ledger unless its value type is 3
            AccountType accountType = accountTypeSupplier.get();
            // Example: unit 11 with value 2 passes, unit 11 with value 3 is recorded, and unit 5
            // is recorded with any value type.
            if (!(accountType.getUnitType() == 11 && accountType.getValueType() != 3)) {
                ifIllegalCase.run();
            }
        }
    }

    private static IllegalAccountsAndPositionsImportHandler getOrCreateHandler() {
        IllegalAccountsAndPositionsImportHandler importHandler =
                (IllegalAccountsAndPositionsImportHandler) XMLRestoreContext.getImportHandlerFor(ComplexIllegalIdentifiableImportContextKey.ACCOUNTS_AND_POSITIONS_IMPORT_HANDLER);
        // The first call registers the new handler, so later adds and run work on the same
        // instance.
        if (importHandler == null) {
            importHandler = new IllegalAccountsAndPositionsImportHandler();
            XMLRestoreContext.putImportHandler(ComplexIllegalIdentifiableImportContextKey.ACCOUNTS_AND_POSITIONS_IMPORT_HANDLER, importHandler);
        }
        return importHandler;
    }

    private static void appendIllegalIdentifiable(UITextBlockGlobalBuilder builder, Identifiable identifiable) {
        // Each entry goes on its own line as "OID: <id> -> <name>"; concatenating with "" turns
        // the numeric ID into a string.
        builder.append("\nOID: ").append(identifiable.getObjectID() + "").append(" -> ").append(identifiable.getNameData());
    }

    public static final String LEDGER_OID = "abstractLedgerOID";
}
