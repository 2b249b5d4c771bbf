/*
 * Pastes the items held in the clipboard below a tree node by asking the server to copy them with
 * their links corrected. The constructor enables the action only when the clipboard holds an item
 * array and the caller allows pasting links. doExecute reads the clipboard again and runs the
 * server copy in a please-wait dialog that can be aborted. A server failure shows an error message
 * and is not rethrown.
 */
package com.calnolio.adam.client.tree;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.tree.IdentifiableViewArrayClipboardContent;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;

class PasteWithLinkCorrectionAction extends ClientUserAction {
  private TreeDataNode node;

  PasteWithLinkCorrectionAction(final UIContext aUIContext, final TreeDataNode aIdentifiableViewTreeNode,
      final boolean acanPasteLinks) {
    super(aUIContext, UIText.DE("Einfügen mit Link-Korrektur"));
    node = aIdentifiableViewTreeNode;
    // The enabled state is computed once here and does not follow later changes to the clipboard.
    setEnabled(IdentifiableViewArrayClipboardContent.fromClipboard() != null && acanPasteLinks);
  }

  @Override
  protected void doExecute(ActionEvent e) {
    final IdentifiableViewArrayClipboardContent clipboardContent = IdentifiableViewArrayClipboardContent.fromClipboard();

    // The clipboard is read again at execution; if it no longer holds an item array, nothing
    // happens and no message is shown.
    if (clipboardContent != null) {
      final IdentifiableView[] identifiableViews = clipboardContent.getArray();
      try {
        // The controller goes to the wait dialog together with the runnable, so the running
        // request can be aborted.
        ServletRequestAbortController servletAbortController = new ServletRequestAbortController(getUIContext());

        // The node's object ID is the target, and the views from the clipboard are the items to
        // copy.
        ServerAccessRunnable saRunnable = () -> ServletAccess.get(AdamHelpServlet.class)
            .createCopyWithLinkCorrection(node.getObjectID(), identifiableViews);

        ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(getUIContext(),
            UIText.DE("Das Element wird kopiert..."), saRunnable, servletAbortController);

      } catch (ServerAccessException serverAccessException) {
        ServerAccessUIUtil.showErrorMessage(getUIContext(), serverAccessException);
      }
    }
  }
}
