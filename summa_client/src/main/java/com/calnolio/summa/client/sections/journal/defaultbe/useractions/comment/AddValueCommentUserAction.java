/*
 * A popup action that creates or edits the comment attached to one booking value cell. isUsable
 * runs the base checks and then renames the action to create or edit, depending on whether the
 * focused cell's container holds a non-empty comment. This replaces the Text.NIL name given at
 * construction. execute maps the focused view column to its model column and shows the comment
 * dialog filled with any existing comment. On confirmation it stores the text, creating a
 * BookingValueContainer if needed, and fires VALUE_COMMENT with the sub-block ID.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.useractions.comment;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.summa.client.sections.journal.defaultbe.ConfigListEditorModel;
import com.calnolio.summa.client.sections.journal.defaultbe.dialogs.ValueCommentDialogCreator;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

public final class AddValueCommentUserAction extends CommentUserAction {

    /**
     * Creates a new user action.
     */
    public AddValueCommentUserAction(BlockContainer blockContainer,
                                     long subBlockId, ListEditor listEditor, ConfigListEditorModel listEditorModel,
                                     DPSectionModel dpSectionModel, DetailPanelContext detailPanelContext) {
        // The name starts as Text.NIL because isUsable sets the real label each time it runs.
        super(blockContainer, subBlockId, listEditor, listEditorModel,
              dpSectionModel, Text.NIL,
              Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.SMALL_EDIT_16),
              detailPanelContext);
    }

    /**
     * Creates a new user action.
     */
    public AddValueCommentUserAction(BlockContainer blockContainer,
                                     long subBlockId, ListEditor listEditor, ConfigListEditorModel listEditorModel,
                                     DPSectionModel dpSectionModel, DetailPanelContext detailPanelContext, boolean flag) {
        super(blockContainer, subBlockId, listEditor, listEditorModel,
              dpSectionModel, Text.NIL,
              Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.SMALL_EDIT_16),
              detailPanelContext, flag);
    }

    @Override
    protected ListEditorUserAction.SeparatorPosition getSeparatorPosition() {
        // Places a separator before this entry in the popup.
        return ListEditorUserAction.SeparatorPosition.BEFORE;
    }

    @Override
    protected void execute(ListEditorSelection selection) {
        Row row = getSelectedRow(selection);
        int colIx = selection.getFocusedColumn();
        // Booking value containers are keyed by model column, so the focused view column is mapped
        // before lookup; isUsable uses the same mapping.
        colIx = getListEditorModel().getWrappedColumn(colIx).getMappedColumn();

        BookingValueContainer bookingValueContainer = row.getBookingValueContainerAt(colIx);
        // With no container, the dialog opens with a null comment.
        String existingComment = bookingValueContainer == null
                                 ? null
                                 : bookingValueContainer.getComment();
        ValueCommentDialogCreator.Result result = ValueCommentDialogCreator.showDialog(getDetailPanelContext(), existingComment);

        // Cancelling leaves the row untouched and fires no event.
        if (!result.wasDialogCanceled()) {

            String comment = result.getComment();

            if (bookingValueContainer == null) {
                // A new container is created only once a comment is confirmed, so cancelling never
                // adds an empty container to the row.
                bookingValueContainer = new BookingValueContainer(comment);
                row.putBookingValueContainer(colIx, bookingValueContainer);
            } else {
                bookingValueContainer.setComment(comment);
            }
            // The sub-block ID is stored before firing, matching RemoveValueCommentUserAction, so
            // listeners can handle both actions alike.
            getDpSectionModel().set("VALUE_COMMENT",
                                    getPositionModelOID());
            getDpSectionModel().firePropertyChange("VALUE_COMMENT");
        }
    }

    @Override
    protected boolean isUsable(ListEditorSelection selection) {
        if (!super.isUsable(selection)) {
            return false;
        } else {
            Row row = getSelectedRow(selection);
            int col = selection.getFocusedColumn();
            int modelCol = getListEditorModel().getWrappedColumn(col).getMappedColumn();
            BookingValueContainer bookingValueContainer;
            bookingValueContainer = row.getBookingValueContainerAt(modelCol);

            // A missing container and an empty comment both count as having no comment and give
            // the create label; otherwise the label is edit.
            if (StringUtil.isEmpty(bookingValueContainer == null ? null
                                                   : bookingValueContainer.getComment())) {
                setName(UIText.DE("Kommentar anlegen"));
            } else {
                setName(UIText.DE("Kommentar bearbeiten"));
            }
            return true;
        }
    }
}
