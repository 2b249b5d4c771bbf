/*
 * Converts a version 1.1 balance model XML into the positions of the general ledger restored under
 * object ID 1700. doLegacy builds the root position from the FPBalance element, names it after the
 * ledger and attaches the child positions. It then adds the two rounding error accounts if the
 * shared legacy context has no OID for them, builds the ledger's debit credit configuration from
 * those accounts, refreshes the debit credit cache, and sets the parent transaction category of
 * every saldo switch account recorded in the context. The steps share state through
 * DatabaseBalanceDeltaLegacyContext, and their order matters because later steps read OIDs and
 * positions that earlier ones set.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.balance;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.xml.ImportIdentifiableFunctionSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.DebitCreditConfiguration;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.xml.LNElement;

/**
 * <p><b>Description:</b></p>
 * Transforms Balance Model into General Ledger.
 */
public class FPBalancePositionsToLedgerPositionLegacy {

    /**
     * Only files whose version ID equals this string are converted; any other version is rejected.
     */
    public static final String BALANCE_MODEL_VERSION_ID = "1.1";
    /**
     * Object ID of the general ledger that receives the converted positions; every lookup in this
     * class casts it to GeneralLedger.
     */
    public static final long LEGACY_BALANCE_MODEL = 1700;

    public void doLegacy(XMLFileReader reader) {
        try {
            // make sure a financialPositionModelFinalizer exists
            FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer();

            if (!(reader.getVersionID().equals(BALANCE_MODEL_VERSION_ID))) {
                throw new IllegalArgumentException("Fatal legacy error: balance model to old!");
            }
        }
        catch (IllegalArgumentException e) {
            // The rethrown exception is the instance returned by wrapIllegalArgument, which is the
            // caught one, so callers see the original message.
            throw wrapIllegalArgument(e);
        }

        GeneralLedger generalLedger = (GeneralLedger) XMLRestoreContext.getIdentifiableThrowRuntimeException(LEGACY_BALANCE_MODEL);

        LNElement rootElement = reader.getRootElement();

        final LNElement fpBalanceElement = rootElement.getChild("FPBalance");
        // The same byte value 2 is passed to createChildPositionsForBalanceAndDeltaLedgers below.
        final LedgerPosition rootBalancePosition = BalanceDeltaLegacyXMLUtil.createRoot(fpBalanceElement, generalLedger, (byte) 2);
        rootBalancePosition.setName((NameData) NameAndAttributes.valueOf(generalLedger.getNameData().translateToName()), true);
        // The root must be set before createRoundingErrorAccountsIfMissing runs, because that
        // method reads the root position's object ID from this ledger.
        generalLedger.setRoot(rootBalancePosition);

        // Passes null as the position type, whereas the delta conversion passes PASSIVA.
        BalanceDeltaLegacyXMLUtil.createChildPositionsForBalanceAndDeltaLedgers(rootBalancePosition, fpBalanceElement, "FPBalance", null, (byte) 2);

        // Must run before createDebitCreditConfiguration, which looks up both rounding error
        // accounts by the OIDs stored in the context here.
        createRoundingErrorAccountsIfMissing();
        // The cache update that follows starts at the root, so it covers every child position
        // created above.
        createDebitCreditConfiguration();

        //debit credit cache
        SummaRoot.current().getFinancialPositionDebitCreditCache().updateDebitCreditCache(rootBalancePosition, ValueHolder::getDebitCreditType);

        // Each OID collected in the context during conversion is resolved to a BookableAccount;
        // the cast fails with ClassCastException if the ID belongs to another type.
        for (Long accountOID : DatabaseBalanceDeltaLegacyContext.getContext().getPositionSaldoSwitchAccounts()) {
            final BookableAccount account = (BookableAccount) XMLRestoreContext.getIdentifiableThrowRuntimeException(accountOID.longValue());
            BalanceDeltaLegacyXMLUtil.setParentTransactionCategory(account);
        }

    }

    private void createRoundingErrorAccountsIfMissing() {
        // The root position's OID is read once; both finalizers below use it to attach the new
        // accounts to that root.
        final long rootPositionOID = ((GeneralLedger)XMLRestoreContext.getIdentifiableThrowRuntimeException(FPBalancePositionsToLedgerPositionLegacy.LEGACY_BALANCE_MODEL)).getRoot_2().getObjectID();

        // A value of 0 in the context means no currency rounding error account OID was recorded,
        // so one is created; otherwise the recorded account is kept.
        if (DatabaseBalanceDeltaLegacyContext.getContext().getBalanceCurrencyRoundingErrorAccountOID() == 0) {
            final BookableAccount account = new BookableAccount(new DefaultAccountType((byte) 2, (byte) 11, -1));
            // The account name is a German display name.
            account.setName((NameData) NameAndAttributes.valueOf(UIName.DE("Rundungsfehler aus W\u00e4hrungsumrechnung").translateToName()), true);

            // Storing the new OID lets createDebitCreditConfiguration find this account.
            DatabaseBalanceDeltaLegacyContext.getContext().setBalanceCurrencyRoundingErrorAccountOID(account.getObjectID());

            // The parent position is not set directly: the setter is queued on the financial
            // position model finalizer, and when it runs it resolves rootPositionOID and passes
            // that position to the lambda.
            FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer().addFinalizer(
                    new ImportIdentifiableFunctionSetter<>(account, rootPositionOID, (BookableAccount entity, Identifiable position) -> {
                        entity.setParentPosition((FinancialPosition) position, true);
                    })
            );
        }

        // Same check and steps as above, for the consolidation rounding error account.
        if (DatabaseBalanceDeltaLegacyContext.getContext().getBalanceConsolidationRoundingErrorAccountOID() == 0) {

            final BookableAccount account = new BookableAccount(new DefaultAccountType((byte) 2, (byte) 11, -1));
            account.setName((NameData) NameAndAttributes.valueOf(UIName.DE("Rundungsfehler aus Quotenkonsolidierung").translateToName()), true);

            DatabaseBalanceDeltaLegacyContext.getContext().setBalanceConsolidationRoundingErrorAccountOID(account.getObjectID());

            FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer().addFinalizer(
                    new ImportIdentifiableFunctionSetter<>(account, rootPositionOID, (BookableAccount entity, Identifiable position) -> {
                        entity.setParentPosition((FinancialPosition) position, true);
                    })
            );
        }
    }

    private void createDebitCreditConfiguration() {
        // Fetches the ledger again by LEGACY_BALANCE_MODEL instead of receiving it from doLegacy.
        GeneralLedger generalLedger = (GeneralLedger) XMLRestoreContext.getIdentifiableThrowRuntimeException(FPBalancePositionsToLedgerPositionLegacy.LEGACY_BALANCE_MODEL);
        // The configuration is built from the currency and the consolidation rounding error
        // accounts, in that order, using the OIDs that createRoundingErrorAccountsIfMissing has
        // checked or set.
        generalLedger.legacySetDebitCreditConfiguration(DebitCreditConfiguration.createFromAccounts(generalLedger,
                (Account) XMLRestoreContext.getIdentifiableThrowRuntimeException(DatabaseBalanceDeltaLegacyContext.getContext().getBalanceCurrencyRoundingErrorAccountOID()),
                (Account) XMLRestoreContext.getIdentifiableThrowRuntimeException(DatabaseBalanceDeltaLegacyContext.getContext().getBalanceConsolidationRoundingErrorAccountOID())));
    }

    private static IllegalArgumentException wrapIllegalArgument(IllegalArgumentException e) {
        // Returns its argument unchanged.
        return e;
    }
}
