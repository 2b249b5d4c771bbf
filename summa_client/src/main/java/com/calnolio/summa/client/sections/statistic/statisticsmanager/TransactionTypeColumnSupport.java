/*
 * Lays out one checkbox column per transaction type after the name column 0, ordered by
 * transaction category, then type group, then type, with each type appearing once and query types
 * left out. rebuildColumns recomputes the type list and the group and category end markers from
 * TransactionTypeHandler. It runs on construction and before every structure or data change
 * notification, and while active a listener on the transaction type model triggers a structure
 * change. initCellFormat shows an assignment checkbox only where a node's transaction category
 * fits the column's type, and getColumnFormat draws group and category boundaries from the stored
 * markers.
 */
package com.calnolio.summa.client.sections.statistic.statisticsmanager;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_util.Util;

final class TransactionTypeColumnSupport extends StatisticModelColumnSupport {

    /**
     * Index i holds the type shown in column i + 1.
     */
    private final List<TransactionTypeTreeDataNode> transactionTypeNodes = new ArrayList<>();
    /**
     * Maps a column number to TRUE when it ends a type group and to FALSE when it ends a category;
     * other columns have no entry.
     */
    private final Map<Integer, Boolean> groupEndFlags = new HashMap<>();
    private int columnCount;
    /**
     * Stays null until the first cell that qualifies for a checkbox; from then on it is the
     * template that later checkbox cells copy through format.init.
     */
    private LNCellFormat checkBoxFormat;
    private final DataModelListener dataModelListener = new DataModelListener() {
        @Override
        public void dataModelChanged(DataModelEvent dataModelEvent) {
            fireStructureChanged();
        }
    };

    public TransactionTypeColumnSupport(ClarkAppFrameViewConfig viewConfig) {
        super(viewConfig);
        rebuildColumns();
    }

    @Override
    public int getColumnCount() {
        // Adds one for the name column 0.
        return columnCount + 1;
    }

    @Override
    public void activate() {
        super.activate();
        DataModelAccess.addDataModelListener(TransactionTypeHandler.getInstance().getTransactionTypeModel(), dataModelListener);
        // Rebuilds right after registering, so changes made while inactive are picked up.
        fireStructureChanged();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        DataModelAccess.removeDataModelListener(TransactionTypeHandler.getInstance().getTransactionTypeModel(), dataModelListener);
    }

    @Override
    public Object getColumnLabel(int column, int row) {
        if (row == 0) {
            return null;
        }
        return transactionTypeNodes.get(row - 1).getName();
    }

    @Override
    public long getTransactionTypeOID(int column) {
        return getTransactionTypeNode(column).getObjectID();
    }

    @Override
    public void initCellFormat(LNCellFormat format, MultiDimNode node, int column, boolean isSpanned) {
        // Column 0 is the name column and keeps the format it was given.
        if (column == 0) {
            return;
        }
        TransactionTypeTreeDataNode tNode = getTransactionTypeNode(column);

        IdentifiableView transactionCategory = StatisticModelAssignmentUtilities.getTransactionCategory(node);
        // A checkbox appears only for a real account or position that has a transaction category,
        // and only in columns whose type belongs to that category or is the default type.
        if (StatisticModelAssignmentUtilities.isRealAccountOrPosition(node) && transactionCategory != null &&
                (Util.equals(StatisticModelAssignmentUtilities.getTransactionTypeCategory(tNode), transactionCategory) ||
                        tNode.isDefaultTransactionType())) {
            // The first qualifying cell sets up its own format and caches the returned clone; each
            // later one copies the cached template instead of repeating the setup.
            if (checkBoxFormat == null) {
                checkBoxFormat = initCheckBoxFormat(format);
            } else {
                format.init(checkBoxFormat);
            }

            // The copied template always carries the editor, so the disabled state recorded
            // through setFormatEnabled must be applied afterwards, per cell.
            if (isFormatDisabled(node, tNode.getObjectID())) {
                setEnableCellEditor(format, false);
            } else {
                setEnableCellEditor(format, true);
            }
            return;
        }
        // All other cells get neither editor nor renderer, so no checkbox is drawn or edited
        // there.
        format.setCellEditor(null);
        format.setCellRenderer(null);
    }

    @Override
    public LNCellFormat getColumnFormat(int column) {
        var format = MultiDimFormatModel.DEFAULT.cloneFormat();

        // Reads the marker set by rebuildColumns: a group end gets a gray border at index 3, a
        // category end a black one, and any other column none.
        var isGroupEnd = groupEndFlags.get(column);
        if (isGroupEnd == null) {
            format.setBorderStyle(3, LNCellBorderStyle.NONE);
        } else {
            format.setBorderStyle(3, isGroupEnd ?
                    LNCellBorderStyle.GRAY : LNCellBorderStyle.BLACK);
        }

        return format;
    }

    @Override
    public LNCellFormat getColumnLabelFormat(int column, int row) {
        if (row == 0) {
            return MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_ITEM_OF_GROUP.cloneFormat();
        }

        var format = MultiDimFormatModel.VALUE_COLUMN_LABEL.cloneFormat();
        format.clearBorderStyles();
        format.setBorderStyle(0, LNCellBorderStyle.BLACK);
        format.setDrawVertical(true);

        var isGroupEnd = groupEndFlags.get(row);
        if (isGroupEnd == null) {
            format.setBorderStyle(3, LNCellBorderStyle.NONE);
        } else {
            format.setBorderStyle(3, isGroupEnd ?
                    LNCellBorderStyle.GRAY : LNCellBorderStyle.BLACK);
        }

        return format;
    }

    @Override
    protected void fireStructureChanged() {
        // Rebuilding before notifying means listeners that query getColumnCount or the formats
        // already see the new type list.
        rebuildColumns();
        super.fireStructureChanged();
    }

    @Override
    protected void fireDataChanged() {
        // Rebuilds before the data change notification for the same reason as in
        // fireStructureChanged.
        rebuildColumns();
        super.fireDataChanged();
    }

    private TransactionTypeTreeDataNode getTransactionTypeNode(int column) {
        return transactionTypeNodes.get(column - 1);
    }

    private void rebuildColumns() {
        // Both collections are cleared first, so a rebuild never keeps types or markers that no
        // longer exist.
        transactionTypeNodes.clear();
        groupEndFlags.clear();
        int column = 0; // column 0 is the name column, transaction types start at 1
        for (TreeDataNode tcNode : TransactionTypeHandler.getInstance().getTransactionCategories()) {
            for (IdentifiableView ttGroup : TransactionTypeHandler.getInstance().getTransactionTypeGroups(tcNode.getObjectID())) {
                List<TransactionTypeTreeDataNode> nodeList = TransactionTypeHandler.getInstance().getTransactionTypesByGroup(ttGroup, true);
                for (TransactionTypeTreeDataNode node : nodeList) {
                    // contains skips a type already placed under an earlier group, so each type
                    // gets one column, and query types get none.
                    if (!transactionTypeNodes.contains(node) && !node.isQueryTransactionType()) {
                        transactionTypeNodes.add(node);
                        column++;
                    }
                }
                // Example: a category with group G1 of types t1, t2 and group G2 of type t3 puts
                // TRUE at 2 after G1, then TRUE at 3 after G2. The category end then overwrites 3
                // with FALSE, so column 2 gets a gray border and column 3 a black one. A group
                // that adds no new type rewrites the flag of the preceding column.
                groupEndFlags.put(column, Boolean.TRUE); // last column of a transaction type group
            }
            groupEndFlags.put(column, Boolean.FALSE); // last column of a transaction category
        }

        columnCount = transactionTypeNodes.size();
    }
}
