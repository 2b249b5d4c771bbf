/*
 * Edits a journal row's account in a list-editor column of a configured position model. The
 * constructor builds an account selection field, sets it up from the column OID and the section
 * model's "financialArea", and installs it as the editor of the column's cell format. getValue
 * resolves the row's account through AccountManager. setValue runs a fixed sequence: it rejects a
 * null, unchanged or incompatible account, asks the user to confirm when historical rates would be
 * lost, stores the account, adjusts the transaction type and the block's debit/credit
 * configuration, and only then clears historical rates.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns;

import java.util.Optional;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.journal.defaultbe.ConfigListEditorModel;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.DebitCreditDisplayScope;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public final class AccountColumn implements PositionModelColumn<AccountTreeDataNode>
{
    /**
     * Editable format shared by every row; the constructor puts the account selection field on it
     * as the cell editor.
     */
    private final LNCellFormat traversableFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    /**
     * Handed out only by getInvalidNotValidFormat.
     */
    private final LNCellFormat totalSumFormat = LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_LEFT.cloneFormat();
    /**
     * Selects the account choices in initAccountField, the compatibility check in setValue, and
     * which block-container update runs after an account change.
     */
    private final long columnOID;
    private final BlockContainer blockContainer;
    private final DPSectionModel sectionModel;

    /**
     * sectionModel must be assigned before initAccountField runs, because in a debit/credit
     * context that method reads "financialArea" from it.
     */
    @SuppressWarnings("unchecked")
    public AccountColumn(long columnOID, ClarkAppFrameViewConfig appFrameViewConfig, DPSectionModel sectionModel,
            BlockContainer blockContainer)
    {
        this.sectionModel = sectionModel;
        AccountSelectionField accountField = new AccountSelectionField();

        this.columnOID = columnOID;
        this.blockContainer = blockContainer;
        initAccountField(columnOID, appFrameViewConfig, accountField);

        // The same "financialArea" entry is also cast to ProfitCenterTreeDataNode in
        // initAccountField.
        accountField.setConsolidatable((IdentifiableView)sectionModel.get("financialArea"));
        traversableFormat.setCellEditor(accountField);
        traversableFormat.setVerticalAlignment(ConfigListEditorModel.CELL_ALIGNMENT_VERTICAL_BOTTOM);
    }

    @Override
    public AccountTreeDataNode getValue(Row row, int rowIndex, int columnIndex)
    {
        // Looks the account up again in AccountManager by object ID, so the cell shows the
        // manager's node; a row with no account yields null.
        return Optional.ofNullable(row.getAccount())
                       .map(a -> AccountManager.getInstance().getAccount(a.getObjectID()))
                       .orElse(null);
    }

    @Override
    public void setValue(Row row, AccountTreeDataNode account, int columnIndex)
    {
        // A null choice is ignored and never clears the account.
        if (account == null)
        {
            return;
        }
        AccountTreeDataNode originalAccount = row.getAccount();
        if (Util.equals(originalAccount, account))
        {
            return;
        }
        // Accounts whose position model does not fit this column are dropped without a message.
        if (!ConfigListEditorModel.arePositionModelsCompatible(columnOID,
                ConfigListEditorModel.getPositionModelOID(account)))
        {
            return;
        }

        // Evaluated while the row still holds the original account, since the check compares the
        // old account's type with the new one.
        boolean historicalRatesHaveToBeReset = needsHistoricalRateReset(row, originalAccount, account);

        if (historicalRatesHaveToBeReset)
        {
            // Choosing No leaves the row completely unchanged, because nothing has been written
            // yet.
            if (!LNOptionPane
                    .showYesNoDialog(sectionModel.getContext().getXWindow(), (Data)UIText.DE("Kontowechsel"),
                            (Data)UIText.DE(
                                    "Das Konto, auf das Sie wechseln möchten, ist kein Währungskonto. Wenn Sie fortfahren, werden die historischen Kurse aller Buchungswerte in der aktuellen Zeile entfernt. Möchten Sie fortfahren?")))
            {
                return;
            }
        }

        row.setAccount(account);

        // Three outcomes: a new account in category 1510 gets the default type; a row already on
        // the default type keeps it if the old account was not in category 1510; every other case
        // is set to FAKED_EMPTY_TRANSACTIONTYPE.
        if (TransactionTypeUtil.hasTransactionTypeToBeReset(originalAccount, account))
        {
            if (account.getTransactionCategory().getObjectID() == 1510L)
            {
                row.setTransactionType(TransactionTypeUtil.getDefaultTransactionType());
            }
            else
            {
                if (Util.equals(row.getTransactionType(), TransactionTypeUtil.getDefaultTransactionType()) &&
                        originalAccount.getTransactionCategory().getObjectID() != 1510L)
                {
                    row.setTransactionType(TransactionTypeUtil.getDefaultTransactionType());
                }
                else
                {
                    row.setTransactionType(TransactionTypeTreeDataNode.FAKED_EMPTY_TRANSACTIONTYPE);
                }
            }
        }
        // Only column OIDs -101 and -102 trigger a block-container update; both receive the
        // original account for comparison.
        if (columnOID == -101L)
        {
            blockContainer.updateDebitCreditConfigurations(row, originalAccount);
        }
        else if (columnOID == -102L)
        {
            blockContainer.updateDebitCreditAutoCompleteConfigurations(row, originalAccount);
        }

        // Runs last, and only after the user confirmed the dialog above.
        if (historicalRatesHaveToBeReset)
        {
            row.getBookingValueContainers().values().forEach(BookingValueContainer::clearHistoricalRates);
        }

    }

    @Override
    public LNCellFormat getCellFormat(Row row, int rowIndex, int columnIndex, boolean editable)
    {
        // Read-only cells get a copy with no editor, so the shared editable format keeps its
        // editor for other rows.
        if (!editable)
        {
            LNCellFormat readOnlyFormat = traversableFormat.cloneFormat();
            readOnlyFormat.setCellEditor(null);
            return readOnlyFormat;
        }
        return traversableFormat;
    }

    @Override
    public LNTableCellType getCellType(int columnIndex)
    {
        return AccountPositionEditor.VALUE_HOLDER_CELL_TYPE;
    }

    @Override
    public int getColumnLabelSpanning()
    {
        return 1;
    }

    @Override
    public Data getColumnLabel()
    {
        return (Data)UIText.DE("Konto");
    }

    /**
     * Returns the total-sum format.
     */
    public LNCellFormat getInvalidNotValidFormat()
    {
        return totalSumFormat;
    }

    private void initAccountField(long columnOID, ClarkAppFrameViewConfig appFrameViewConfig,
            AccountSelectionField accountField)
    {
        // Without a debit/credit context, the choices come from the column OID alone. Otherwise
        // they are filtered to the financial area's general ledger and its sub-ledgers, within the
        // debit/credit scope. Both branches use the same bookable/saldo-switch validator.
        if (!ConfigListEditorModel.hasDebitCreditContext(columnOID))
        {
            accountField.initSelectionField(appFrameViewConfig,
                    AccountSelectionFieldConfig.create(new long[] { columnOID }, true, false),
                    AccountSelectionFieldValidatorFactory.createBookableAndSaldoSwitchAccountsValidator());
        }
        else
        {
            long generalLedgerOID = ((ProfitCenterTreeDataNode)sectionModel
                    .get("financialArea")).getGeneralLedgerOID();
            DebitCreditDisplayScope scope = getDebitCreditDisplayScope(columnOID);
            accountField.initSelectionField(appFrameViewConfig, AccountSelectionFieldConfig
                            .createFilteredGeneralWithSubLedgers(generalLedgerOID, sectionModel.getContext(), scope),
                    AccountSelectionFieldValidatorFactory.createBookableAndSaldoSwitchAccountsValidator());
        }
    }

    private DebitCreditDisplayScope getDebitCreditDisplayScope(long columnOID)
    {
        // Debit is tested first, so an OID that counts as both gets DEBIT; an OID that is neither
        // shows both sides.
        if (ConfigListEditorModel.isDebit(columnOID))
        {
            return DebitCreditDisplayScope.DEBIT;
        }
        else if (ConfigListEditorModel.isCredit(columnOID))
        {
            return DebitCreditDisplayScope.CREDIT;
        }
        else
        {
            return DebitCreditDisplayScope.DEBIT_AND_CREDIT;
        }
    }

    private boolean needsHistoricalRateReset(Row row, AccountTreeDataNode originalAccount,
            AccountTreeDataNode account)
    {
        // True only when a previous account exists, it is a currency account, the new one is not,
        // and at least one booking value container has historical rates. The null check on the
        // original account comes first and short-circuits the rest.
        return originalAccount != null && originalAccount.getType().isCurrency() &&
                !account.getType().isCurrency() && row.getBookingValueContainers().values().stream()
                                                      .anyMatch(BookingValueContainer::hasHistoricalRates);
    }
}
