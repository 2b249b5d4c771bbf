/*
 * Fetches a document describing the server's transient caches and shows it in a media document
 * dialog. On a server error the user sees an error message instead, and no dialog opens.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.MediaDocumentDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;

import ln.base_data.text.Text;

class ShowTransientCacheAction extends ClientUserAction {

   ShowTransientCacheAction(UIContext uiContext) {
      super(uiContext, Text.valueOf("Show Transient Cache"));
   }

   @Override
   protected void doExecute(ActionEvent ae) {
      try {
         // The document is fetched from the server on every execution, so each opening shows the
         // state at that moment.
         MediaDocument md = ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class)).readTransientCaches();

         // The title is a fixed text and does not follow the action's name.
         MediaDocumentDialogCreator.showDialog(getUIContext().getXWindow(), getUIContext(),
            Text.valueOf("Transient Cache Status"), md, 800, 600, false);
      }
      catch (ServerAccessException e) {
         ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
      }
   }
}
