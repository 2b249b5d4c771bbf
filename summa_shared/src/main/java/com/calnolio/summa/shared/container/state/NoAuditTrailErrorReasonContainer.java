/*
 * Error reason for a recalculation cut short because no active audit trail allowed updating a
 * business event. It renders a single German paragraph in which the event's name becomes a
 * hyperlink to the stored view.
 */
package com.calnolio.summa.shared.container.state;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class NoAuditTrailErrorReasonContainer extends ErrorReasonContainer
{
  private final IdentifiableView view;
  public NoAuditTrailErrorReasonContainer(@NotNull final UTC dateAndTimeUTC, final IdentifiableView view)
  {
    super(dateAndTimeUTC);
    this.view = view;
  }

  @Override
  public MediaDocument getMediaDocument()
  {
    final MediaDocument errorReasonMediaDocument = new MediaDocument();
    final String objectName = view.toString();
    // The %1 placeholder is filled with the view's name data inside hyperlink tags. The built text
    // is then cast to UIText, so the builder must return that type or a ClassCastException
    // follows.
    final UIText dataPart1 = (UIText) UIText.textDE("Die Neuberechnung wurde vorzeitig abgebrochen, da die Aktualisierung des " +
                                           "Geschäftsvorfalls '<hyperlink>%1</hyperlink>' durch keinen aktiven Audit Trail erlaubt wurde.")
        .param("%1", view.getNameData())
        .build();
    final HyperlinkContent content = new HyperlinkContent(objectName, String.valueOf(view.getObjectID()), view.getNameData());

    // The text holds one hyperlink span and the array one content, both built from the same view,
    // so the tokenizer pairs them into one paragraph.
    errorReasonMediaDocument.addBlock(new PhraseTokenizer((Data) dataPart1, new HyperlinkContent[]{content}).createParagraphBlock());
    return errorReasonMediaDocument;
  }
}
