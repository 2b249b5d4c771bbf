/*
 * Builds the LNCellFormat for each column and cell of a form table. A cell's base format is a
 * shared style picked from its row format type, or a left default. Column border, background and
 * alignment are layered on top, then the cell's alignment, foreground, editor and tooltip corner;
 * the format is cloned before each change. attach() must run first: it sets the view context, the
 * form and the ledger oids, and listens for "financialArea" changes that recompute the oids and
 * reconfigure cached editors. Cell editors are built lazily, one per distinct Editor.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.combobox.AdditionalSelectionHandler;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.CellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.Form;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.TooltipCellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.ConsolidationEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.format.ColumnFormat;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormRowLabelColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormRowLabelColumn;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_util.ArrayUtil;
import ln.base_util.Util;

/**
 * Holds per-form state between attach() calls; the cell-format methods read the view context and
 * ledger oids that attach() sets.
 */
class FormCellFormatter {

    /**
     * One cell editor is shared by every cell whose Editor is equal, so a cached field keeps its
     * settings across cells. attach() clears the cache, and onFinancialAreaChanged() updates the
     * account, accounting-area and consolidation-area fields held here.
     */
    private Map<Editor, LNCellEditor> editorCache = new HashMap<Editor, LNCellEditor>();
    /**
     * Read only by additionalSelectionHandler, so multi-selections go to the form set by the
     * latest attach().
     */
    private Form form;
    /**
     * Passed to CellMetaData.getFormat; it stays null until setValueContext() is called.
     */
    private FormValueContext valueContext;
    /**
     * Set by attach(); it supplies edit and design mode, the current financial area and the detail
     * panel context used in getLedgerOids().
     */
    private FormViewContext viewContext;
    /**
     * Comes from the constructor; its app frame view config is what initialises account selection
     * fields.
     */
    private DetailPanelContext detailPanelContext;
    /**
     * Recomputed on every financial area change; used to configure account fields and to seed
     * their tab visibility.
     */
    private long[] ledgerOids;
    /**
     * Casts the new value to FinancialAreaTreeDataNode, so any other value type for this property
     * would fail with a ClassCastException.
     */
    private PropertyChangeListener financialAreaListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("financialArea")) {
                onFinancialAreaChanged((FinancialAreaTreeDataNode) evt.getNewValue());
            }
        }
    };
    /**
     * form is read on each call rather than captured, so a cached field forwards to whichever form
     * is current.
     */
    private AdditionalSelectionHandler additionalSelectionHandler = new AdditionalSelectionHandler() {

        @Override
        public void handleAdditionalSelection(Object first, Collection<Object> collection) {
            form.getAdditionalTreeSelectionHandler().handleAdditionalSelection(first, collection);
        }
    };

    FormCellFormatter(DetailPanelContext dpc) {
        this.detailPanelContext = dpc;
    }

    /**
     * Clears the cache first because its editors were configured against the previous view context
     * and financial area. Removing the listener from the old view context stops a former form from
     * reconfiguring this formatter's editors.
     */
    void attach(FormViewContext viewContext, Form form) {
        editorCache.clear();
        if (this.viewContext != null) {
            this.viewContext.getPropertyChangeFacade().removePropertyChangeListener(
                    "financialArea",
                    financialAreaListener);
        }
        // viewContext must be assigned before the call below, because getLedgerOids() reads its
        // detail panel context.
        this.viewContext = viewContext;
        this.viewContext.getPropertyChangeFacade().addPropertyChangeListener(
                "financialArea",
                financialAreaListener);

        this.form = form;
        // The cache is empty at this point, so this call only computes ledgerOids for the new
        // area.
        onFinancialAreaChanged(this.viewContext.getFinancialArea());
    }

    void setValueContext(FormValueContext valueContext) {
        this.valueContext = valueContext;
    }

    /**
     * Row-label columns start from a clone of the left template; other columns start from an empty
     * LNCellFormat. Passing true skips the column alignment, so column alignment reaches only cell
     * formats.
     */
    LNCellFormat createColumnFormat(Column column) {
        LNCellFormat cellFormat;
        if (column instanceof PeriodFormRowLabelColumn || column instanceof ProfitCenterFormRowLabelColumn) {
            cellFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
        } else {
            cellFormat = new LNCellFormat();
        }
        return applyColumnFormat(cellFormat, column, true);
    }

    /**
     * For example, a column without isUseRowFormat in a row without isUseAlways gets leftFormat.
     * Otherwise the row's type picks the style, such as FORMAT_TYPE_SUM giving rightFormat. The
     * base returned is a shared static instance, so both apply steps clone before any change.
     */
    public LNCellFormat getCellFormat(Cell cell) {
        RowFormat rowFormat = cell.getRow().getRowFormat();
        ColumnFormat columnFormat = cell.getColumn().getColumnFormat();

        LNCellFormat result;
        if (columnFormat.isUseRowFormat() || rowFormat.isUseAlways()) {
            result = FormStyles.rowFormatOf(rowFormat.getRowFormatType());
        } else {
            result = FormStyles.leftFormat;
        }
        return applyCellFormat(applyColumnFormat(result, cell.getColumn(), false), cell);
    }

    /**
     * Each change clones the current format first, so a shared FormStyles instance is never
     * changed; two changes produce two clones in a row. The right border style goes into border
     * slot 3.
     */
    private LNCellFormat applyColumnFormat(LNCellFormat format, Column column, boolean useDefHorizAlig) {
        ColumnFormat columnFormat = column.getColumnFormat();
        if (columnFormat.getRightBorderStyle() != ColumnFormat.NOT_SET) {
            format = format.cloneFormat();
            format.setBorderStyle(3, FormStyles.borderStyleOf(columnFormat.getRightBorderStyle()));
        }
        if (columnFormat.getBackground() != ColumnFormat.NOT_SET) {
            format = format.cloneFormat();
            format.setBackground(FormStyles.backgroundOf(columnFormat.getBackground()));
        }
        // Alignment is copied only when it is set and differs from the current one, which avoids a
        // needless clone.
        if (!useDefHorizAlig && columnFormat.getAlignment() != ColumnFormat.NOT_SET_ALIGNMENT && columnFormat.getAlignment() != format.getHorizontalAlignment()) {
            format = format.cloneFormat();
            format.setHorizontalAlignment(columnFormat.getAlignment());
        }
        return format;
    }

    /**
     * A cell without metadata keeps the row and column format unchanged.
     */
    private LNCellFormat applyCellFormat(LNCellFormat format, Cell cell) {
        CellMetaData metaData = cell.getMetaData();
        if (metaData == null) {
            return format;
        }
        CellFormat cellFormat = metaData.getFormat(cell, valueContext);
        if (cellFormat.getAlignment() != CellFormat.NOT_SET_ALIGNMENT && cellFormat.getAlignment() != format.getHorizontalAlignment()) {
            format = format.cloneFormat();
            format.setHorizontalAlignment(cellFormat.getAlignment());
        }
        if (cellFormat.getForeground() != CellFormat.FOREGROUND_STANDARD) {
            format = format.cloneFormat();
            format.setForeground(FormStyles.foregroundOf(cellFormat.getForeground()));
        }
        // An editor is set only in edit mode and only where the metadata has one. Design columns
        // get an editor only in design mode; for example, edit mode on, design mode off and a
        // design column give no editor.
        if (viewContext.isEditMode() && (viewContext.isDesignMode() || !cell.getColumn().isDesignColumn()) && metaData.getEditor(cell) != null) {
            format = format.cloneFormat();
            format.setCellEditor(createCellEditor(metaData.getEditor(cell)));
        }

        // A non-null tooltip marks the cell with a red corner in border slot 4.
        if ((metaData instanceof TooltipCellMetaData) && ((TooltipCellMetaData) metaData).getTooltip(cell) != null) {
            format = format.cloneFormat();
            format.setBorderStyle(4, LNCellBorderStyle.RED_CORNER);
        }
        return format;
    }

    /**
     * The cache is a HashMap, so lookup relies on Editor's equals and hashCode. Cells whose
     * editors are equal get the same field instance. Each branch configures its field against the
     * current financial area and ledger oids, and any editor type not handled here throws.
     */
    private LNCellEditor createCellEditor(Editor editor) {
        LNCellEditor result = editorCache.get(editor);
        if (result != null) {
            return result;
        }
        if (editor instanceof AccountPositionEditor) {
            // The tab properties are read from the user view config, or created empty if absent.
            // They are filled in for the current ledgers and written back under the same key.
            ClarkUserViewConfig viewConfig = (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();
            TreeSelectionField.TabPopupProperties tabProps = viewConfig.getTabProperties("accountSelectionFieldTabVisibility");
            if (tabProps == null) {
                tabProps = new TreeSelectionField.TabPopupProperties();
            }
            updateTabVisibility(tabProps);
            viewConfig.setTabProperties("accountSelectionFieldTabVisibility", tabProps);

            AccountPositionEditor accountEdit = (AccountPositionEditor) editor;
            AccountSelectionField accountField = new AccountSelectionField();
            accountField.initSelectionField(
                    (ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig(),
                    AccountSelectionFieldConfig.create(ledgerOids, true, true),
                    accountEdit.getAccountSelectionFieldValidator());
            // Binds the field to the financial area current at creation; onFinancialAreaChanged()
            // rebinds it later.
            accountField.setConsolidatable(viewContext.getFinancialArea());
            if (accountEdit.isAllowMultipleSelection()) {
                accountField.setAdditionalSelectionHandler(additionalSelectionHandler);
            }
            result = accountField;
        } else if (editor instanceof ConsolidationEditor) {
            ConsolidationEditor consolidationEditor = (ConsolidationEditor) editor;
            if (consolidationEditor.isUseConsolidationHierarchy()) {
                OrganisationElementSelectionField orgElemField = new OrganisationElementSelectionField();
                // This combination is rejected with an exception, so no field is cached for it.
                if (consolidationEditor.isOnlyProfitCentersOfFinancialArea()) {
                    throw new UnsupportedOperationException("Not implemented!");
                } else {
                    // The filter config depends on whether isFC2Enabled() is true.
                    if (ConsolidatableElementClientUtil.isFC2Enabled()) {
                        orgElemField.initSelectionField(OrganisationElementSelectionFieldConfig.AREA_OR_UNIT_FILTERED);
                    } else {
                        orgElemField.initSelectionField(OrganisationElementSelectionFieldConfig.LEGAL_ENTIY_OR_BUSINESS_UNIT_FILTERED);
                    }
                }
                if (consolidationEditor.isAllowMultipleSelection()) {
                    orgElemField.setAdditionalSelectionHandler(additionalSelectionHandler);
                }
                result = orgElemField;
            } else {
                // An accounting-area workspace gets an accounting-area field. Any other workspace
                // type gets a consolidation-area field rooted at the current area.
                if (viewContext.getFinancialArea().getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE) {
                    AccountingAreaSelectionField rootField = new AccountingAreaSelectionField();
                    rootField.initSelectionField(AccountingAreaSelectionFieldConfig.ACCOUNTING_AREA_OR_BUSINESS_UNIT_OR_NULL);
                    if (consolidationEditor.isOnlyProfitCentersOfFinancialArea()) {
                        // The root is set only for editors limited to the financial area's profit
                        // centers. onFinancialAreaChanged() applies the same rule on later
                        // changes, using getRootConsolidatable().
                        rootField.setRootConsolidatable(viewContext.getFinancialArea());
                    }
                    if (consolidationEditor.isAllowMultipleSelection()) {
                        rootField.setAdditionalSelectionHandler(additionalSelectionHandler);
                    }
                    result = rootField;
                } else {
                    FinancialAreaSelectionField groupField = FinancialAreaSelectionField.createForConsolidationArea();
                    groupField.init(FinancialAreaSelectionFieldConfig.createWithConsolidationAreaRoot(
                            FinancialAreaSelectionFieldConfig.ConsolidationAreaSelectionFieldType.CONSOLIDATION_AREA_OR_CONSOLIDATION_UNIT,
                            viewContext.getFinancialArea(),
                            UIText.NIL,
                            FinancialAreaSelectionFieldConfig.NullableType.IS_ALLOWED));
                    if (consolidationEditor.isAllowMultipleSelection()) {
                        groupField.setAdditionalSelectionHandler(additionalSelectionHandler);
                    }
                    result = groupField;
                }
            }
        } else if (Util.equals(editor, Editor.TRANSACTIONTYPE_EDITOR)) {
            result = new TransactionTypeSelectionField();
        } else if (Util.equals(editor, Editor.LEGALENTITYPARTNER_ONLY_EDITOR)) {
            LegalEntityPartnerSelectionField lep = new LegalEntityPartnerSelectionField(LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_QUERY_OR_DEFAULT_OR_NULL);
            lep.initSelectionField(new DefaultSelectionModel());
            result = lep;
        } else if (Util.equals(editor, Editor.LEGALENTITYPARTNER_OR_GROUP_EDITOR)) {
            LegalEntityPartnerSelectionField lep = new LegalEntityPartnerSelectionField(LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_QUERY_OR_DEFAULT_OR_GROUP);
            lep.initSelectionField(new DefaultSelectionModel());
            result = lep;
        } else if (Util.equals(editor, Editor.STRING_EDITOR)) {
            result = new StringField();
        } else if (editor instanceof ValueEditor) {
            ValueEditor valueEdit = (ValueEditor) editor;
            if (valueEdit.isPercentage()) {
                result = new PercentageNumberField();
            } else {
                result = new FormattedNumberField();
            }
            editorCache.put(editor, result);
            return result;
        } else {
            // Nothing is cached for an unknown editor, so each later call for it throws again.
            throw new IllegalArgumentException("Unknown Editor: " + editor);
        }
        editorCache.put(editor, result);
        return result;
    }
    
    /**
     * Only ledgers without an entry get a default, so visibility already stored in the user view
     * config is kept. For example, a ledger that is not a statistic book gets visible true, and a
     * statistic book that is not a sub-ledger gets false.
     */
    private void updateTabVisibility(TreeSelectionField.TabPopupProperties tabProps) {
        // The String.valueOf of each oid is the key; ledgerOids must already be set by attach().
        for(long ledgerOID : ledgerOids){
            String key = String.valueOf(ledgerOID);
            if(!tabProps.contains(key)){
                // statistic books and mirrors start hidden unless they are sub-ledgers
                tabProps.setVisible(key, !StatisticsUtil.isStatisticBookOrSpiegel(ledgerOID) || StatisticsUtil.isSubLedger(ledgerOID));
            }
        }
    }

    /**
     * The oids are refreshed before the loop, so editors created later use the new area. Cached
     * fields are reconfigured in place rather than rebuilt. Organisation-element,
     * transaction-type, partner, string and number fields are left as they are.
     */
    private void onFinancialAreaChanged(FinancialAreaTreeDataNode financialArea) {
        ledgerOids = getLedgerOids(financialArea);
        for (Map.Entry<Editor, LNCellEditor> entry : editorCache.entrySet()) {
            LNCellEditor editor = entry.getValue();
            if (editor instanceof AccountSelectionField) {
                AccountSelectionField accountField = (AccountSelectionField) editor;
                accountField.setConsolidatable(financialArea);
            } else if (editor instanceof AccountingAreaSelectionField
                    && ((ConsolidationEditor) entry.getKey()).isOnlyProfitCentersOfFinancialArea()) {
                AccountingAreaSelectionField rootAccountingAreaField = (AccountingAreaSelectionField) editor;
                // getRootConsolidatable() may return null when the user lacks the permission it
                // checks.
                rootAccountingAreaField.setRootConsolidatable(getRootConsolidatable(financialArea));
            } else if (editor instanceof FinancialAreaSelectionField) {
                // The consolidation-area field is rooted at the new area, as createCellEditor()
                // roots it.
                ((FinancialAreaSelectionField) editor).init(FinancialAreaSelectionFieldConfig.createWithConsolidationAreaRoot(
                        FinancialAreaSelectionFieldConfig.ConsolidationAreaSelectionFieldType.CONSOLIDATION_AREA_OR_CONSOLIDATION_UNIT,
                        financialArea,
                        UIText.NIL,
                        FinancialAreaSelectionFieldConfig.NullableType.IS_ALLOWED));
            }
        }
    }

    /**
     * An accounting area yields the ledgers read around its general ledger merged with all
     * statistic books. A consolidation area yields only the statistic books. Any other node,
     * including null, throws IllegalArgumentException.
     */
    long[] getLedgerOids(FinancialAreaTreeDataNode financialArea) {
        if (financialArea instanceof AccountingAreaTreeDataNode) {
            return ArrayUtil.mergeArrays(
                    StatisticsUtil.readSurroundingLedgerOIDs(financialArea.getGeneralLedgerOID(), viewContext.getDetailPanelContext()),
                    StatisticsUtil.getAllStatisticBooksOIDs());
        } else if (financialArea instanceof ConsolidationAreaTreeDataNode) {
            return StatisticsUtil.getAllStatisticBooksOIDs();
        } else {
            throw new IllegalArgumentException("snh: FinancialAreaTreeDataNode can only be AccountingAreaTreeDataNode or ConsolidationAreaTreeDataNode!");
        }
    }

    /**
     * Returns the area's consolidatable only if the current SecurityManager grants the permission
     * built for its object ID; otherwise it returns null. A workspace type other than these two
     * throws IllegalStateException.
     */
    private IdentifiableView getRootConsolidatable(FinancialAreaTreeDataNode financialArea) {
        ConsolidatableWorkspaceType consolidatableWsType = financialArea.getConsolidatableWorkspaceType();
        if (consolidatableWsType == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE) {
            AccountingAreaDataModel dataModel = DimensionAccess.getInstance().getAccountingAreaDataModel();
            if (com.calnolio.permission.SecurityManager.current().hasPermission(dataModel.createPermission(financialArea.getObjectID(), false))) {
                return dataModel.getConsolidatable(financialArea.getObjectID());
            } else {
                return null;
            }
        } else if (consolidatableWsType == ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE) {
            ConsolidationAreaDataModel dataModel = DimensionAccess.getInstance().getConsolidationAreaDataModel();
            if (com.calnolio.permission.SecurityManager.current().hasPermission(dataModel.createPermission(financialArea.getObjectID(), false, true))) {
                return dataModel.getConsolidationArea(financialArea.getObjectID());
            } else {
                return null;
            }
        }
        throw new IllegalStateException("snh: Unknown ConsolidatableWorkspaceType " + consolidatableWsType);
    }

    /**
     * Holds style instances cloned once from factory templates and adjusted in the static block.
     * The lookup methods return these instances themselves, so callers must clone before changing
     * them, as applyColumnFormat and applyCellFormat do.
     */
    private static class FormStyles {

        /**
         * Also the fallback base in getCellFormat when the row format is not used.
         */
        private static final LNCellFormat leftFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
        private static final LNCellFormat rightFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_RIGHT.cloneFormat();
        private static final LNCellFormat leftBorderFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
        private static final LNCellFormat boldLeftFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
        private static final LNCellFormat boldGrayFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
        private static final LNCellFormat totalSumRightFormat = LNCellFormatFactory.FORMAT_ROW_TOTAL_SUM_RIGHT.cloneFormat();
        private static final LNCellFormat blueTitleFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_RIGHT.cloneFormat();

        static {
            rightFormat.setBorderStyle(0, LNCellBorderStyle.BLACK);
            rightFormat.setBorderStyle(1, LNCellBorderStyle.BLACK_THICK);
            rightFormat.setTraversable(true);
            leftFormat.setTraversable(true);

            blueTitleFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_DARK_BLUE);
            blueTitleFormat.setFont(LookAndFeel.FONT_TITLE_ITALIC);
            blueTitleFormat.setBorderStyle(1, LNCellBorderStyle.FORM_PANEL_BLUE_THICK);
            blueTitleFormat.setTraversable(true);

            leftBorderFormat.setBorderStyle(1, LNCellBorderStyle.BLACK);
            leftBorderFormat.setTraversable(true);

            boldLeftFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
            boldLeftFormat.setTraversable(true);

            boldGrayFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
            boldGrayFormat.setBorderStyle(1, LNCellBorderStyle.LIGHT_GRAY);
            boldGrayFormat.setTraversable(true);

            totalSumRightFormat.setTraversable(true);
        }

        /**
         * Maps each RowFormat type constant to its shared style. An unknown type throws instead of
         * falling back to a default.
         */
        private static LNCellFormat rowFormatOf(int rowFormatType) {
            if (rowFormatType == RowFormat.FORMAT_TYPE_DEFAULT) {
                return leftFormat;
            }
            if (rowFormatType == RowFormat.FORMAT_TYPE_ITALIC_BLUE) {
                return blueTitleFormat;
            }
            if (rowFormatType == RowFormat.FORMAT_TYPE_SUM) {
                return rightFormat;
            }
            if (rowFormatType == RowFormat.FORMAT_TYPE_TOTAL_SUM) {
                return totalSumRightFormat;
            }
            if (rowFormatType == RowFormat.FORMAT_TYPE_UNDERLINED) {
                return leftBorderFormat;
            }
            if (rowFormatType == RowFormat.FORMAT_TYPE_BOLD) {
                return boldLeftFormat;
            }
            if (rowFormatType == RowFormat.FORMAT_TYPE_SUB_TITLE) {
                return boldGrayFormat;
            }
            throw new IllegalArgumentException("Unknown rowFormatType: " + rowFormatType);
        }

        /**
         * Maps a column border constant to a cell border style; for example, BORDER_BLUE_THICK
         * gives DARK_BLUE_THICK. Unknown values throw.
         */
        private static LNCellBorderStyle borderStyleOf(int borderStyleType) {
            if (borderStyleType == ColumnFormat.BORDER_BLACK) {
                return LNCellBorderStyle.BLACK;
            }
            if (borderStyleType == ColumnFormat.BORDER_BLUE_THICK) {
                return LNCellBorderStyle.DARK_BLUE_THICK;
            }
            if (borderStyleType == ColumnFormat.BORDER_BLACK_THICK) {
                return LNCellBorderStyle.BLACK_THICK;
            }
            if (borderStyleType == ColumnFormat.BORDER_BLASS_BLAU) {
                return LNCellBorderStyle.BORDER_BLUE;
            }
            throw new IllegalArgumentException("Unknown BorderStyle: " + borderStyleType);
        }

        /**
         * Maps a column background byte to a cell background; for example, BACKGROUND_LIGHT_BLUE
         * gives UNIQUE_GREY_BLUE. Unknown values throw.
         */
        private static LNCellBackground backgroundOf(byte background) {
            if (background == ColumnFormat.BACKGROUND_GREEN) {
                return LNCellBackground.UNIQUE_GREEN;
            }
            if (background == ColumnFormat.BACKGROUND_LIGHT_GRAY) {
                return LNCellBackground.UNIQUE_LIGHT_GREY;
            }
            if (background == ColumnFormat.BACKGROUND_PATTERN_GRAY) {
                return LNCellBackground.PATTERN_GRAY;
            }
            if (background == ColumnFormat.BACKGROUND_LIGHT_BLUE) {
                return LNCellBackground.UNIQUE_GREY_BLUE;
            }
            throw new IllegalArgumentException("Unknown Background: " + background);
        }

        /**
         * FOREGROUND_INVALID is the only foreground handled and becomes red. FOREGROUND_STANDARD
         * is filtered out by applyCellFormat before this is called, and any other value throws.
         */
        private static Color foregroundOf(byte foreground) {
            if (foreground == CellFormat.FOREGROUND_INVALID) {
                return LookAndFeel.COLOR_FOREGROUND_RED;
            }
            throw new IllegalArgumentException("Unknown Foreground: " + foreground);
        }
    }
}
