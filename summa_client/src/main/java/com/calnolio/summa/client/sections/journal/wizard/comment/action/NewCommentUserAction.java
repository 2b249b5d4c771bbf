/*
 * Action labelled "Kommentar" that opens the new-comment dialog for the wrapped dimension
 * selection. Unless the dialog is cancelled, it sends the resulting CommentContainer to
 * CommentServlet.createComment through ServletAccess.executeParallel. Server errors are reported
 * through ServerAccessUIUtil in the same UI context.
 */
package com.calnolio.summa.client.sections.journal.wizard.comment.action;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.sections.journal.wizard.comment.gui.dialog.NewCommentDialogCreator;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.CommentServlet;
import com.calnolio.summa.shared.container.comment.CommentContainer;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.result.ResultMap;

public final class NewCommentUserAction extends AbstractCommentUserAction {

    /**
     * Both values are handed unchanged to NewCommentDialogCreator.
     */
    private final long x;
    private final MultiDimNode y;

    public NewCommentUserAction(UIContext uiContext, ClarkAppFrameViewConfig clarkAppFrameViewConfig, DimObjectsWrapper dimObjectsWrapper, long x, MultiDimNode y) {
        super(uiContext, UIText.DE("Kommentar"),
            Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.SMALL_ADD_16),
            dimObjectsWrapper,
            clarkAppFrameViewConfig);

        this.x = x;
        this.y = y;
    }


    @Override
    protected void doExecute(ActionEvent unused) {

        ResultMap resultMap = NewCommentDialogCreator.showDialog(getUIContext(), this.getDimObjectsWrapper(), this.getClarkAppFrameViewConfig(),  this.x, this.y);
        // Cancelling ends the action before any server call is made.
        if (resultMap.wasDialogCanceled()) {
            return;
        }

        // The container is taken from the result map under the key "commentContainer" and cast.
        // The dialog must therefore store a CommentContainer under that exact key.
        ServletAccess.executeParallel(CommentServlet.class,
                        commentServlet -> commentServlet.createComment((CommentContainer) resultMap.get("commentContainer")),
                        exception -> ServerAccessUIUtil.showErrorMessage(this.getUIContext(), exception)
        );
    }
}
