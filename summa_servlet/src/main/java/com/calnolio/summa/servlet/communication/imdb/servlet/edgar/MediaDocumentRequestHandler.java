/*
 * Answers document requests as soon as they are parsed. The first value names the element; it may
 * be any kind of element, and the answer is its media document when it can carry a description.
 * Every failure becomes an ErrorRequest rather than an exception.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.sarah.database.model.workspace.DescriptionEditable;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.shared.SummaTokens;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

/**
 * Answers requests for the text of the document (description) of an element, given by name or internal link.
 * Built while parsing, so executeRequests has nothing to do.
 */
class MediaDocumentRequestHandler extends EdgarRequestHandler {

  MediaDocumentRequestHandler(EdgarController controller) {
    super(controller);
  }

  @Override
  protected boolean isMyRequest(String requestString) {
    return SummaTokens.Functions.DOCUMENT.contains(requestString);
  }

  @Override
  protected EdgarRequest handleRequestString(String requestString, EdgarValueString values) {
    String element = values.hasMoreValues() ? values.nextValue() : null;
    // A null value, or one that is empty after enhanceNameForSearch, counts as a missing element.
    if (StringUtil.isEmpty(StringUtil.enhanceNameForSearch(element))) {
      return new ErrorRequest(UIText.DE("Element fehlt"));
    }
    try {
      // The namespace is null and the type is Identifiable, so the lookup is not limited to one
      // kind of element. The instanceof check below then decides whether the element has a
      // document.
      Identifiable identifiable = getEdgarContext().getIdentifiable(element, Identifiable.class, null);
      if (!(identifiable instanceof DescriptionEditable)) {
        return new ErrorRequest(UIText.textDE("Das Element '%1' hat kein Dokument.").param("%1", Text.safeValueOf(element)).build());
      }
      return new MediaDocumentRequest(identifiable.getObjectID(), ((DescriptionEditable) identifiable).getMediaDocument());
    } catch (ObjectNotFoundException | NameNotUniqueException ex) {
      return new ErrorRequest(LNException.getMessageDataFrom(ex));
    }
  }

  @Override
  protected void executeRequests() {
    // every request is answered while parsing
  }
}
