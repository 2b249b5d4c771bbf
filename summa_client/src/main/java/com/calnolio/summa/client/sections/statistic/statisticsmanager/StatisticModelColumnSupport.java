/*
 * Supplies shared column behaviour for the statistic model assignment table. Column 0 takes its
 * width from the view configuration, and every other column is a fixed-width checkbox column whose
 * transaction type subclasses supply through getTransactionTypeOID. activate and deactivate must
 * be paired so the instance listens for column 0 width changes only while active. Each such
 * change, and each differing width applied through setColumnWidth, is announced with
 * fireColumnWidthChanged. Subclasses build checkbox cell formats with the shared editor and record
 * per cell whether editing is disabled, keyed by value holder object ID and transaction type OID.
 */
package com.calnolio.summa.client.sections.statistic.statisticsmanager;

import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.util.LNMultiCheckBox;
import com.calnolio.summa.client.sections.position.multidim.AbstractMultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.StatisticModelAssignment;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

abstract class StatisticModelColumnSupport extends AbstractMultiDimColumnSupport implements PropertyChangeListener {

    private static final int DEFAULT_COLUMN_WIDTH = 22;

    /**
     * Static, so one editor instance is shared by every subclass instance and by every cell that
     * receives it through initCheckBoxFormat or setEnableCellEditor; its initial state is
     * NON_ASSIGN.
     */
    private static final LNMultiCheckBox assignmentCheckBox = new LNMultiCheckBox(LNMultiCheckBoxAssignmentStateRenderer.getStateValues(),
            StatisticModelAssignment.State.NON_ASSIGN,
            LNMultiCheckBoxAssignmentStateRenderer.getLNMultiCheckBoxRenderer());

    private final ClarkAppFrameViewConfig viewConfig;
    /**
     * Holds keys built by cellKey for cells whose editor is disabled; a missing key means enabled,
     * so a cell never passed to setFormatEnabled counts as enabled.
     */
    private final Set<String> disabledFormatKeys = new HashSet<>();

    StatisticModelColumnSupport(ClarkAppFrameViewConfig viewConfig) {
        this.viewConfig = viewConfig;
    }

    @Override
    public void activate() {
        viewConfig.getPropertyChangeFacade().addPropertyChangeListener("statisticModelAssignmentPositionColumnWidth", this);
    }

    @Override
    public void deactivate() {
        viewConfig.getPropertyChangeFacade().removePropertyChangeListener("statisticModelAssignmentPositionColumnWidth", this);
    }

    @Override
    public void viewModelChanged() { }

    @Override
    public int getColumnWidth(int column, UIScaleContext scaleContext) {
        // Column 0 returns the stored width unchanged, while every other column scales the default
        // of 22 through the scale context.
        if (column == 0) {
            return viewConfig.getStatisticModelAssignmentPositionColumnWidth();
        }
        return scaleContext.scaleValue(DEFAULT_COLUMN_WIDTH);
    }

    @Override
    public void setColumnWidth(ColumnWidthContainer[] columnWidths) {
        // Only a column 0 entry whose width differs from the stored one is acted on; the first
        // such entry stores the new width, notifies listeners and ends the loop, and entries for
        // other columns are ignored.
        for (ColumnWidthContainer columnWidth : columnWidths) {
            int viewConfColumnWidth = viewConfig.getStatisticModelAssignmentPositionColumnWidth();

            if (columnWidth.getColumn() == 0 && viewConfColumnWidth != columnWidth.getWidth()) {
                viewConfig.setStatisticModelAssignmentPositionColumnWidth(columnWidth.getWidth());
                fireColumnWidthChanged();
                return;
            }
        }
    }

    public abstract long getTransactionTypeOID(int column);

    @Override
    public int getColumnLabelSpanning(int column, int row) {
        return 1;
    }

    @Override
    public int getColumnLabelRowCount() {
        return 1;
    }

    /**
     * Registered in activate only for the column 0 width property, so any change to that stored
     * width triggers a column width notification here.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        fireColumnWidthChanged();
    }

    @Override
    public boolean isHideColumnIfZero(int column) {
        return false;
    }

    @Override
    public boolean hideSpannedColumns() {
        return false;
    }

    /**
     * Disabling removes the editor entirely, so the cell cannot be edited; enabling puts the
     * shared checkbox editor back.
     */
    protected void setEnableCellEditor(LNCellFormat format, boolean isEnable) {
        if (isEnable) {
            format.setCellEditor(assignmentCheckBox);
        } else {
            format.setCellEditor(null);
        }
    }

    /**
     * Sets up the passed format in place and returns a clone of it, so the caller can keep the
     * clone as a template while the passed format is also ready for use.
     */
    protected LNCellFormat initCheckBoxFormat(LNCellFormat format) {
        format.setTraversable(true);
        format.setCellEditor(assignmentCheckBox);
        format.setCellRenderer(assignmentCheckBox.getCellRenderer());
        format.setHorizontalAlignment(1);
        return format.cloneFormat();
    }

    /**
     * Only records the state; it takes effect when a subclass checks isFormatDisabled while
     * building that cell's format.
     */
    protected void setFormatEnabled(MultiDimNode node, long transactionTypeOID, boolean enabled) {
        String formatKey = cellKey(node, transactionTypeOID);
        if (!enabled) {
            disabledFormatKeys.add(formatKey);
        } else {
            disabledFormatKeys.remove(formatKey);
        }
    }

    protected boolean isFormatDisabled(MultiDimNode node, long transactionTypeOID) {
        String formatKey = cellKey(node, transactionTypeOID);
        return disabledFormatKeys.contains(formatKey);
    }

    /**
     * The node must carry an IdentifiableViewDimNode for the value holder dimension, otherwise the
     * cast fails. Example: object ID 42 and transaction type OID 7 give the key 42_7.
     */
    private String cellKey(MultiDimNode node, long transactionTypeOID) {
        IdentifiableViewDimNode dimensionNode = (IdentifiableViewDimNode) node.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
        return dimensionNode.getIdentifiableView().getObjectID() + "_" + transactionTypeOID;
    }
}
