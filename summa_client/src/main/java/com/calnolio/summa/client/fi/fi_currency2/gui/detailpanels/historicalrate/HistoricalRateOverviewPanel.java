/*
 * Shows the list of historical rate containers kept in the presenter's model as a four-column
 * Swing table, and lets the user pick, add, remove and edit them. Changing the table selection
 * makes the presenter take the newly selected container and refresh its detail panel. Adding and
 * removing change the model's own list, then refresh the table, flag the model as changed and
 * update the buttons. Cell edits are written straight into the containers through the inner table
 * model. Call buildLayout once before showing; onShow refreshes the list and sets the combo box
 * choices.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.historicalrate;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.datamodel.ValuationLevelTreeDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.gui.HistoricalRateBEDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists the historical rate tables of the handler (the containers in the model) with name, period,
 * valuation level and transaction currency. The selected table is the one the detail panel shows;
 * tables can be added, removed and edited while the panel is usable.
 */
final class HistoricalRateOverviewPanel extends FormPanel {

    /**
     * The model stores the mutable container list under this key; while no list is stored, the Add
     * button stays disabled.
     */
    private static final String CONTAINERS_KEY = "historicalRateContainers";
    /**
     * Column indexes shared by the table model and updateEditors; they must match the order in
     * getColumnName and the count of 4 in getColumnCount.
     */
    private static final int NAME = 0, PERIOD = 1, VALUATION_LEVEL = 2, TRANSACTION_CURRENCY = 3;

    private final HistoricalRateDPSectionCallbacks presenter;
    private final ContainerTableModel tableModel = new ContainerTableModel();
    private final JTable table = new JTable(tableModel);
    private final JButton addButton = new JButton("Hinzufügen");
    private final JButton removeButton = new JButton("Entfernen");
    /**
     * Follows the usable state and decides both cell editing and whether the buttons are enabled.
     */
    private boolean editable = true;

    HistoricalRateOverviewPanel(@NotNull HistoricalRateDPSectionCallbacks presenter) {
        super(UIText.DE("Historische Kurse"), true);
        this.presenter = presenter;
    }

    /** Builds the table and its buttons; the view config is the one of the section's frame. */
    void buildLayout(ClarkAppFrameViewConfig viewConfig) {
        // Single selection lets getSelectedRow name the one container that the detail panel shows.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> {
            // Skips the events fired while a drag is in progress, so the presenter updates once
            // per final selection: first the selected container, then the detail panel, then the
            // buttons, since Remove depends on the selection.
            if (!e.getValueIsAdjusting()) {
                presenter.updateSelectedContainer();
                presenter.refreshDetailPanel();
                updateButtons();
            }
        });
        addButton.addActionListener(e -> addContainer());
        removeButton.addActionListener(e -> removeSelectedContainer());

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.add(addButton);
        buttons.add(removeButton);

        FormLayout formLayout = FormLayout.createDefault(this);
        formLayout.add(0, 0, new JScrollPane(table), FormLayout.BOTH_FILL);
        formLayout.add(0, 1, buttons, FormLayout.EAST);
        formLayout.addColumnToFillIfSpaceAvailable(0);
        formLayout.addRowToFillIfSpaceAvailable(0);
    }

    void onShow() {
        refreshList();
    }

    void onHide() {
        // Commits an open cell edit before hiding, so the typed value reaches its container
        // through setValueAt and is not dropped.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /** Shows the containers of the model anew, keeping the selected one selected. */
    void refreshList() {
        // Remembers the container rather than the row, because the data-changed event below drops
        // the table's selection; indexOf finds it again, and if it is gone nothing is selected.
        HistoricalRateBEDataContainer selected = getSelectedContainer();
        tableModel.fireTableDataChanged();
        int row = getContainers().indexOf(selected);
        if (row >= 0) {
            table.getSelectionModel().setSelectionInterval(row, row);
        }
        // Editors are rebuilt on every refresh so the combo boxes offer the current valuation
        // levels and currencies.
        updateEditors();
        updateButtons();
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);
        this.editable = usable;
        // Ends an open edit when the panel becomes unusable, so no editor stays open on a
        // read-only table.
        if (!usable && table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        updateButtons();
    }

    /** The container of the selected row; null when none is selected. */
    @Nullable
    HistoricalRateBEDataContainer getSelectedContainer() {
        int row = table.getSelectedRow();
        List<HistoricalRateBEDataContainer> containers = getContainers();
        // The range check returns null for a selection that has become stale; for example, row 3
        // with only 3 containers gives null.
        return row >= 0 && row < containers.size() ? containers.get(row) : null;
    }

    @SuppressWarnings("unchecked")
    private List<HistoricalRateBEDataContainer> getContainers() {
        // Returns the model's own list, so add and remove change the model directly; if no list is
        // stored, a new empty list outside the model is returned.
        Object containers = presenter.getModel().get(CONTAINERS_KEY);
        return containers == null ? new ArrayList<>() : (List<HistoricalRateBEDataContainer>) containers;
    }

    private boolean canCreateDelete() {
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES);
    }

    private void updateButtons() {
        // Both buttons need a usable panel and the booking create/modify/delete permission; Add
        // also needs a list in the model, and Remove needs a selection.
        boolean allowed = editable && canCreateDelete();
        addButton.setEnabled(allowed && presenter.getModel().get(CONTAINERS_KEY) != null);
        removeButton.setEnabled(allowed && getSelectedContainer() != null);
    }

    /** The choices of the valuation level and transaction currency columns. */
    private void updateEditors() {
        // Returns without change when the column model has fewer than four columns, since the
        // TRANSACTION_CURRENCY column would then not exist.
        if (table.getColumnModel().getColumnCount() <= TRANSACTION_CURRENCY) {
            return;
        }
        JComboBox<ValuationLevelTreeDataNode> valuationLevels = new JComboBox<>();
        // The valuation level choices include the delta valuation levels.
        for (ValuationLevelTreeDataNode level : DimensionAccess.getInstance().getValuationLevelTreeDataModel()
                .createValuationLevelList(ValuationLevelTreeDataModel.Include.DELTA_VALUATION_LEVELS)) {
            valuationLevels.addItem(level);
        }
        table.getColumnModel().getColumn(VALUATION_LEVEL).setCellEditor(new DefaultCellEditor(valuationLevels));

        JComboBox<TransactionCurrencyTreeDataNode> currencies = new JComboBox<>();
        for (TransactionCurrencyTreeDataNode currency : getTransactionCurrencies()) {
            currencies.addItem(currency);
        }
        table.getColumnModel().getColumn(TRANSACTION_CURRENCY).setCellEditor(new DefaultCellEditor(currencies));
    }

    /** The default currency of the area first, then every currency with a conversion table. */
    @SuppressWarnings("unchecked")
    private Set<TransactionCurrencyTreeDataNode> getTransactionCurrencies() {
        // The insertion-ordered set keeps the default currency first and drops duplicates; a
        // default of EUR with conversion keys EUR and USD gives EUR, USD.
        Set<TransactionCurrencyTreeDataNode> currencies = new LinkedHashSet<>();
        currencies.add(presenter.getAccountingAreaDefaultTransactionCurrency());
        // Only the keys of the conversion map are used; if the value is missing or is not a map,
        // only the default currency is offered.
        Object conversions = presenter.getModel().get("availableTransactionCurrencyToDisplayCurrencyConversions");
        if (conversions instanceof Map) {
            currencies.addAll(((Map<TransactionCurrencyTreeDataNode, ?>) conversions).keySet());
        }
        return currencies;
    }

    /** A new table for the current month in the area's default currency, selected at once. */
    private void addContainer() {
        // The name counts from the current list size; with 2 containers the new one is
        // "Historischer Kurs 3".
        HistoricalRateBEDataContainer container = new HistoricalRateBEDataContainer(presenter.getNextNewBusinessEventOID());
        container.setBasicData((IdentifiableView) presenter.getModel().get("timeLevel"), presenter.getFinancialArea(),
                Name.valueOf("Historischer Kurs " + (getContainers().size() + 1)));
        LocalDate today = LocalDate.now();
        // Month.create takes the year first and then the month.
        container.setPeriod(Month.create(today.getYear(), today.getMonthValue()));
        container.setTransactionCurrency(presenter.getAccountingAreaDefaultTransactionCurrency());
        List<HistoricalRateBEDataContainer> containers = getContainers();
        containers.add(container);
        // changed fires a data-changed event that clears the selection; selecting the new last row
        // afterwards runs the selection listener, so the presenter shows the new container.
        changed();
        int row = containers.size() - 1;
        table.getSelectionModel().setSelectionInterval(row, row);
    }

    private void removeSelectedContainer() {
        HistoricalRateBEDataContainer selected = getSelectedContainer();
        if (selected != null) {
            getContainers().remove(selected);
            // Clearing the selection first runs the listener while the container is already
            // removed, so the presenter ends up with no selected container.
            table.clearSelection();
            changed();
        }
    }

    private void changed() {
        tableModel.fireTableDataChanged();
        // Marks the model as having unsaved changes.
        presenter.getModel().propHasChanged().set(true);
        updateButtons();
    }

    /** "MM.yyyy"; null for an empty or unreadable text. */
    @Nullable
    private static Month parseMonth(String text) {
        // Accepts ".", "/" or "-" as the separator: "03.2024" and "3/2024" both give March 2024.
        // An empty text, "2024" or "1.3.2024" do not split into exactly two parts and give null.
        String[] parts = text.trim().split("[./-]");
        if (parts.length != 2) {
            return null;
        }
        try {
            // The second part is the year and the first the month. NumberFormatException is an
            // IllegalArgumentException, so non-numeric text gives null, as does any
            // IllegalArgumentException thrown by Month.create.
            return Month.create(Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[0].trim()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads the model's list on every call and keeps no copy, so list changes appear once a table
     * event is fired.
     */
    private final class ContainerTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return getContainers().size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case NAME:
                    return "Name";
                case PERIOD:
                    return "Periode (MM.JJJJ)";
                case VALUATION_LEVEL:
                    return "Bewertungsebene";
                default:
                    return "Transaktionswährung";
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            HistoricalRateBEDataContainer container = getContainers().get(row);
            switch (column) {
                case NAME:
                    return container.getName() == null ? "" : container.getName().toString();
                case PERIOD:
                    Month period = container.getPeriod();
                    // Two-digit month and the year, e.g. "03.2024", which parseMonth reads back.
                    return period == null ? "" : String.format("%02d.%d", period.getMonthOfYear(), period.getYear());
                case VALUATION_LEVEL:
                    return container.getValuationLevelDelta();
                default:
                    return container.getTransactionCurrency();
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // While usable, every column is editable.
            return editable;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            HistoricalRateBEDataContainer container = getContainers().get(row);
            switch (column) {
                case NAME:
                    // A null value becomes an empty name; any other value is trimmed.
                    container.setName(Name.valueOf(value == null ? "" : value.toString().trim()));
                    break;
                case PERIOD:
                    Month month = value == null ? null : parseMonth(value.toString());
                    if (month == null) {
                        // an unreadable period keeps the old one
                        return;
                    }
                    container.setPeriod(month);
                    break;
                case VALUATION_LEVEL:
                    // This cast and the one below rely on the combo box editors from updateEditors
                    // supplying these node types.
                    container.setValuationLevelDelta((ValuationLevelTreeDataNode) value);
                    break;
                default:
                    container.setTransactionCurrency((TransactionCurrencyTreeDataNode) value);
                    // the rate columns of the details follow the currency
                    presenter.refreshDetailPanel();
                    presenter.updateSelectedContainer();
                    break;
            }
            // Every accepted edit flags the model and repaints only its own row; an unreadable
            // period has already returned, so it flags nothing.
            presenter.getModel().propHasChanged().set(true);
            fireTableRowsUpdated(row, row);
        }
    }
}
