/*
 * Supplies the table columns of the financial position view: column 0 shows the row node, and
 * every further column maps, shifted by one, to a leaf of a column tree that a view-type-specific
 * generator fills. activate registers listeners on values, dimension data models, comment status,
 * partner usage, the financial view config data model and view-config properties, then builds the
 * tree; deactivate removes the same listener instances. Most changes go through rebuildColumns,
 * which refreshes the config context, regenerates the tree and fires a structure change. Value
 * changes and column-property changes only clear the group cache. Labels, cell formats and widths
 * are delegated to each leaf's Formatter, and comment corner markers are added per cell.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModelEvent;
import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.ValueFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.serveraccess.LEPUsageManager;
import com.calnolio.summa.client.serveraccess.ValueManager;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.IsEmptyRequest;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationSubTotalTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ln.base_data.Translatable;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FinancialMultiDimColumnSupport extends PositionMultiDimColumnSupport implements CommentSupport.CommentStatusListener {

    /**
     * Width key array handed to the superclass constructor; it is the only argument besides the
     * app frame view config.
     */
    private static final String[] sectionColumnWidthKeys = { "financialSectionColumnWidths" };
    /**
     * activate registers refreshListener for each of these view-config properties, so a change to
     * any of them regenerates the whole column tree.
     */
    private static final String[] viewConfigPropertyNames = {
            "viewType",
            "timeLevel",
            "consolidatable",
            "valuationLevel",
            "monthRange",
            "displayCurrency1",
            "transactionCurrency1",
            "legalEntityPartner1",
            "periodicity",
            "financialViewConfig",
            "compareConfiguration",
            "digitAndPeriodViewConfig",
            "compareConsolidatable",
            "compareMonthRange",
            "displayCurrency2",
            "transactionCurrency2",
            "legalEntityPartner2",
            "compareTimeLevel",
            "compareValuationLevel",
            "ledgerGetType"
    };
    /**
     * These properties only clear the column cache and fire a data change. ledgerGetType also
     * appears in the list above, so changing it both rebuilds and refreshes.
     */
    private static final String[] columnPropertyNames = {
            "invertRates",
            "ledgerGetType",
            "columnLabel"
    };

    /**
     * Root of the column tree; its leaves are the value columns, indexed without the node column
     * at table index 0.
     */
    private final GroupList columnGroups = new GroupList();
    /**
     * Dimension objects returned by the generator's last fill; isRowEmptyAsync sends them with
     * every emptiness request, and an empty list turns the split-dimension flag there off.
     */
    private List<DimObject> dimObjects = new ArrayList<>();
    /**
     * Shared context passed to every column, formatter and generator call; built once here from
     * the section, the position model oid and the comment support.
     */
    private final FinancialViewConfigContext viewContext;
    private final CommentSupport commentSupport;

    public FinancialMultiDimColumnSupport(FinancialSection section, long positionModelOid,
            CommentSupport commentSupport) {
        super((ClarkAppFrameViewConfig) section.getExplorerContext().getAppFrameViewConfig(),
                sectionColumnWidthKeys);

        this.commentSupport = commentSupport;
        viewContext = new FinancialViewConfigContext(section, positionModelOid, commentSupport);
    }

    /**
     * Listeners are kept in fields so that deactivate can remove exactly the instances that
     * activate added.
     */
    protected final DataModelListener dataModelListener = event -> rebuildColumns();
    private final LEPUsageManager.LEPUsageListener lepUsageListener = this::rebuildColumns;

    /**
     * Reacts only to tree events with action type 13 whose node equals the financial view config
     * currently selected in the view config; every other change of that data model is ignored.
     */
    private final DataModelListener financialViewConfigListener = event -> {
        if (event.getActionType() == 13 &&
                event instanceof TreeDataModelEvent &&
                Util.equals(((TreeDataModelEvent) event).getTreeDataNode(), getViewConfig().getFinancialViewConfig())) {
            rebuildColumns();
        }
    };

    @Override
    public void activate() {
        super.activate();
        // The context is refreshed before the column tree is filled at the end of this method, so
        // the generator reads current settings.
        viewContext.updateFinancialViewConfig();
        ValueManager.getInstance().addValueListener(valueListener);
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getValuationLevelTreeDataModel(),
                dataModelListener);
        DataModelAccess.addDataModelListener(
                DimensionAccess.getInstance().getValuePercentageDataModel(viewContext.getPositionModelOID()),
                dataModelListener);
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance()
                .getFilteredOrganisationElementDataModel(), dataModelListener);
        commentSupport.addStatusListener(this);
        LEPUsageManager.getInstance().addListener(lepUsageListener);
        DataModelAccess.addDataModelListener(DataModelAccess.get(FinancialViewConfigDMG.class),
                financialViewConfigListener);
        commentSupport.registerListeners();

        // Registered per property name, so a listener fires only for the names in each list.
        for (String property : viewConfigPropertyNames) {
            getViewConfig().getPropertyChangeFacade().addPropertyChangeListener(property, refreshListener);
        }
        for (String property : columnPropertyNames) {
            getViewConfig().getPropertyChangeFacade().addPropertyChangeListener(property, invalidateListener);
        }
        getViewConfig().getPropertyChangeFacade().addPropertyChangeListener("showComments", showCommentsListener);
        // The tree is cleared before the generator fills it, so columns from an earlier fill do
        // not remain.
        columnGroups.clear();
        dimObjects = getGenerator().fillGroupList(columnGroups, viewContext);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        ValueManager.getInstance().removeValueListener(valueListener);
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getValuationLevelTreeDataModel(),
                dataModelListener);
        DataModelAccess.removeDataModelListener(
                DimensionAccess.getInstance().getValuePercentageDataModel(viewContext.getPositionModelOID()),
                dataModelListener);
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance()
                .getFilteredOrganisationElementDataModel(), dataModelListener);
        commentSupport.removeStatusListener(this);
        LEPUsageManager.getInstance().removeListener(lepUsageListener);
        DataModelAccess.removeDataModelListener(DataModelAccess.get(FinancialViewConfigDMG.class),
                financialViewConfigListener);
        commentSupport.unregisterListeners();

        for (String property : viewConfigPropertyNames) {
            getViewConfig().getPropertyChangeFacade().removePropertyChangeListener(property, refreshListener);
        }
        for (String property : columnPropertyNames) {
            getViewConfig().getPropertyChangeFacade().removePropertyChangeListener(property, invalidateListener);
        }
        getViewConfig().getPropertyChangeFacade().removePropertyChangeListener("showComments", showCommentsListener);
    }

    /**
     * Only view type 7, which getGenerator maps to LegalEntityPartnerColumnGenerator, rebuilds
     * here; for other types a view-model change leaves the columns as they are.
     */
    @Override
    public void viewModelChanged() {
        if (getViewConfig().getViewType() == 7) {
            rebuildColumns();
        }
    }

    /**
     * Leaf value columns plus the node column; e.g. 4 generated columns give 5.
     */
    @Override
    public int getColumnCount() {
        return columnGroups.getColumnCount() + 1;
    }

    /**
     * The root level has no label row; e.g. a tree with 3 levels yields 2 label rows.
     */
    @Override
    public int getColumnLabelRowCount() {
        return columnGroups.getLevelCount() - 1;
    }

    /**
     * Only sets the width, if there are columns to handle.
     */
    @Override
    public final void setColumnWidth(ColumnWidthContainer[] columnWidthContainers) {
        if (columnGroups.getColumnCount() > 0) {
            super.setColumnWidth(columnWidthContainers);
        }
    }

    @Override
    public int getColumnLabelSpanning(int level, int column) {
        return getColumnItem(level, column).getColumnCount();
    }

    /**
     * Column 0 shows the unit text only on the bottom label row (level -1) and is blank above it;
     * other columns take the label of their tree item.
     */
    @Override
    public Object getColumnLabel(int level, int column) {
        if (column == 0) {
            return (level == -1) ? viewContext.getUnitUIText() : "";
        }
        return getColumnItem(level, column - 1).getLabel(viewContext).toData();
    }

    /**
     * Uses the topmost label row: with 2 label rows, level -2 maps to tree index 1, just below the
     * root.
     */
    public Object getChartColumnLabel(int column) {
        return column == 0 ? "" : getColumnItem(-getColumnLabelRowCount(), column - 1).getLabel(viewContext).toData();
    }

    /**
     * Column 0 returns the row node itself; other columns ask leaf column-1 for the value.
     */
    public Object getDataItem(MultiDimNode dimNode, int column) {
        if (column == 0) {
            return dimNode;
        } else {
            return columnGroups.getColumn(column - 1).getDataItem(dimNode, viewContext);
        }
    }

    /**
     * Builds an emptiness request for the row's master dim objects against the current column dim
     * objects, with the decimal digits and potence of the digit-and-period config. The result is
     * read directly after isEmpty returns and mapped to byte 2 when empty, 1 otherwise.
     */
    public Object isRowEmptyAsync(MultiDimNode dimNode,
            final IsEmptyRequest.ResultCallback<Boolean> callback) {
        ValueOperator valueOp = viewContext.getValueOperator();
        List<DimObjects> masterDimObjects = viewContext.generateDimObjectsByValueFinancialViewColumnConfigContext(dimNode);
        // The flag is true only when column dim objects exist and the row node does not specify
        // the dimension of the first of them.
        IsEmptyRequest request = new IsEmptyRequest(masterDimObjects, dimObjects, viewContext.getPositionModelOID(), callback,
                !dimObjects.isEmpty() && !dimNode.isSpecified(dimObjects.iterator().next().getDimension()),
                viewContext.getDigitAndPeriodViewConfig().getDecimalDigitType().getDecimalDigits(),
                viewContext.getDigitAndPeriodViewConfig().getViewType().getPotence());
        // For transaction category columns the request also carries one default give type per
        // column dim object, derived from the row's value holder node.
        if(getGenerator() instanceof TransactionCategoryColumnGenerator) {
            List<DimObject> getTypeList = new ArrayList<>(dimObjects.size());
            for (DimObject dimObject : dimObjects) {
                getTypeList.add(viewContext.getDefaultGiveType(dimNode.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders), dimObject, viewContext.getPositionModelOID()));
            }
            request.setGetTypeForSplitUpDimension(getTypeList);
        }
        valueOp.isEmpty(request);
        return request.getResult() ? (byte) 2 : (byte) 1;
    }

    /**
     * Column 0 keeps the superclass width; value columns without a formatter use the shared
     * financial value column width, others the formatter's width scaled by the UI scale context.
     */
    @Override
    public int getColumnWidth(int column, UIScaleContext uiScaleContext) {
        if (column == 0) {
            return super.getColumnWidth(0, uiScaleContext);
        }
        Formatter formatter = columnGroups.getColumn(column - 1).getFormatter();
        if (formatter == null) {
            return viewContext.getFinancialSectionColumnWidths().getFinancialValueColumnWidth();
        }
        return uiScaleContext.scaleValue(formatter.getColumnWidth(viewContext));
    }

    @Override
    public void initCellFormat(LNCellFormat cellFormat, MultiDimNode dimNode, int column, boolean isCellEmpty) {
        if (column == 0) {
            return;
        }
        // The format starts from a reset state before the formatter and the markers below apply
        // their settings.
        cellFormat.reset();
        Column columnItem = columnGroups.getColumn(column - 1);
        Formatter formatter = columnItem.getFormatter();
        if (formatter != null) {
            formatter.initCellFormat(cellFormat, dimNode, viewContext);
        }

        // With more than one label row the leaf's parent group sits at level -2; when this column
        // is that group's last child, border side 3 is drawn black.
        if (getColumnLabelRowCount() > 1) {
            ColumnGroup cg = (ColumnGroup) getColumnItem(-2, column - 1);
            if (cg.getChild(cg.getChildCount() - 1).equals(columnItem)) {
                cellFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);
            }
        }

        // Empty cells of a position that does not show values while expanded render through
        // blankCellFormatter, so nothing is printed.
        if (isCellEmpty && !shouldShowValues(dimNode)) {
            cellFormat.setCellContentFormatter(blankCellFormatter);
        }

        // Comment corner: red when comments are returned for the cell, gray when none are returned
        // but the comment support still reports comments for the wrapper.
        DimObjectsWrapper commentWrapper = getCommentWrapper(dimNode, column);
        if (commentWrapper != null) {
            Collection<CommentContainer> comments = getComments(commentWrapper);
            if (!comments.isEmpty()) {
                cellFormat.setBorderStyle(4, LNCellBorderStyle.RED_CORNER);
            } else if (isCommentVisible(commentWrapper)) {
                cellFormat.setBorderStyle(4, LNCellBorderStyle.GRAY_CORNER);
            }
        }
    }

    /**
     * Returns an empty list when the cell has no comment wrapper, as for column 0, hidden
     * comments, a missing permission or a column kind without a wrapper.
     */
    @Override
    public Collection<CommentContainer> getComments(MultiDimNode dimNode, int column) {
        DimObjectsWrapper commentWrapper = getCommentWrapper(dimNode, column);
        if (commentWrapper != null) {
            return getComments(commentWrapper);
        }

        return Collections.emptyList();
    }

    /**
     * Column 0 has no format; value columns without a formatter get the default format.
     */
    @Override
    public LNCellFormat getColumnFormat(int column) {
        if (column == 0) {
            return null;
        }
        Formatter formatter = columnGroups.getColumn(column - 1).getFormatter();
        if (formatter == null) {
            return MultiDimFormatModel.DEFAULT;
        }
        return formatter.getColumnFormat(viewContext);
    }

    /**
     * With several label rows, the topmost row and any item spanning more than one column get the
     * last-item-of-group style, as does an item that is the last child of its parent at level-1;
     * other items get the plain value label. With one label row the column's formatter decides.
     */
    @Override
    public LNCellFormat getColumnLabelFormat(int level, int column) {
        if (column == 0) {
            return MultiDimFormatModel.NODE_COLUMN_LABEL_EUR;
        }

        ColumnItem item = getColumnItem(level, column - 1);
        if (getColumnLabelRowCount() > 1) {
            if (getColumnLabelRowCount() == Math.abs(level) || item.getColumnCount() > 1) {
                return MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_ITEM_OF_GROUP;
            }
            ColumnGroup cg = (ColumnGroup) getColumnItem(level - 1, column - 1);
            if (cg.getChild(cg.getChildCount() - 1).equals(item)) {
                return MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_ITEM_OF_GROUP;
            }
            return MultiDimFormatModel.VALUE_COLUMN_LABEL;
        }

        Formatter formatter = columnGroups.getColumn(column - 1).getFormatter();
        if (formatter != null) {
            return formatter.getColumnLabelFormat(viewContext);
        }
        return MultiDimFormatModel.VALUE_COLUMN_LABEL;
    }

    /**
     * True for both delta kinds, absolute and relative.
     */
    @Override
    public boolean isDeltaAbsoluteOrRelativeColumn(MultiDimNode dimNode, int column) {
        Column columnItem = columnGroups.getColumn((column == 0) ? column : column - 1);
        return columnItem instanceof DeltaColumn.DeltaAbsColumn || columnItem instanceof DeltaColumn.DeltaRelColumn;
    }

    @Override
    public boolean isDeltaValuepartColumn(MultiDimNode dimNode, int column) {
        if (column == 0) {
            return false;
        }
        return columnGroups.getColumn(column - 1) instanceof DeltaValuepartColumn;
    }

    @Override
    public boolean isCommentColumn(MultiDimNode dimNode, int column) {
        if (column == 0) {
            return false;
        }
        return columnGroups.getColumn(column - 1) instanceof CommentColumn;
    }

    /**
     * The caller must pass a delta column; the cast fails on any other kind, and the assert
     * narrows it to the absolute or relative kind only when assertions are enabled.
     */
    @Override
    public DimObjectsWrapper getDimObjectsWrapperForDeltaColumn(MultiDimNode dimNode, int column) {
        DeltaColumn delta = (DeltaColumn) columnGroups.getColumn(column == 0 ? column : column - 1);
        assert delta instanceof DeltaColumn.DeltaAbsColumn || delta instanceof DeltaColumn.DeltaRelColumn;
        return delta.getDimObjectsWrapper(dimNode, viewContext);
    }

    /**
     * Column 0 defers to the superclass. DimensionColumn leaves return their dims, handed with the
     * row to buildDimensions when a node is given, together with a compare column's own config
     * context; any other column yields null.
     */
    @Override
    public DimObjects getDimensions(MultiDimNode dimNode, int column) {
        if (column == 0) {
            return super.getDimensions(dimNode, 0);
        } else {
            Column col = columnGroups.getColumn(column - 1);
            if (col instanceof DimensionColumn) {
                DimensionColumn dc = (DimensionColumn) col;
                DimObjects dims = dc.getColumnDimensions();
                if (dimNode != null) {
                    ValueFinancialViewColumnConfigContext columnConfigContext = null;
                    if (dc instanceof MasterCompareColumn) {
                        columnConfigContext = ((MasterCompareColumn) dc).getColumnConfigContext();
                    }
                    viewContext.getValueOperator().buildDimensions(dimNode, dims, columnConfigContext);
                }
                return dims;
            } else {
                return null;
            }
        }
    }

    /**
     * Column 0 has no chart support.
     */
    public ChartableSupport getChartableSupport(int column) {
        return column == 0 ? null : columnGroups.getColumn(column - 1).getChartableSupport();
    }

    /**
     * A ColumnReference is judged by its referenced MasterCompareColumn's dims; other columns and
     * references without a target are never hidden.
     */
    @Override
    public final boolean isHideColumnIfZero(int column) {
        Column col = getColumnAt(column);
        if (col instanceof DimensionColumn) {
            return hideColumn(((DimensionColumn) col).getColumnDimensions());
        } else if (col instanceof ColumnReference) {
            MasterCompareColumn referenceColumn = ((ColumnReference) col).getReferenceColumn();
            if (referenceColumn != null) {
                return hideColumn(((DimensionColumn) referenceColumn).getColumnDimensions());
            }
        }
        return false;
    }

    @Override
    public boolean hideSpannedColumns() {
        return false;
    }

    public FinancialViewConfigContext getColumnContext() {
        return viewContext;
    }

    /**
     * Any comment status change regenerates the whole column tree.
     */
    @Override
    public void commentStatusChanged() {
        rebuildColumns();
    }

    /**
     * Comments are only fetched when the position model can handle comments and the master value
     * holder's object id is at least 0; e.g. an id of -1 yields an empty list.
     */
    public Collection<CommentContainer> getComments(DimObjectsWrapper commentWrapper) {
        if (StatisticsUtil.canHandleComments(viewContext.getPositionModelOID()) &&
                commentWrapper.getMasterValueHolder().getObjectID() >= 0) {
            return commentSupport.getComments(commentWrapper);
        } else {
            return Collections.emptyList();
        }
    }

    @Nullable
    @Override
    public List<AbstractFinancialViewColumnConfig> getColumnConfigs() {
        return viewContext.getColumnConfigs();
    }

    /**
     * True in any of four cases: a consolidatable that is not a subtotal while organisation
     * elements are hidden, a subtotal while consolidation sums are hidden, a valuation level that
     * is not a group while valuation levels are hidden, or any legal entity partner while partners
     * are hidden.
     */
    protected boolean hideColumn(DimObjects dims) {
        HideElementsConfiguration hideConfig = getViewConfig().getHideElementsConfiguration();
        return dims.contains(SummaKeys.Constants.Dimension.Consolidatables) && hideConfig.isHideOrganisationElements() &&
                !(dims.getObject(SummaKeys.Constants.Dimension.Consolidatables) instanceof OrganisationSubTotalTreeDataNode)
                ||
                dims.contains(SummaKeys.Constants.Dimension.Consolidatables) && hideConfig.isHideConsolidationSums() &&
                        dims.getObject(SummaKeys.Constants.Dimension.Consolidatables) instanceof OrganisationSubTotalTreeDataNode
                ||
                dims.contains(SummaKeys.Constants.Dimension.ValuationLevels) && hideConfig.isHideValuationLevels() &&
                        !(dims.getObject(SummaKeys.Constants.Dimension.ValuationLevels) instanceof ValuationLevelGroupTreeDataNode)
                ||
                dims.contains(SummaKeys.Constants.Dimension.LegalEntityPartner) && hideConfig.isHideLegalEntityPartners();
    }

    /**
     * Stores a width set on a value column: through the column's formatter, or as the shared value
     * column width when it has none.
     */
    @Override
    protected void setColumnWidth(int column, int scaledWidth) {
        Formatter formatter = columnGroups.getColumn(column - 1).getFormatter();
        if (formatter != null) {
            formatter.setColumnWidth(viewContext, scaledWidth);
        } else {
            viewContext.setValueColumnWidth(scaledWidth);
        }
    }


    /**
     * View type 1 gives periods, 2 and 5 consolidatables (flag false and true), 4 single profit
     * center, 6 valuation levels and 7 legal entity partners; any other value falls back to
     * periods. Each call creates a new generator.
     */
    protected ColumnGenerator getGenerator() {
        final int viewType = getViewConfig().getViewType();
        if (viewType == 1) {
            return new PeriodColumnGenerator();
        } else if (viewType == 2) {
            return new ConsolidatableColumnGenerator(false);
        } else if (viewType == 5) {
            return new ConsolidatableColumnGenerator(true);
        } else if (viewType == 4) {
            return new SingleProfitCenterViewColumnGenerator();
        } else if (viewType == 6) {
            return new ValuationLevelColumnGenerator();
        } else if (viewType == 7) {
            return new LegalEntityPartnerColumnGenerator();
        }

        return new PeriodColumnGenerator();
    }

    /**
     * Levels are negative and counted up from the leaves: with 3 levels, -1 addresses tree index 2
     * (leaves) and -2 index 1.
     */
    public ColumnItem getColumnItem(int level, int column) {
        return columnGroups.getColumnItem(getLevelIndex(level), column);
    }

    /**
     * Takes a raw leaf index, without the node-column offset that the table-facing methods
     * subtract.
     */
    Column getColumnAt(int index) {
        return columnGroups.getColumn(index);
    }

    private int getLevelIndex(int level) {
        return columnGroups.getLevelCount() + level;
    }

    private boolean isCommentVisible(DimObjectsWrapper wrapper) {
        return StatisticsUtil.canHandleComments(viewContext.getPositionModelOID()) && commentSupport.hasComments(wrapper);
    }

    /**
     * Clears cached column data and fires a data change; the column structure stays as it is.
     */
    private void refreshData() {
        columnGroups.invalidateCache();
        fireDataChanged();
    }

    /**
     * Same cache clearing, but fires a tree data change; used for value changes.
     */
    private void refreshTreeData() {
        columnGroups.invalidateCache();
        fireTreeDataChanged();
    }

    /**
     * The context is updated before the generator reads it, the tree is emptied before refilling,
     * and the structure change fires last so listeners see the complete new tree.
     */
    private void rebuildColumns() {
        viewContext.updateFinancialViewConfig();
        columnGroups.clear();
        dimObjects = getGenerator().fillGroupList(columnGroups, viewContext);
        fireStructureChanged();
    }

    /**
     * Only value-holder rows whose view is a PositionTreeDataNode can suppress values; every other
     * row shows them.
     */
    private boolean shouldShowValues(MultiDimNode node) {
        if (node.getViewNode().getDimension() == SummaKeys.Constants.Dimension.ValueHolders) {
            IdentifiableViewDimNode ivdn = (IdentifiableViewDimNode) node.getViewNode();
            if (ivdn.getIdentifiableView() instanceof PositionTreeDataNode) {
                return ((PositionTreeDataNode) ivdn.getIdentifiableView()).isShowValuesWhileExpanded();
            }
        }
        return true;
    }

    /**
     * Needs a value column, comments switched on and the show-comment permission; delta columns
     * use their own wrapper, master/compare columns theirs, and all other cases give null.
     */
    private DimObjectsWrapper getCommentWrapper(MultiDimNode dimNode, int column) {
        if (column > 0 && getViewConfig().shouldShowComments() &&
                com.calnolio.permission.SecurityManager.current()
                        .hasPermission(SummaPermissions.AccountPermissions.SHOW_COMMENT)) {
            if (isDeltaAbsoluteOrRelativeColumn(dimNode, column)) {
                return getDimObjectsWrapperForDeltaColumn(dimNode, column);
            } else {
                Column columnItem = getColumnAt(column - 1);
                if (columnItem instanceof MasterCompareColumn) {
                    return ((MasterCompareColumn) columnItem).getDimObjectsWrapper(dimNode, viewContext);
                }
            }
        }
        return null;
    }

    // View configuration changes that require rebuilding the columns.
    private final PropertyChangeListener refreshListener = event -> rebuildColumns();

    /**
     * Used for column properties, where the tree stays but cached cell data is stale.
     */
    private final PropertyChangeListener invalidateListener = event -> refreshData();

    /**
     * Both arguments are ignored; any value change refreshes the tree data.
     */
    private final ValueManager.Listener valueListener = (dataNode, dimObjectsWrapper) -> refreshTreeData();

    /**
     * Rebuilds only when the event is for showComments, the single property it is registered for.
     */
    private final PropertyChangeListener showCommentsListener = e -> {
        if (e.getPropertyName().equals("showComments")) {
            rebuildColumns();
        }
    };

    /**
     * Prints every value as an empty string while the rest of the cell format is kept.
     */
    private static final LNCellContentFormatter blankCellFormatter = new DefaultLNCellContentFormatter() {
        private static final String emptyText = "";

        @Override
        public String toString(Object obj) {
            return emptyText;
        }
    };

    /**
     * Root of the column tree; its label is NIL because the root level is not shown as a label
     * row.
     */
    public static class GroupList extends ColumnGroup {
        @Override
        @NotNull
        public Translatable getLabel(FinancialViewConfigContext cfgcontext) {
            return UIText.NIL;
        }

        @Override
        public void clear() {
            super.clear();
        }
    }

}
