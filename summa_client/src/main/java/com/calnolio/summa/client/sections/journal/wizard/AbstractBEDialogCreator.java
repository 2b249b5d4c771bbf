/*
 * Builds an OK/Cancel dialog for creating a business event, with a BEInfoTable in the east panel
 * that repacks the dialog whenever the table's data changes. The constructor lays out and wires
 * the table, but the table only gets its model and config when a subclass calls setModel. So
 * setModel must come before any getter that reads the model. DialogModel keeps the dialog values
 * in a string-keyed map, fills it from a BusinessEventCreationContext, and fires a property change
 * for each key whose value actually changes.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.SheetListener;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.sections.BEInfoTable;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementations differ by which views are visible in which configuration.
 */
public abstract class AbstractBEDialogCreator extends AbstractNewElementOKCancelDialogCreator {

    /**
     * Stays null until setModel is called, so every getter that reads a value from the model fails
     * before then.
     */
    private DialogModel model;
    private final BEInfoTable infoTable = new BEInfoTable();
    /**
     * Of all the callbacks, only data changes matter: repacking lets the dialog grow or shrink to
     * fit the info table's new content.
     */
    private final SheetListener sheetListener = new SheetListener() {

        public void sheetStructureChanged(final byte pattern) {
            // no implementation needed
        }

        public void sheetDataChanged(final byte pattern) {
            pack();
        }

        public void sheetColumnWidthChanged() {
            // no implementation needed
        }

        public void currentCell(final Cell cell) {
            // no implementation needed
        }

        public void commitIfEditing() {
            // no implementation needed
        }

        public void abortIfEditing() {
            // no implementation needed
        }
    };

    AbstractBEDialogCreator(final BusinessEventCreationContext creationContext, @NotNull final Data title,
            @NotNull final Symbol type, final HelpIDHolder helpIDHolder) {
        super(creationContext.getUIContext(), title, type, helpIDHolder);
        // Layout runs here because it uses only the info table, while the abstract config is first
        // asked for in setModel.
        initLayout();
    }

    /**
     * Return the {@link BEInfoTableConfig}. This has to be implemented by each subclass.
     * 
     * @return the <code>BEInfoTableConfig</code> used by the info table
     */
    protected abstract BEInfoTableConfig getBEInfoTableConfig();
        
    /**
     * @return the valuation level currently selected in the model
     */
    public final ValuationLevelTreeDataNode getSelectedValuationLevel() {
        // Each typed getter casts the value stored under its key, so a value of another type under
        // that key throws a ClassCastException.
        return (ValuationLevelTreeDataNode) getModel().get("valuationLevel");
    }

    /**
     * @return the booking name currently set in the model
     */
    @NotNull
    public final Name getBookingName() {
        return (Name) getModel().get("name");
    }
    
    /**
     * @return the month range currently selected in the model
     */
    public final MonthRange getSelectedMonthRange() {
        return (MonthRange) getModel().get("monthrange");
    }

    /**
     * 
     * @param model must not be <code>null</code>
     */
    protected final void setModel(final DialogModel model) {
        this.model = model;
        // The info table is initialised with the subclass config at this point, so the subclass
        // must be able to answer getBEInfoTableConfig when it calls setModel.
        infoTable.init(model, getBEInfoTableConfig());
        // Binds the dialog's name field to the "name" key, which is the same key getBookingName
        // reads.
        setNameFieldModelAndKey(model, "name");
    }

    
    /**
     * Applies the current {@link BEInfoTableConfig} to the info table again.
     */
    final void updateBEInfoTable() {
        // Delegates to refreshInfoTableConfig, which asks the subclass for its config again, so a
        // subclass whose config has changed can call either method.
        refreshInfoTableConfig();
    }

    final void refreshInfoTableConfig() {
        infoTable.setConfig(getBEInfoTableConfig());
    }

    TransactionCurrencyTreeDataNode getTransactionCurrency() {
        return (TransactionCurrencyTreeDataNode) getModel().get("transactionCurrency");
    }

    /**
     * @return the model of this dialog
     */
    protected final DialogModel getModel() {
        return model;
    }

    /**
     * Initializes the layout of this dialog.
     */
    private void initLayout() {
        setComponentForEastPanel(infoTable.getGUIComponent(), FormAlignment.HORIZONTAL_FILL);
        infoTable.addSheetListener(sheetListener);
    }

    protected static class DialogModel extends AbstractPanelModel {
        private final Map<String, Object> values = new HashMap<String, Object>();

        public DialogModel(final BusinessEventCreationContext creationContext) {
            TransactionCurrencyTreeDataNode transactionCurrency = creationContext.getTransactionCurrency();
            // When the context's transaction currency has object ID 1356, the currency is looked
            // up instead from the business entity's default transaction currency OID.
            if (transactionCurrency.getObjectID() == 1356) {
                transactionCurrency = CurrencyClientUtil.findTransactionCurrency(creationContext.getBusinessEntity()
                        .getDefaultTransactionCurrencyOID());
            }
            set("name", creationContext.getDefaultBookingName().isNIL() ? Name.NIL : creationContext
                    .getDefaultBookingName());
            set("transactionCurrency", transactionCurrency);
            set("financialArea", creationContext.getBusinessEntity());
            set("timeLevel", creationContext.getTimeLevel());
            set("valuationLevel", creationContext.getTargetValuationLevel());
            set("monthrange", creationContext.getPeriod());
            set("businessEventParent", creationContext.getParent());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void set(final String key, @Nullable final Object value) {
            // A value equal to the stored one is ignored, so listeners only hear about real
            // changes. For example, setting "monthrange" to the same range twice fires at most one
            // event.
            if (Util.equals(get(key), value)) {
                return;
            }

            values.put(key, value);
            firePropertyChange(key);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Object get(final String key) {
            // Keys that were never set return null from the map.
            return values.get(key);
        }
    }
}
