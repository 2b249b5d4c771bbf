/*
 * A shared base for popup actions that work on the comment of a single booking value cell. It
 * holds the block container, sub-block ID, column model, section model and dialog context.
 * getSelectedRow finds the focused row in one of three row sources, chosen by sub-block ID.
 * isUsable enables an action only for one selected cell that is not an empty row, header or footer
 * and not in an OTHERS column. Subclasses call super.isUsable before their own checks and use the
 * protected getters in execute.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.useractions.comment;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.summa.client.sections.journal.defaultbe.ConfigListEditorModel;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.ColumnTypeWrapper;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public abstract class CommentUserAction extends ListEditorUserAction {

    private final BlockContainer blockContainer;
    private final long subBlockId;
    private final ConfigListEditorModel listEditorModel;
    private final DPSectionModel dpSectionModel;
    private final DetailPanelContext detailPanelContext;

    /**
     * Creates a new user action.
     *
     * @param name the name to use
     * @param icon the icon to use
     */
    public CommentUserAction(BlockContainer blockContainer,
                             long subBlockId, ListEditor listEditor, ConfigListEditorModel listEditorModel,
                             DPSectionModel dpSectionModel, @NotNull Data name, @NotNull Symbol icon, DetailPanelContext detailPanelContext) {
        // Delegates with flag false.
        this(blockContainer, subBlockId, listEditor, listEditorModel, dpSectionModel, name, icon, detailPanelContext, false);
    }

    /**
     * Creates a new user action.
     */
    public CommentUserAction(BlockContainer blockContainer, long subBlockId,
                             ListEditor listEditor, ConfigListEditorModel listEditorModel,
                             DPSectionModel dpSectionModel, @NotNull Data name,
                             @NotNull Symbol icon, DetailPanelContext detailPanelContext, boolean flag) {
        // Null is passed as the key stroke, unlike CalcDifferenceUserAction, so comment actions
        // are given no shortcut here.
        super(listEditor, name, icon, null);

        this.blockContainer = blockContainer;
        this.subBlockId = subBlockId;
        this.listEditorModel = listEditorModel;
        this.dpSectionModel = dpSectionModel;
        this.detailPanelContext = detailPanelContext;
    }

    /**
     * Uses the focused row, not the first selected row; isUsable's single-row check makes these
     * the same. For example, sub-block ID -102 with focused row 3 returns auto-complete row 3.
     */
    public final Row getSelectedRow(ListEditorSelection selection) {
        int focusedRow = selection.getFocusedRow();

        Row row;
        // -101 selects the credit/debit rows, -102 the auto-complete rows
        if (subBlockId == -101L) {
            row = blockContainer.getCreditDebitRow(focusedRow);
        } else if (subBlockId == -102L) {
            row = blockContainer.getAutoCompleteRow(focusedRow);
        } else {
            row = blockContainer.getSubBlock(subBlockId).getRowAt(focusedRow);
        }
        return row;
    }

    @Override
    public Location getLocation() {
        return Location.POPUP;
    }

    @Override
    protected boolean isUsable(ListEditorSelection selection) {
        if (selection.isEmptyRowSelected()) {
            return false;
        } else if (selection.isHeaderOrFooterSelected()) {
            return false;
        } else if (!selection.isSelected()) {
            return false;
        } else if (selection.getFirstSelectedRow() != selection.getLastSelectedRow()) {
            return false;
        } else if (selection.getFirstSelectedColumn() != selection.getLastSelectedColumn()) {
            return false;
        } else {
            int col = selection.getFocusedColumn();
            ColumnTypeWrapper wrappedColumn = listEditorModel.getWrappedColumn(col);
            // The focused column must map to a value-related column, since subclasses use its
            // mapped column as a booking value key.
            return wrappedColumn.getColumnType() != ColumnTypeWrapper.ColumnType.OTHERS;
        }
    }

    protected final DetailPanelContext getDetailPanelContext() {
        return detailPanelContext;
    }

    protected final DPSectionModel getDpSectionModel() {
        return dpSectionModel;
    }

    protected final ConfigListEditorModel getListEditorModel() {
        return listEditorModel;
    }

    /**
     * Returns the sub-block ID; subclasses publish it as the VALUE_COMMENT property value.
     */
    protected final long getPositionModelOID() {
        return subBlockId;
    }
}
