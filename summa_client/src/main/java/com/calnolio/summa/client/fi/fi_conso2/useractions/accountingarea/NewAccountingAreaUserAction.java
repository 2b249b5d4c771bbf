/*
 * Creates either a normal or a consolidation accounting area, chosen by a type string fixed in one
 * of two factory methods. doExecute can show a dialog prefilled with the values stored by an
 * earlier run, and stores the names, first month, currency and general ledger under their keys. It
 * then calls the servlet directly on the calling thread. A name clash asks whether to force the
 * name and may re-run the action; other server errors are shown. getServletRunnable bundles the
 * stored values into a map and picks the servlet method by type.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.accountingarea.NewAccountingAreaDialogCreator;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.other.Symbol;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class NewAccountingAreaUserAction extends AbstractDefaultNewConsolidatableUserAction {
    /**
     * Each factory's type string matches one case of the switch in getServletRunnable; the
     * constructor is private, so these two factories are the only way to set it.
     */
    public static NewAccountingAreaUserAction createAccountingAreaUserAction(UIContext context, TreeDataNode parent) {
        return new NewAccountingAreaUserAction(context, parent,
                AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelName(),
                AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelSymbol(),
                "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module." +
                        "businesslogic.PersistentAccountingArea");
    }

    public static NewAccountingAreaUserAction createConsolidationAccountingAreaUserAction(UIContext context,
                                                                                          TreeDataNode parent) {
        return new NewAccountingAreaUserAction(context, parent,
                AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA.getLabelName(),
                AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA.getLabelSymbol(),
                "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module." +
                        "businesslogic.PersistentConsolidationAccountingArea");
    }

    /**
     * Passed both to the base class and to the dialog as its label.
     */
    private final Data label;
    private final String accountingAreaType;

    private NewAccountingAreaUserAction(UIContext context, TreeDataNode parent, @NotNull Data label,
                                        @NotNull Symbol labelSymbol, String accountingAreaType) {
        super(context, label, labelSymbol, parent, label);
        this.label = label;
        this.accountingAreaType = accountingAreaType;
    }

    /**
     * These keys are used only by this class, next to the base-class name key.
     */
    private String getFirstMonthKey() {
       return "consolidatableFirstMonth";
    }

    private String getCurrencyKey() {
       return "consolidatableCurrency";
    }

    private String getGeneralLedgerKey() {
        return "generalLedger";
    }

    @Override
    protected boolean isForceNameApplicable() {
        return true;
    }

    @Override
    protected void doExecute(boolean showDialog, boolean isCorrectionRequested) {
       if (showDialog) {
    	   
           // A fresh list, so the dialog gets an empty list on the first run, when no names are
           // stored yet.
           List<String> regionalNamesInProperties = new ArrayList<>();
           
           // Here the name key holds a list of names, as stored at 356, not a single name.
           List<String> configuredRegionalElementNames = (List<String>) getDialogValueFor(getConsolidatableNameKey());
           if (configuredRegionalElementNames != null ) {
        	   	regionalNamesInProperties.addAll( configuredRegionalElementNames );
           }	           

       	 // These values are null on the first run; on a re-run they hold the previous entries, so
       	 // the dialog reopens with them.
       	 Integer configuredFirstMonth = (Integer) getDialogValueFor(getFirstMonthKey());
       	 TransactionCurrencyTreeDataNode configuredCurrency
               = (TransactionCurrencyTreeDataNode) getDialogValueFor(getCurrencyKey());
            WorkspaceElementTreeDataNode configuredGeneralLedger
               = (WorkspaceElementTreeDataNode) getDialogValueFor(getGeneralLedgerKey());
           
           NewAccountingAreaDialogCreator.Result dialogValues = NewAccountingAreaDialogCreator.showDialog(
        		   	  getUIContext(), 
                      label, (ClarkAppFrameViewConfig) getUIContext().getAppFrameViewConfig(), 
           			  regionalNamesInProperties,
           			  configuredFirstMonth,
           			  configuredCurrency,
           			  configuredGeneralLedger);
            if (dialogValues.wasDialogCanceled()) {
                return;
            }
            setDialogKeyAndValue(getConsolidatableNameKey(), dialogValues.getInputNames());
            setDialogKeyAndValue(getFirstMonthKey(), dialogValues.getFirstMonthOfFinancialYear());
            setDialogKeyAndValue(getCurrencyKey(), dialogValues.getCurrency());
            setDialogKeyAndValue(getGeneralLedgerKey(), dialogValues.getGeneralLedger());
        }

        // Only the names and the currency are asserted; first month and general ledger may be null
        // and are then sent as null map values.
        assert getDialogValueFor(getConsolidatableNameKey()) != null &&
                getDialogValueFor(getCurrencyKey()) != null;

        try {
            // Runs synchronously without a please-wait dialog.
            getServletRunnable(isCorrectionRequested).run();
        } catch (ServerAccessException e) {
            if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                boolean isForceNameApproved = LNOptionPane.showYesNoDialog(
                   getUIContext().getUiContainer(),
                   getName(),
                   LNException.getMessageDataFrom(e));

                // Trace: approved gives doExecute(false, true), which reuses the stored values
                // with the name forced. Declined after a dialog gives doExecute(true, false),
                // which reopens the prefilled dialog. Declined without a dialog ends the action.
                if (isForceNameApproved || showDialog) {
                    doExecute(!isForceNameApproved && showDialog, isForceNameApproved);
                }
            } else {
            	// Any other server error is shown and the action ends.
            	ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }

    @Override
    protected final ServerAccessRunnable getServletRunnable(boolean isForced) throws ServerAccessException {
        // A new map on each call holds the four stored values under the keys the servlet receives.
        Map<String, Object> transferData = new HashMap<>();

        transferData.put("name", getDialogValueFor(getConsolidatableNameKey()));
        transferData.put("DefaultTransactionCurrency", getDialogValueFor(getCurrencyKey()));
        transferData.put(getGeneralLedgerKey(), getDialogValueFor(getGeneralLedgerKey()));
        transferData.put("firstMonthOfFinancialYear", getDialogValueFor(getFirstMonthKey()));

        // The string switch compares with equals; each concatenated case label is a single
        // compile-time constant.
        switch (accountingAreaType) {
            case "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic." +
                    "PersistentConsolidationAccountingArea":
                return () -> {
                    AccountingAreaServlet servlet = ServletAccess.get(AccountingAreaServlet.class);
                    servlet.createConsolidationAccountingArea(getParent().getObjectID(), transferData, isForced);
                };
            case "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic." +
                    "PersistentAccountingArea":
                return () -> {
                    AccountingAreaServlet servlet = ServletAccess.get(AccountingAreaServlet.class);
                    servlet.createAccountingArea(getParent().getObjectID(), transferData, isForced);
                };
            default:
                // Not reached through the two factories, since each supplies one of the case
                // strings.
                throw new IllegalStateException("snh - unknown accountingAreaType " + accountingAreaType);
        }
    }

}
