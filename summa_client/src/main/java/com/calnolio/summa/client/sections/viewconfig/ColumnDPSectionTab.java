/*
 * Builds a Swing tab for editing the ordered list of column configurations held under
 * "columnConfigs" in a detail-panel section model. The left side of a split pane holds a list
 * editor whose rows show a 1-based number, a column-type combo box and a visibility checkbox. The
 * right side stacks one detail panel per config class, plus a hint panel, and the focused row
 * decides which one is visible. Edits go through ColumnConfigListModel, which replaces, removes,
 * duplicates or inserts configs in that list and marks the section model as changed. It refuses
 * changes that would drop the last referable value column or break a reference from another
 * column. The divider position is read from and written back to the view config.
 */
package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbsDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.CommentFinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.CurrencyRateFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.PerDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.TrafficLightDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValuePercentageFinancialViewColumnConfig;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class ColumnDPSectionTab extends LNPanel implements Usable {

    /**
     * Cell types returned by getCellType for the number, type and visibility columns, in that
     * order.
     */
    private static final LNTableCellType columnTypeCellType = new LNTableCellType("columnType");
    private static final LNTableCellType numberCellType = new LNTableCellType("number");
    private static final LNTableCellType visibilityCellType = new LNTableCellType("visibility");
    /**
     * Keyed by the fully qualified config class name; refreshDetailPanel compares that key with
     * getClass().getName() of the focused config, so only an exact class match finds a panel.
     */
    private final Map<String, ColumnConfigPanelInterface> configPanels = new HashMap<>();
    /**
     * Shares the detail area with the config panels and is shown when no row is focused.
     */
    private final SelectColumnHintPanel hintPanel = new SelectColumnHintPanel();
    private final ClarkAppFrameViewConfig viewConfig;
    private final DefaultLNComboBoxModel typeComboBoxModel = new DefaultLNComboBoxModel();
    /**
     * The order added in registerColumnTypes is the order the type combo box offers, which differs
     * from the enum's declaration order (COMMENT comes before CURRENCY_RATE here).
     */
    private final List<ColumnType> typeList = new ArrayList<ColumnType>();
    private final ListEditor columnListEditor = new ListEditor();
    private final LeftRightSplitPane splitPane = new LeftRightSplitPane();
    private final DPSectionModel sectionModel;
    private boolean usable;
    /**
     * Shows each combo entry through ColumnType.toString, which yields the label as display text
     * instead of the enum constant name.
     */
    private ListCellRenderer typeCellRenderer = new DefaultListCellRenderer() {

        public Component getListCellRendererComponent(final JList list,
                                                      final Object node, final int i, final boolean isSelected,
                                                      final boolean flag) {
            super.getListCellRendererComponent(list, node, i, isSelected, flag);
            final ColumnType type = (ColumnType) node;
            setText(type.toString());
            return this;
        }
    };
    /**
     * Stores each new divider location in the view config so the next tab built reuses it; the
     * comparison skips writing a value that is already stored.
     */
    private PropertyChangeListener dividerListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("dividerLocation")) {
                int newLoc = (Integer) evt.getNewValue();
                if (newLoc != viewConfig.getFinancialViewConfigColumnTabSplitpaneLocation()) {
                    viewConfig.setFinancialViewConfigColumnTabSplitpaneLocation(newLoc);
                }
            }
        }
    };

    /**
     * registerColumnTypes runs first so typeList is filled before the list model's bindEditors
     * hands it to the combo box model; buildLayout runs last because it places the already
     * configured list editor and creates the config panels that refreshDetailPanel switches
     * between.
     */
    ColumnDPSectionTab(@NotNull Data panelTitle, DPSectionModel sectionModel, ClarkAppFrameViewConfig viewConfig) {
        this.sectionModel = sectionModel;
        this.viewConfig = viewConfig;

        registerColumnTypes();
        initColumnListEditor();

        buildLayout(panelTitle);
    }

    /**
     * Stores the flag for isUsable and passes it on to all child components through the shared
     * utility.
     */
    public void setUsable(boolean usable) {
        this.usable = usable;
        LNSwingUtilities.updateUsability(this, null, usable);
    }

    public boolean isUsable() {
        return usable;
    }

    /**
     * Activates the combo model and every detail panel, then re-syncs the detail area with the
     * focused row; deactivate2 mirrors this in reverse.
     */
    void activate2() {
        typeComboBoxModel.activate();
        for (ColumnConfigPanelInterface configPanel : configPanels.values()) {
            configPanel.activate();
        }
        refreshDetailPanel(columnListEditor.getFocusedRowIndex());
    }

    void deactivate2() {
        typeComboBoxModel.deactivate();
        for (ColumnConfigPanelInterface configPanel : configPanels.values()) {
            configPanel.deactivate();
        }
        refreshDetailPanel(columnListEditor.getFocusedRowIndex());
    }

    private void initColumnListEditor() {
        ColumnConfigListModel listModel = new ColumnConfigListModel();

        //buttonPanel
        columnListEditor.setButtonOrientation(ListEditor.ButtonOrientation.NORTH);

        //model
        columnListEditor.setModel(listModel);

        columnListEditor.setCopyAvailable(true);

        //add listener
        columnListEditor.addListEditorFocusedRowEditorListener(this::refreshDetailPanel);
        // Focus changes drive refreshDetailPanel, and adding a row goes through
        // insertDefaultConfigElement2 because the model's insertRow throws.
        columnListEditor.setAddEmptyRowHandler(listModel::insertDefaultConfigElement2);
    }

    /**
     * Shows the detail panel registered for the focused config's exact class and hides all others;
     * a focusedRow of -1 means no selection, so every config panel is hidden and the hint panel is
     * shown.
     */
    @SuppressWarnings("unchecked")
    private void refreshDetailPanel(int focusedRow) {
        AbstractFinancialViewColumnConfig searchedContainer = null;

        // The row index is used directly against the section model's list, so it must match the
        // list model's row order.
        if (focusedRow > -1) {
            searchedContainer = (((List<AbstractFinancialViewColumnConfig>) sectionModel.get(
                    "columnConfigs"))).get(focusedRow);
            hintPanel.setVisible(false);
        } else {
            hintPanel.setVisible(true);
        }

        for (Map.Entry<String, ColumnConfigPanelInterface> configPanelEntry : configPanels.entrySet()) {

            ColumnConfigPanelInterface currConfigPanel = configPanelEntry.getValue();
            // A focused config whose class has no registered panel leaves the hint hidden and no
            // panel visible.
            if (searchedContainer != null && searchedContainer.getClass().getName()
                                                              .equals(configPanelEntry.getKey())) {
                currConfigPanel.setVisible(true);
                // The title uses the 1-based position, e.g. focused row 0 yields column 1,
                // matching the number shown in the list's first column.
                currConfigPanel.setTitle(UIText.textDE("Details zu Spalte %1").
                        param("%1", focusedRow + 1).build());
                currConfigPanel.setContainer(searchedContainer);
            } else {
                currConfigPanel.setVisible(false);
            }
        }
    }

    /**
     * Fills the combo item list and hooks the divider listener before buildLayout sets the initial
     * divider location.
     */
    private void registerColumnTypes() {
        typeList.add(ColumnType.VALUE);
        typeList.add(ColumnType.ABS_DIFF);
        typeList.add(ColumnType.PER_DIFF);
        typeList.add(ColumnType.TL_DIFF);
        typeList.add(ColumnType.VALUE_PERCENTAGE);
        typeList.add(ColumnType.COMMENT);
        typeList.add(ColumnType.CURRENCY_RATE);

        splitPane.getPropertyChangeFacade()
                 .addPropertyChangeListener("dividerLocation", dividerListener);
    }

    /**
     * Places the list editor in a titled form on the left, stacks all detail panels with the hint
     * panel on the right, and sizes the split.
     */
    private void buildLayout(Data panelTitle) {
        FormPanel leftPanel = new FormPanel(panelTitle, true);
        leftPanel.add(0, 1, columnListEditor, FormLayout.BOTH_FILL);
        leftPanel.addColToFillIfSpaceAvailable(0);
        leftPanel.addRowToFillIfSpaceAvailable(1);

        // Each config class gets its own panel instance sharing the same section model;
        // refreshDetailPanel relies on these keys.
        configPanels.put(AbsDiffFinancialViewColumnConfig.class.getName(),
                new AbsoluteDiffColumnConfigPanel(sectionModel));
        configPanels.put(PerDiffFinancialViewColumnConfig.class.getName(),
                new HighlightDecimalsColumnConfigPanel(sectionModel));
        configPanels.put(TrafficLightDiffFinancialViewColumnConfig.class.getName(),
                new TrafficLightColumnConfigPanel(sectionModel));
        configPanels.put(ValueFinancialViewColumnConfig.class.getName(), new ValueColumnConfigPanel(sectionModel));
        configPanels.put(ValuePercentageFinancialViewColumnConfig.class.getName(),
                new ValuePercentageColumnConfigPanel(sectionModel));
        configPanels.put(CommentFinancialViewConfig.class.getName(), new CommentColumnConfigPanel(sectionModel));
        configPanels.put(CurrencyRateFinancialViewColumnConfig.class.getName(),
                new ValueDiffColumnConfigPanel(sectionModel));

        //panel bei dem sich die Breite nicht automatisch mit dem Inhalt verändert (wordwrap in den Labels)
        InnerFormPanel rightPanel = new InnerFormPanel() {
            // Returning a fixed minimum width of 10 lets the split pane shrink the right side
            // while keeping the natural minimum height.
            @Override
            public Dimension getMinimumSize() {
                return new Dimension(10, super.getMinimumSize().height);
            }
        };
        FormLayout formLayout = FormLayout.createEmbeddedDefault(rightPanel);
        // All panels occupy the same cell (0, 0); visibility toggled by refreshDetailPanel decides
        // which one is seen.
        for (ColumnConfigPanelInterface currConfigPanel : configPanels.values()) {
            formLayout.add(0, 0, (Component) currConfigPanel, FormLayout.BOTH_FILL);
        }
        formLayout.add(0, 0, hintPanel, FormLayout.BOTH_FILL);
        formLayout.addColumnToFillIfSpaceAvailable(0);
        formLayout.addRowToFillIfSpaceAvailable(0);
        // Allows the shared column to be squeezed down to width 10 when space runs short.
        formLayout.setColumnToCrunchIfNecessary(0, 10);

        splitPane.setLeftComponent(leftPanel);
        splitPane.setRightComponent(rightPanel);

        // The stored location is only used when it is at least the left panel's preferred width,
        // e.g. preferred 250 and stored 180 gives 250, stored 300 gives 300.
        int dividerSize = viewConfig.getFinancialViewConfigColumnTabSplitpaneLocation();
        splitPane.setHorizontalDividerLocation(Math.max(leftPanel.getPreferredSize().width, dividerSize));
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        // The split pane fills this tab and may be crunched down to height 10.
        layout.addCrunchableAndFillableRow(splitPane, 10);
    }

    /**
     * Returns false and shows an error dialog when changing or removing changedColumn would leave
     * no referable value column or orphan a reference from another column; removedContainers is
     * null for a type replacement from setValue and the pending removal set for removeRows.
     */
    private boolean canApplyChange(AbstractFinancialViewColumnConfig changedColumn,
                                   List<AbstractFinancialViewColumnConfig> list,
                                   List<AbstractFinancialViewColumnConfig> removedContainers) {

        //könte die letzte Wertespalte sein
        //sicherstellen, dass es immer mindest eine Spalte zum anzeigen gibt
        if (changedColumn.isReferableByOtherColumn() &&
            changedColumn instanceof ValueFinancialViewColumnConfig &&
            findValueColumns(list).size() == 1) {

            //spalte hinzufügen auf eine andere Spaltenart geändert wurde
            if (removedContainers == null) {
                // A null removedContainers means the call comes from a type change, so the
                // replacement message is shown instead of the deletion message.
                LNOptionPane.showErrorMessage(getXWindow(), UIText.DE("Spalte bearbeiten"),
                        UIText.DE("Sie k\u00f6nnen die letzte Werte-Spalte nicht durch eine Spalte anderen " +
                                "Typs ersetzen!"));
            } else {
                //spalte wird entfernt
                LNOptionPane.showErrorMessage(getXWindow(), UIText.DE("Spalte bearbeiten"),
                        UIText.DE("Sie k\u00f6nnen die letzte Werte-Spalte nicht l\u00f6schen!"));
            }
            return false;
        }

        //wird in einer anderen Spalte auf die geänderte bzw. gelöschte Spalte referenziert
        if (isReferencedByOtherColumn(changedColumn, list, removedContainers)) {
            // Checked even for non-value columns, since any column the others refer to must stay
            // in place.
            LNOptionPane.showErrorMessage(getXWindow(), UIText.DE("Spalte bearbeiten"), UIText.DE(
                    "Sie k\u00f6nnen diese Werte-Spalte nicht l\u00f6schen oder durch eine " +
                            "Spalte anderen Typs ersetzen, da in anderen Spalten auf sie verwiesen wird!"));
            return false;
        }
        return true;
    }

    /**
     * Uses instanceof, so subclasses of the value config are counted as value columns too.
     */
    private List<ValueFinancialViewColumnConfig> findValueColumns(List<AbstractFinancialViewColumnConfig> list) {
        List<ValueFinancialViewColumnConfig> result = new ArrayList<ValueFinancialViewColumnConfig>();

        for (AbstractFinancialViewColumnConfig abstractFinancialViewColumnConfig : list) {
            if (abstractFinancialViewColumnConfig instanceof ValueFinancialViewColumnConfig) {
                result.add((ValueFinancialViewColumnConfig) abstractFinancialViewColumnConfig);
            }
        }
        return result;
    }

    /**
     * True as soon as any column in list reports, via containsReferenceOfOldConfig, that it refers
     * to changedColumn given the removed set; an empty list yields false.
     */
    private boolean isReferencedByOtherColumn(AbstractFinancialViewColumnConfig changedColumn,
                                              List<AbstractFinancialViewColumnConfig> list,
                                              List<AbstractFinancialViewColumnConfig> removedContainers) {
        boolean result = false;

        for (AbstractFinancialViewColumnConfig currContainer : list) {
            if (currContainer.containsReferenceOfOldConfig(changedColumn, removedContainers)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Placeholder shown in the detail area when nothing is focused; it implements the panel
     * interface only to share the layout cell and is never stored in configPanels.
     */
    private static class SelectColumnHintPanel extends FormPanel implements ColumnConfigPanelInterface {

        private SelectColumnHintPanel() {
            super(UIText.DE("Details"), true);

            buildContent();
        }

        public void activate() {

        }

        public void deactivate() {

        }

        /**
         * Never reached from refreshDetailPanel, which only calls setContainer on panels found in
         * configPanels.
         */
        @Override
        public void setContainer(AbstractFinancialViewColumnConfig container) {
            throw new UnsupportedOperationException("unsupported method-call");
        }

        @Override
        public void refreshPanel() {
            throw new UnsupportedOperationException("unsupported method-call");
        }

        /**
         * Same minimum-width override as the right panel so the hint never forces the split pane
         * wider.
         */
        public Dimension getMinimumSize() {
            return new Dimension(10, super.getMinimumSize().height);
        }

        private void buildContent() {
            getFormLayout().add(0, 0, new LNLabel(UIText.DE("Bitte w\u00e4hlen Sie eine Spalte.")),
                    FormLayout.CENTER);
            getFormLayout().addColumnToFillIfSpaceAvailable(0);
            getFormLayout().addRowToFillIfSpaceAvailable(0);
            getFormLayout().setColumnToCrunchIfNecessary(0, 10);
        }
    }

    /**
     * Each constant ties a display label to a config class and a supplier that builds a default
     * config of that class; VALUE's supplier fetches its legal-entity partner and currency
     * placeholder at each call.
     */
    private enum ColumnType {
        VALUE(UIText.DE("Wert"), ValueFinancialViewColumnConfig.class,
                () -> ValueFinancialViewColumnConfig.getDefaultContainer(
                        FinancialViewConfig.DimensionGridType.FIRST_GRID,
                        DimensionAccess.getInstance().findQueryLegalEntityPartner(),
                        CurrencyClientUtil.findAllTransactionCurrenciesPlaceholder())
        ), ABS_DIFF(UIText.DE("Differenz absolut"), AbsDiffFinancialViewColumnConfig.class,
                AbsDiffFinancialViewColumnConfig::getDefaultContainer
        ), PER_DIFF(UIText.DE("Differenz in %"), PerDiffFinancialViewColumnConfig.class,
                PerDiffFinancialViewColumnConfig::getDefaultContainer
        ), TL_DIFF(UIText.DE("Ampel"), TrafficLightDiffFinancialViewColumnConfig.class,
                TrafficLightDiffFinancialViewColumnConfig::getDefaultContainer
        ), VALUE_PERCENTAGE(UIText.DE("Wertanteil in %"),
                ValuePercentageFinancialViewColumnConfig.class,
                ValuePercentageFinancialViewColumnConfig::getDefaultContainer
        ), CURRENCY_RATE(UIText.DE("Kurs"),
                CurrencyRateFinancialViewColumnConfig.class,
                CurrencyRateFinancialViewColumnConfig::getDefaultContainer
        ), COMMENT(UIText.DE("Kommentar"),
                CommentFinancialViewConfig.class,
                CommentFinancialViewConfig::getDefaultContainer
        );
        /**
         * Filled on the first call to of(); maps each exact config class to its type.
         */
        private static final Map<Class<? extends AbstractFinancialViewColumnConfig>, ColumnType> typeByClass = new HashMap<>();
        private final UIText label;
        private final Class<? extends AbstractFinancialViewColumnConfig> configClass;
        private final Supplier<AbstractFinancialViewColumnConfig> containerSupplier;

        ColumnType(@NotNull UIText label,
                   Class<? extends AbstractFinancialViewColumnConfig> configClass,
                   Supplier<AbstractFinancialViewColumnConfig> containerSupplier) {
            this.label = label;
            this.configClass = configClass;
            this.containerSupplier = containerSupplier;
        }

        private Class<? extends AbstractFinancialViewColumnConfig> getConfigClass() {
            return configClass;
        }

        private static void registerLookup() {
            assert typeByClass.isEmpty();
            for (ColumnType type : values()) {
                typeByClass.put(type.getConfigClass(), type);
            }
        }

        /**
         * Looks up by the config's exact runtime class, so an instance of a subclass not listed in
         * the enum returns null.
         */
        static <T extends AbstractFinancialViewColumnConfig> ColumnType of(T config) {
            if (typeByClass.isEmpty()) {
                registerLookup();
            }
            return typeByClass.get(config.getClass());
        }

        /**
         * Unlike of(), this accepts subclasses of the configured class through isAssignableFrom.
         */
        boolean matches(Object config) {
            return configClass.isAssignableFrom(config.getClass());
        }

        /**
         * Each call runs the supplier, yielding a new default config of this type.
         */
        AbstractFinancialViewColumnConfig createConfig() {
            return containerSupplier.get();
        }

        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString(label);
        }
    }

    /**
     * Adapts the section model's "columnConfigs" list to the three-column list editor and applies
     * the edit rules through canApplyChange.
     */
    private final class ColumnConfigListModel
            extends AbstractPanelModelListEditorModel<AbstractFinancialViewColumnConfig> {

        private final LNCellFormat traversableLeftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat nonTraversableRightFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_RIGHT.cloneFormat();
        private final LNCellFormat checkboxFormat = LNCellFormatFactory.createFormatCheckboxCenter();
        /**
         * The list model hands the config object for column 1; this editor turns it into its
         * ColumnType so the combo box can preselect the matching entry.
         */
        private final ListSelectionField typeSelectionField = new ListSelectionField() {

            protected void setCellEditorValue(Object obj) {
                assert obj instanceof AbstractFinancialViewColumnConfig;
                super.setCellEditorValue(ColumnType.of((AbstractFinancialViewColumnConfig) obj));
            }
        };

        /**
         * Enables row duplication and wires the type combo box into the column-1 cell format.
         */
        private ColumnConfigListModel() {
            super(sectionModel, 1, 3, LNTableCellType.NO_COPY_PASTE_SUPPORTED,
                    "columnConfigs");
            setIsRowDuplicateAble(true);
            bindEditors();
        }

        /**
         * At least one row must always remain, so the only row cannot be removed.
         */
        public boolean isRowRemovable(int rowIndex) {
            return getList().size() > 1;
        }

        /**
         * Rows are added only through insertDefaultConfigElement2, registered as the list editor's
         * add handler.
         */
        public void insertRow(int rowIndex, Object value) {
            throw new UnsupportedOperationException(
                    "snh: invalid method-call: replaced by 'insertDefaultConfigElement(int rowIndex)'");
        }

        /**
         * Collects all targeted configs before removing any, because removing by index would shift
         * the later indexes.
         */
        @Override
        public void removeRows(List<Integer> rowIndexes) {
            List<AbstractFinancialViewColumnConfig> list = getList();
            List<AbstractFinancialViewColumnConfig> removedElements = new ArrayList<AbstractFinancialViewColumnConfig>();
            for (Integer rowIndex : rowIndexes) {
                removedElements.add(list.get(rowIndex));
            }
            for (AbstractFinancialViewColumnConfig removedElement : removedElements) {
                // Each element is checked against the shrinking list, e.g. removing both of two
                // referable value columns passes the first check for the first one (two remain)
                // but refuses the second once only one is left.
                if (canApplyChange(removedElement, list, removedElements)) {
                    list.remove(removedElement);
                    fireModelChanged();
                }
            }
        }

        /**
         * Column 0 gives the 1-based row number, column 1 the config itself for the type editor,
         * column 2 its visibility flag.
         */
        @Override
        public Object getValue(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return rowIndex + 1;
                case 1:
                    return getList().get(rowIndex);
                case 2:
                    return getList().get(rowIndex).isColumnVisible();
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        /**
         * Applies three kinds of edits: a Boolean toggles visibility, a config object replaces the
         * row, a ColumnType builds a new default config of that type.
         */
        @Override
        public void setValue(int rowIndex, int columnIndex, Object value) {
            List<AbstractFinancialViewColumnConfig> list = getList();
            AbstractFinancialViewColumnConfig currConfig = list.get(rowIndex);

            AbstractFinancialViewColumnConfig newConfig;
            if (value instanceof Boolean) {
                newConfig = currConfig;
                // The flag is flipped relative to the current state rather than set from the
                // passed Boolean, and the existing object is kept.
                newConfig.setColumnVisible(!currConfig.isColumnVisible());
            } else if (value instanceof AbstractFinancialViewColumnConfig) {
                newConfig = (AbstractFinancialViewColumnConfig) value;
            } else {
                ColumnType newColumnType = (ColumnType) value;
                // Picking no type or the row's current type changes nothing, so the row keeps its
                // settings.
                if (newColumnType == null || newColumnType.matches(currConfig)) {
                    return; // nothing to set
                }
                newConfig = newColumnType.createConfig();
                // New diff, percentage and comment columns are pointed at the first value column
                // other than this row, so they have a reference from the start; with none
                // available the reference is null.
                if (newConfig instanceof AbstractDiffFinancialViewColumnConfig) {
                    ValueFinancialViewColumnConfig otherConfig = findOtherValueColumn(rowIndex);
                    ((AbstractDiffFinancialViewColumnConfig) newConfig).setRefValueColumnConfig(otherConfig);
                    ((AbstractDiffFinancialViewColumnConfig) newConfig).setCompValueColumnConfig(otherConfig);
                } else if (newConfig instanceof ValuePercentageFinancialViewColumnConfig) {
                    ValueFinancialViewColumnConfig otherConfig = findOtherValueColumn(rowIndex);
                    ((ValuePercentageFinancialViewColumnConfig) newConfig).setRefValueColumnConfig(otherConfig);
                } else if (newConfig instanceof CommentFinancialViewConfig) {
                    ValueFinancialViewColumnConfig otherConfig = findOtherValueColumn(rowIndex);
                    ((CommentFinancialViewConfig) newConfig).setReferenceColumnConfig(otherConfig);
                }
            }
            // Settings are carried over from the old config through its value map before the swap.
            newConfig.fillByValueMap(currConfig.getValueMap());
            // Visibility toggles skip the check since the row stays the same object; a refused
            // type change returns before the list is touched.
            if (columnIndex != 2 && !canApplyChange(currConfig, list, null)) {
                return;
            }
            // Inserting at rowIndex pushes the old config to rowIndex + 1, which is then removed,
            // so the new config keeps the same position.
            list.add(rowIndex, newConfig);
            list.remove(rowIndex + 1);
            fireModelChanged();
        }

        /**
         * Column 1 uses the format that carries the type combo editor set in bindEditors.
         */
        public LNCellFormat getCellFormat(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return nonTraversableRightFormat;
                case 1:
                    return traversableLeftFormat;
                case 2:
                    return checkboxFormat;
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            throw new UnsupportedOperationException("snh: no empty-row-editing supported!");
        }

        public LNTableCellType getCellType(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return numberCellType;
                case 1:
                    return columnTypeCellType;
                case 2:
                    return visibilityCellType;
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        /**
         * The label is chosen by the rowIndex argument: 1 gives the columns label, 2 the
         * visibility label, anything else empty text.
         */
        @Override
        @NotNull
        public Data getColumnLabel(int rowIndex, int columnIndex) {
            switch (rowIndex) {
                case 1:
                    return UIText.DE("Spalten");
                case 2:
                    return UIText.DE("Sichtbar");
                default:
                    return Text.NIL;
            }
        }

        /**
         * The copy is inserted directly below the original.
         */
        @Override
        public void duplicateRow(int rowIndex) {
            getList().add(rowIndex + 1, getList().get(rowIndex).getCopy());
            fireModelChanged();
        }

        /**
         * Flags the section model as changed before listeners are notified, so every list edit
         * made here marks the section as modified.
         */
        @Override
        protected void fireModelChanged() {
            sectionModel.propHasChanged().set(Boolean.TRUE);
            super.fireModelChanged();
        }

        /**
         * Returns the first value column at an index other than rowIndex, or null if none exists;
         * e.g. for [Value, AbsDiff, Value] and row 0 it returns the column at index 2.
         */
        private ValueFinancialViewColumnConfig findOtherValueColumn(int rowIndex) {
            ValueFinancialViewColumnConfig result = null;
            List<AbstractFinancialViewColumnConfig> list = getList();
            for (int i = 0; i < list.size(); i++) {
                if (i != rowIndex && list.get(i) instanceof ValueFinancialViewColumnConfig) {
                    result = (ValueFinancialViewColumnConfig) list.get(i);
                    break;
                }
            }
            return result;
        }

        /**
         * Shares the combo box model that activate2 and deactivate2 switch, filled with the type
         * list.
         */
        private void bindEditors() {
            typeComboBoxModel.setItemList(typeList);
            typeSelectionField.setModel(typeComboBoxModel);
            typeSelectionField.setRenderer(typeCellRenderer);
            traversableLeftFormat.setCellEditor(typeSelectionField);
        }

        /**
         * Adds a default value column directly after rowIndex and marks the section as changed.
         */
        private void insertDefaultConfigElement2(int rowIndex) {
            getList().add(rowIndex + 1, ValueFinancialViewColumnConfig.getDefaultContainer(
                    FinancialViewConfig.DimensionGridType.FIRST_GRID,
                    DimensionAccess.getInstance().findQueryLegalEntityPartner(),
                    CurrencyClientUtil.findAllTransactionCurrenciesPlaceholder()));
            fireModelChanged();
        }
    }
}
