/*
 * Lets the user turn on historical rate conversion for one booking value and edit its rates in a
 * list editor. setSectionModel has to come first: it reads the view config and lays out the
 * checkbox, the invert-rate buttons and the editor. setDetailContext and setCurrencyNodes then
 * supply the booking value, row and display currencies that updateView and the checkbox listener
 * use. activateListeners and deactivateListeners attach and detach the single checkbox listener
 * along with the invert buttons, and the checkbox mirrors whether the booking value has historical
 * rates.
 */
package com.calnolio.summa.client.sections.journal.defaultbe;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorTablePasteHandler;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.InvertRatesButtons;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.function.Function;

import ln.base_data.i18n.UIText;

public class HistoricalRateDetailPanel extends FormPanel {

    private final LNCheckBox historicalRateCheckBox = new LNCheckBox(UIText.DE(
            "Historische Kursumrechnung für den gewählten Buchungswert aktivieren"), false);

    private final InvertRatesButtons invertRatesButtons = new InvertRatesButtons();

    private final ListEditor historicalRateEditor = new ListEditor();
    /**
     * Trims each pasted range with cutAfterColumn(1) and keeps the first of the resulting ranges.
     */
    private final Function<LNTableCellRange, LNTableCellRange> rangeCutter = range -> range.cutAfterColumn(1)[0];
    private final ListEditorTablePasteHandler pasteHandler =
            new ListEditorTablePasteHandler(historicalRateEditor, rangeCutter);

    // kept as one instance so that it can be removed again
    private final ActionListener checkBoxListener = e -> onCheckBoxToggled();

    private DPSectionModel sectionModel;
    private BlockDetailsPanel.BlockDetailsContext detailContext;
    private List<DisplayCurrencyTreeDataNode> currencyNodes;
    private ClarkAppFrameViewConfig viewConfig;

    public HistoricalRateDetailPanel(UIText title, boolean closeable) {
        super(title, closeable);
    }

    /**
     * Supplies the view config used by the invert buttons and the editor model, and adds the
     * checkbox, buttons and editor to the layout, so it must run before updateView.
     */
    void setSectionModel(DPSectionModel sectionModel) {
        this.sectionModel = sectionModel;
        this.viewConfig = (ClarkAppFrameViewConfig) sectionModel.getContext().getAppFrameViewConfig();

        invertRatesButtons.setCurrencyNames(UIText.DE("TW"), UIText.DE("AW"));
        invertRatesButtons.init(this.viewConfig);

        FormLayout layout = (FormLayout) getLayout();
        layout.add(0, 0, historicalRateCheckBox);
        layout.add(0, 1, invertRatesButtons);
        layout.add(0, 2, historicalRateEditor, HORIZONTAL_FILL);
        layout.addColumnToFillIfSpaceAvailable(historicalRateEditor);
        historicalRateEditor.setTablePasteHandler(pasteHandler);
    }

    void activateListeners() {
        historicalRateCheckBox.addActionListener(checkBoxListener);
        invertRatesButtons.activate();
    }

    void deactivateListeners() {
        historicalRateCheckBox.removeActionListener(checkBoxListener);
        invertRatesButtons.deactivate();
    }

    void setCurrencyNodes(List<DisplayCurrencyTreeDataNode> currencyNodes) {
        this.currencyNodes = currencyNodes;
    }

    void setDetailContext(BlockDetailsPanel.BlockDetailsContext detailContext) {
        this.detailContext = detailContext;
    }

    /**
     * Without an editable value (no context, no currency account or a zero value), everything is
     * hidden and any historical rates on the booking value are cleared. Otherwise the checkbox is
     * synced from the booking value and the editor is shown only when the checkbox is ticked.
     */
    void updateView() {
        if (!hasEditableValue()) {
            historicalRateEditor.setUsable(false);
            historicalRateEditor.setVisible(false);
            invertRatesButtons.setUsable(false);
            invertRatesButtons.setVisible(false);
            historicalRateCheckBox.setVisible(false);
            if (detailContext != null)
                detailContext.getBookingValueContainer().clearHistoricalRates();
            return;
        }

        readHistoricalRateFlag();

        if (!this.historicalRateCheckBox.isSelected()) {
            this.historicalRateEditor.setVisible(false);
            this.historicalRateEditor.setUsable(false);
            invertRatesButtons.setUsable(false);
            invertRatesButtons.setVisible(false);
            this.historicalRateCheckBox.setVisible(true);
        } else {
            showHistoricalRateEditor();
        }
        LNSwingUtilities.validateAndRepaint(historicalRateEditor);
    }

    /**
     * Builds a fresh editor model on each call from the booking value, row, display currencies and
     * the section's "transactionCurrency". The editor and invert buttons follow the panel's own
     * usable state, and rows cannot be added, removed, moved or printed.
     */
    private void showHistoricalRateEditor() {
        TransactionCurrencyTreeDataNode node =
                (TransactionCurrencyTreeDataNode) this.sectionModel.get("transactionCurrency");
        HistoricalRatesConversionListEditorModel model =
                new HistoricalRatesConversionListEditorModel(detailContext.getBookingValueContainer(),
                        detailContext.getRow(), currencyNodes, node, List.of(UIText.DE("Anzeigewährung"),
                                UIText.DE("Kurs"), UIText.DE("Wert in Anzeigewährung")), viewConfig);
        this.historicalRateEditor.setModel(model);
        this.historicalRateEditor.setAddAndRemoveAvailable(false);
        this.historicalRateEditor.setMoveAvailable(false);
        this.historicalRateEditor.setPrintAvailable(false);
        this.historicalRateEditor.setUsable(this.isUsable());
        this.historicalRateEditor.setVisible(true);
        invertRatesButtons.setUsable(this.isUsable());
        invertRatesButtons.setVisible(true);
        this.historicalRateCheckBox.setVisible(true);
    }

    private void readHistoricalRateFlag() {
        this.historicalRateCheckBox.setSelected(this.detailContext.getBookingValueContainer().hasHistoricalRates());
    }

    /**
     * Ticking shows the editor; unticking hides it and clears the booking value's historical
     * rates. Either way the config list editor model is notified of the change, and this needs a
     * detail context to be set.
     */
    private void onCheckBoxToggled() {
        if (this.historicalRateCheckBox.isSelected()) {
            this.historicalRateCheckBox.setSelected(true);
            showHistoricalRateEditor();
        } else {
            this.historicalRateCheckBox.setSelected(false);
            this.invertRatesButtons.setVisible(false);
            this.invertRatesButtons.setUsable(false);
            detailContext.getBookingValueContainer().clearHistoricalRates();
            this.historicalRateEditor.setVisible(false);
            this.historicalRateEditor.setUsable(false);
        }

        detailContext.getConfigListEditorModel().fireModelChanged();
    }

    /**
     * Example: a row on a currency account with value 0 gives false, so updateView hides the panel
     * and clears the rates.
     */
    private boolean hasEditableValue() {
        return this.detailContext != null && this.isCurrencyAccount()
                && this.detailContext.getBookingValueContainer().getValue() != 0L;
    }

    /**
     * Reads the currency flag from the type of the row's account, and returns false when no
     * context is set.
     */
    private boolean isCurrencyAccount() {
        if (this.detailContext == null) {
            return false;
        } else {
            return this.detailContext.getRow().getAccount().getType().isCurrency();
        }
    }
}
