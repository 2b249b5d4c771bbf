/*
 * Supplies a publishing book for a tree node and resolves the topic documents it references, both
 * through PublishingServlet. A failed book read shows the server error and returns null. A failed
 * reference lookup shows the error and rethrows it wrapped in a RuntimeException, which aborts the
 * caller. The image caption flag is only stored and exposed through its getter.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.CreateBookDocumentSource;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;

public class CreatePublishingDocumentSource extends CreateBookDocumentSource {

  /**
   * Copies of the constructor arguments, used by the servlet calls and error display below.
   */
  private final UIContext context;
  private final TreeDataNode treeDataNode;
  private final UILocale locale;
  private final boolean showImageCaption;

  public CreatePublishingDocumentSource(UIContext context, TreeDataNode treeDataNode, UILocale locale, boolean showImageCaption) {
    super(context, treeDataNode, locale, new DefaultDocumentTitleProvider());
    this.context = context;
    this.treeDataNode = treeDataNode;
    this.locale = locale;
    this.showImageCaption = showImageCaption;
  }

  @Override
  public MediaDocument getMediaDocument() {
    try {
      // The book is requested by the node's object ID together with the locale key.
      return ServletAccess.get(PublishingServlet.class).readPublishingBook(treeDataNode.getObjectID(), locale.getKey());
    } catch (ServerAccessException e) {
      ServerAccessUIUtil.showErrorMessage(context, e);
      // Callers of getMediaDocument must handle a null document after a server error.
      return null;
    }
  }

  @Override
  public MediaDocument resolveTextReference(long mediaReferenceDocumentID) {
    try {
      return ServletAccess.get(PublishingServlet.class).readTopicMediaDocument(mediaReferenceDocumentID);
    } catch (ServerAccessException e) {
      // Unlike getMediaDocument, the error is shown with a null UI context instead of the stored
      // one.
      ServerAccessUIUtil.showErrorMessage(null, e);
      throw new RuntimeException(e);
    }
  }

  public boolean isShowImageCaption() {
    return showImageCaption;
  }
}
