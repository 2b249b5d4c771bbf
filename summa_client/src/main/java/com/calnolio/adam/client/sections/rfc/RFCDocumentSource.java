/*
 * Supplies the media document of a tree node. The URL and title come straight from the node, and
 * the document itself is fetched from the server through SourceCodeStringServlet using the node's
 * object id. Printing goes through the same fetch, so screen and print show the same content.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.MediaDocumentForPrintProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

public class RFCDocumentSource extends DefaultSarahMediaDocumentSource implements MediaDocumentForPrintProvider
{

   private final UIContext context;
   private final TreeDataNode node;

   public RFCDocumentSource(UIContext context, TreeDataNode node)
   {
      this.context = context;
      this.node = node;
   }

   @Override
   public String getMediaDocumentURL()
   {
      // The URL is built only from the node's object id.
      return InternalURL.create(this.node.getObjectID()).toString();
   }

   @NotNull
   @Override
   public Data getMediaDocumentTitle()
   {
      return this.node.getNameData();
   }

    @Override
    public MediaDocument getMediaDocument() {
        // On a ServerAccessException the error is shown in the given UI context and null is
        // returned, so callers must cope with a missing document.
        try {
            SourceCodeStringServlet servlet = (SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class);
            return servlet.readMediaDocumentForPrint(this.node.getObjectID());
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(this.context, e);
            return null;
        }
    }

    @Override
    public MediaDocument getMediaDocumentForPrinting() {
        // Each print request makes a new server fetch, because no document is kept between calls.
        return getMediaDocument();
    }
}
