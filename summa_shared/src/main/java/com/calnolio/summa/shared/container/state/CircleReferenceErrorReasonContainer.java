/*
 * Error reason for a recalculation cut short by a circular reference. It keeps a set of the views
 * involved and renders them as one German paragraph followed by a list block with one hyperlink
 * bullet per view.
 */
package com.calnolio.summa.shared.container.state;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;

import java.util.HashSet;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class CircleReferenceErrorReasonContainer extends ErrorReasonContainer
{
  private final Set<IdentifiableView> views;
  public CircleReferenceErrorReasonContainer(@NotNull final UTC dateAndTimeUTC, Set<IdentifiableView> views)
  {
    super(dateAndTimeUTC);
    // The views are copied into a new HashSet, so later changes to the caller's set do not alter
    // this error, duplicates collapse, and the bullets follow hash order rather than the caller's
    // order.
    this.views = new HashSet<>(views);
  }

  @Override
  public MediaDocument getMediaDocument()
  {
    final MediaDocument errorReasonMediaDocument = new MediaDocument();
    Data dataPart1 = UIText.DE("Die Neuberechnung wurde vorzeitig abgebrochen, da ein Zirkelbezug zwischen den folgenden abhängigen Geschäftsvorfällen bestand:");
    errorReasonMediaDocument.addBlock(new ParagraphBlock(new TextContent(dataPart1)));

    ListBlock listBlock = new ListBlock(false);
    for(IdentifiableView view : views)
    {
      final String objectName = view.toString();
      // Each bullet is built from the view alone: its toString supplies the first argument and,
      // through Text.safeValueOf, the third, while its object ID is passed as a string.
      final HyperlinkContent content = new HyperlinkContent(objectName, String.valueOf(view.getObjectID()), Text.safeValueOf(objectName));
      final ListBulletBlock listBulletBlock = new ListBulletBlock(new ParagraphBlock(content));
      listBlock.addBullet(listBulletBlock);
    }
    errorReasonMediaDocument.addBlock(listBlock);
    return errorReasonMediaDocument;
  }
}
