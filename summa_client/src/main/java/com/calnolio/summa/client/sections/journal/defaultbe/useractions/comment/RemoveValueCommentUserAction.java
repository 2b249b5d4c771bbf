/*
 * A popup action that clears the comment of the focused booking value cell. isUsable adds to the
 * base checks that the cell has a container with a non-empty comment. That check is what lets
 * execute call setComment on the container without a null test. execute sets the comment to null
 * and fires VALUE_COMMENT with the sub-block ID, as the add action does.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.useractions.comment;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.summa.client.sections.journal.defaultbe.ConfigListEditorModel;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.StringUtil;

public final class RemoveValueCommentUserAction extends CommentUserAction {

    /**
     * Creates a new user action.
     */
    public RemoveValueCommentUserAction(BlockContainer blockContainer,
                                        long subBlockId, ListEditor listEditor, ConfigListEditorModel listEditorModel,
                                        DPSectionModel dpSectionModel, DetailPanelContext detailPanelContext) {
        super(blockContainer, subBlockId, listEditor, listEditorModel,
              dpSectionModel, UIText.DE("Kommentar l\u00f6schen"),
              Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.SMALL_DELETE_16),
              detailPanelContext);
    }

    /**
     * Creates a new user action.
     */
    public RemoveValueCommentUserAction(BlockContainer blockContainer,
                                        long subBlockId, ListEditor listEditor, ConfigListEditorModel listEditorModel,
                                        DPSectionModel dpSectionModel, DetailPanelContext detailPanelContext, boolean flag) {
        super(blockContainer, subBlockId, listEditor, listEditorModel,
              dpSectionModel, UIText.DE("Kommentar l\u00f6schen"),
              Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.SMALL_DELETE_16),
              detailPanelContext, flag);
    }

    @Override
    protected void execute(ListEditorSelection selection) {
        Row row = getSelectedRow(selection);
        int colIx = selection.getFocusedColumn();
        colIx = getListEditorModel().getWrappedColumn(colIx).getMappedColumn();
        // Relies on isUsable having found a container for this model column. Only the comment is
        // cleared; the container and its value stay in the row.
        row.getBookingValueContainerAt(colIx).setComment(null);

        // The same property and value are published as when adding, so a single listener covers
        // both actions.
        getDpSectionModel().set("VALUE_COMMENT",
                                getPositionModelOID());
        getDpSectionModel().firePropertyChange("VALUE_COMMENT");
    }

    @Override
    protected boolean isUsable(ListEditorSelection selection) {
        if (!super.isUsable(selection)) {
            return false;
        } else {
            int col = selection.getFocusedColumn();
            Row row = getSelectedRow(selection);
            int modelCol = getListEditorModel().getWrappedColumn(col).getMappedColumn();
            BookingValueContainer bookingValueContainer = row.getBookingValueContainerAt(modelCol);

            // A null container or an empty comment disables removal.
            return !StringUtil.isEmpty(bookingValueContainer == null ? null
                                                   : bookingValueContainer.getComment());
        }
    }

}
