/*
 * Restores an "FPBalanceModel" file in three steps: it loads the file, registers a global import
 * finalizer built from the root's defaultRetainedEarningsAccountOID attribute, and hands the
 * reader to FinancialModelLegacyFactory with the BALANCE source. The finalizer is only registered
 * here and does its work later. When it runs, it writes the retained earnings account and a
 * transaction type into the carried forward configuration of the sub ledger fetched by
 * SUB_LEDGER_OID. Backup is not supported for this format.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.balance;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.FinancialModelLegacyFactory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedgerCarriedForwardConfiguration;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;

import java.io.IOException;
import java.util.Map;

/**
 * <p><b>Description:</b></p>
 * Transforms Balance Model into General Ledger.
 */
public final class BalanceModelToGeneralLedgerLegacyXMLSequence extends DefaultXMLSequence {

    /**
     * Object ID under which the finalizer fetches the sub ledger; the cast to SubLedger fails with
     * ClassCastException if another kind of identifiable has this ID.
     */
    private static final long SUB_LEDGER_OID = 1800;

    public BalanceModelToGeneralLedgerLegacyXMLSequence() {
        // The name passed here matches the file name opened in doExecuteRestore.
        super("FPBalanceModel");
    }

    @Override
    protected boolean doExecuteRestore(XMLSequence.RestoreContext context, RestoreFile file) throws IOException {
        try (XMLFileReader xmlFileReader = file.getXMLFileReader("FPBalanceModel")) {
            xmlFileReader.load();

            // The attribute is parsed before conversion so that its value is captured by the
            // finalizer; a value that is not a decimal long makes parseLong throw
            // NumberFormatException and aborts the restore.
            final long defaultRetainedEarningsAccountOID = Long.parseLong(xmlFileReader.getRootElement()
                    .getAttribute("defaultRetainedEarningsAccountOID"));
            // Registered before doLegacy, but the finalizer only holds the OID and resolves the
            // ledger, account and transaction type when it runs, so those objects may come from
            // the conversion that follows.
            XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(createRetainedEarningsFinalizer(defaultRetainedEarningsAccountOID));

            FinancialModelLegacyFactory.doLegacy(FinancialModelLegacyFactory.XML_SOURCE.BALANCE, xmlFileReader);
        }
        return true;
    }

    @Override
    protected boolean doExecuteBackup(XMLSequence.BackupContext context, BackupFile file) {
        // Backup of this legacy format always throws.
        throw new UnsupportedOperationException("snh");
    }

    /**
     * Creates a finalizer that sets the retained earnings account and its transaction type on the
     * carried forward configuration of the sub ledger.
     *
     * @param defaultRetainedEarningsAccountOID the value of the attribute "defaultRetainedEarningsAccountOID" in the balance model
     * @return A finalizer that is responsible for setting the correct value
     */
    private XMLImportFinalizer.Finalizer createRetainedEarningsFinalizer(final long defaultRetainedEarningsAccountOID) {
        return () -> {
            final Map<Long, Long> retainedEarningsAccountOIDToTransactionTypeOID =
                    DatabaseBalanceDeltaLegacyContext.getContext().getRetainedEarningsAccountOIDToTransactionTypeOID();

            // Looked up through IdentifiableManager.current(), while the account below is looked
            // up through XMLRestoreContext.
            final SubLedger subLedger = (SubLedger) IdentifiableManager.current().getIdentifiableThrowRuntimeException(SUB_LEDGER_OID);
            final GeneralLedgerCarriedForwardConfiguration generalLedgerCarriedForwardConfiguration = subLedger.getGeneralLedgerCarriedForwardConfiguration();

            final BookableAccount retainedEarningsAccount = (BookableAccount) XMLRestoreContext.getIdentifiableThrowRuntimeException(defaultRetainedEarningsAccountOID);
            // Example: if the context map holds 4711 to 2001, an attribute value of 4711 selects
            // transaction type 2001; a value with no entry gives null and falls back below.
            Long transactionTypeOID = retainedEarningsAccountOIDToTransactionTypeOID.get(defaultRetainedEarningsAccountOID);

            // fall back to the default transaction type
            if (transactionTypeOID == null) {
                transactionTypeOID = 1501L;
            }

            // Both the account and the transaction type are set before the edit event and modified
            // notification fire, so listeners see the complete configuration.
            generalLedgerCarriedForwardConfiguration.setAccount(retainedEarningsAccount);
            generalLedgerCarriedForwardConfiguration.setTransactionType((TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(transactionTypeOID));

            subLedger.scheduleModelEditEvent();
            subLedger.fireListenerModified();
        };
    }
}
