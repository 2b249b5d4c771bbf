/*
 * Builds and shows an OK/Cancel dialog with two list editors, one for transaction currencies and
 * one for display currencies, each row edited through a multi-selection currency field. The two
 * lists owned by the instance are the backing lists of the editor models, so the editors write
 * into them and showDialog reads them once show returns. commitIfValid gates the OK button, and
 * both editors repack the window when their content changes or a row is inserted. The constructor
 * needs the selection fields initialized before setupEditors installs them as cell editors, and
 * layoutForm runs last.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace.useractions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorViewModelListener;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.DisplayCurrencySelectionField;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Dialog used to select the {@link TransactionCurrencyTreeDataNode TransactionCurrencies} and
 * {@link DisplayCurrencyTreeDataNode DisplayCurrencies} of a new currency conversion.
 */
public final class NewCurrencyConversionDialogCreator implements HelpIDHolder {
    private final TransactionCurrencySelectionField transactionCurrencyField;
    private final DisplayCurrencySelectionField displayCurrencyField;
    private final ListEditor transactionCurrencyEditor;
    private final ListEditor displayCurrencyEditor;
	/**
	 * Backing lists of the two editor models; only the models change them, and the getters below
	 * hand out copies.
	 */
	private final List<TransactionCurrencyTreeDataNode> transactionCurrencies;
	private final List<DisplayCurrencyTreeDataNode> displayCurrencies;
    private final FormPanel formPanel;
    private final UIContext uiContext;

	/**
	 * Shared by the dialog title and every validation error message.
	 */
	private final UIText title = UIText.DE("Element anlegen");

    /** Shows the dialog and returns the result
     * @param dataProvider context providing the execution context on the client side
     * @param viewConfig view configuration used to initialize the selection fields
     *
     * @return {@link ResultMap result values}: the selected transaction currencies
	 * ("transactionCurrencyList") and the selected display currencies ("displayCurrencyList").
	 */
	public static ResultMap<String> showDialog(UIContext dataProvider, ClarkAppFrameViewConfig viewConfig) {
	    // Each call builds a fresh instance, so no selection survives from a previous dialog.
	    NewCurrencyConversionDialogCreator instance = new NewCurrencyConversionDialogCreator(dataProvider, viewConfig);
		XOKCancelDialog dialog = DialogBuilder.forOKCancel(dataProvider)
                                              .owner(dataProvider)
                                              .content(instance.formPanel)
                                              .title(instance.title)
                                              .onCommit(instance::commitIfValid)
                                              .create();
		dialog.show();
		// The lists are stored even when the dialog was canceled, so callers must check
		// wasDialogCanceled before using them.
		ResultMap<String> resultMap = new ResultMap<String>(dialog.isCanceled());
		resultMap.set("transactionCurrencyList", instance.getTransactionCurrencies());
		resultMap.set("displayCurrencyList", instance.getDisplayCurrencies());
		return resultMap;
	}
	
	private NewCurrencyConversionDialogCreator(UIContext uiContext, ClarkAppFrameViewConfig viewConfig) {
	    transactionCurrencyField = TransactionCurrencySelectionField.create();
	    displayCurrencyField = DisplayCurrencySelectionField.create();
	    transactionCurrencyEditor = new ListEditor();
	    displayCurrencyEditor = new ListEditor();
		transactionCurrencies = new ArrayList<TransactionCurrencyTreeDataNode>();
		displayCurrencies = new ArrayList<DisplayCurrencyTreeDataNode>();
		formPanel = new FormPanel(true);
	    this.uiContext = uiContext;
		
		// Both selection fields need the UI context and view config before they can serve as cell
		// editors.
		displayCurrencyField.initSelectionFieldAndIncludeHyperLink(uiContext, viewConfig);
		displayCurrencyField.setMultipleSelection(true);
        
		transactionCurrencyField.initSelectionFieldAndIncludeHyperLink(uiContext, viewConfig);
        transactionCurrencyField.setMultipleSelection(true);
        
        setupEditors();
        layoutForm();
	}

    @Override
    @Nullable
    public HelpID getHelpID() {
        // Read by the help button that layoutForm adds with this instance as HelpIDHolder.
        return HelpID.create("CurrencyConversionDPSection");
    }

    private void layoutForm() {
        LNLabel currencyCaption = new LNLabel(UIText.DE("Wechselkurstabelle"));
		currencyCaption.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 0, currencyCaption);
        // The help button takes column 2 of the heading row; the editors below span columns 1 and
        // 2.
        HelpManager.addNewElementHelpButton(this, uiContext, formPanel.getFormLayout(), formPanel, 2, 0);
        
        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Transaktionswährung:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 1, 2, 1, transactionCurrencyEditor);
        
        formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Anzeigewährung:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 2, 2, 1, displayCurrencyEditor);
        
        // The minimum width sits on the heading label and so also widens column 1.
        currencyCaption.setMinimumSize(new Dimension(300, 0));
    }
    
	/**
	 * Checks run in order: both lists empty, transaction list empty, display list empty, then a
	 * same-currency check that applies only when exactly one of each is chosen. For example, with
	 * one transaction currency whose object ID is 5 and one display currency whose transaction
	 * currency OID is 5, the last error appears; with two transaction currencies that check is
	 * skipped.
	 */
	private void commitIfValid(Runnable onCommit) {
		if (getTransactionCurrencies().isEmpty() && getDisplayCurrencies().isEmpty()) {
            LNOptionPane.showErrorMessage(formPanel, title, UIText.DE("Bitte wählen Sie eine Transaktionswährung und eine Anzeigewährung!"));
        } else if (getTransactionCurrencies().isEmpty()) {
            LNOptionPane.showErrorMessage(formPanel, title, UIText.DE("Bitte wählen Sie eine Transaktionswährung!"));
        } else if (getDisplayCurrencies().isEmpty()) {
            LNOptionPane.showErrorMessage(formPanel, title, UIText.DE("Bitte wählen Sie eine Anzeigewährung!"));
		} else if (getDisplayCurrencies().size() == 1 && getTransactionCurrencies().size() == 1
		        && getDisplayCurrencies().get(0).getTransactionCurrencyOID() == getTransactionCurrencies().get(0).getObjectID()) {
			LNOptionPane.showErrorMessage(formPanel, title,
					UIText.DE("Bitte wählen Sie unterschiedliche Währungen!"));
        } else {
			// Only reached when every check passed; running onCommit lets the dialog close as
			// committed.
			onCommit.run();
		}
	}

	@SuppressWarnings("unchecked")
    private List<TransactionCurrencyTreeDataNode> getTransactionCurrencies() {
		// Returns a fresh copy on each call, so commitIfValid and showDialog never change the
		// backing list through it.
		return new ArrayList<TransactionCurrencyTreeDataNode>(transactionCurrencies);
	}
	
    @SuppressWarnings("unchecked")
    private List<DisplayCurrencyTreeDataNode> getDisplayCurrencies() {
	    return new ArrayList<DisplayCurrencyTreeDataNode>(displayCurrencies);
	}
	
	@SuppressWarnings("unchecked")
    private void setupEditors() {
        transactionCurrencyEditor.setMoveAvailable(false);
        displayCurrencyEditor.setMoveAvailable(false);
        transactionCurrencyEditor.setPrintAvailable(false);
        displayCurrencyEditor.setPrintAvailable(false);
	    
        // One listener serves both editors, so a change in either list repacks the same window.
        ListEditorViewModelListener onContentChanged = this::packDialog;
	    transactionCurrencyEditor.addListViewModelEditorListener(onContentChanged);
        displayCurrencyEditor.addListViewModelEditorListener(onContentChanged);
	    
        // Each editor gets its own copy of the shared format, so setting a cell editor here does
        // not touch FORMAT_TRAVERSABLE_LEFT itself.
        LNCellFormat displayCurrencyFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
	    displayCurrencyFormat.setCellEditor(displayCurrencyField);
        LNCellFormat transactionCurrencyFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
	    transactionCurrencyFormat.setCellEditor(transactionCurrencyField);
	    
        // Distinct cell type names keep the two columns apart while the models share one class.
        transactionCurrencyEditor.setModel(new PackingListEditorModel<TransactionCurrencyTreeDataNode>(
                transactionCurrencies, UIText.DE("Transaktionswährung"), 
                transactionCurrencyFormat, new LNTableCellType("transactionCurrency")));
        displayCurrencyEditor.setModel(new PackingListEditorModel<DisplayCurrencyTreeDataNode>(
                displayCurrencies, UIText.DE("Anzeigewährung"), displayCurrencyFormat, 
                new LNTableCellType("displayCurrency")));
	}

    private void packDialog() {
        // Does nothing while the panel is not yet inside a window.
        Optional.ofNullable(formPanel.getXWindowOrNull()).ifPresent(XWindow::pack);
    }

	/**
	 * Repacks after every inserted row so the dialog grows with the list; as an inner class it
	 * reaches packDialog of the enclosing instance.
	 */
	private class PackingListEditorModel<T extends TreeDataNode> extends SimpleListEditorModel<T> {

        PackingListEditorModel(List<T> list, @NotNull Data header, LNCellFormat cellFormat, LNTableCellType cellType) {
            super(list, header, cellFormat, cellType);
        }

        @Override
        public void insertRow(int rowIndex, Object value) {
            super.insertRow(rowIndex, value);
            packDialog();
        }
	}


}
