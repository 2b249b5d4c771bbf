/*
 * Builds the right-click menu of the publishing HTML editor, adding publishing-specific entries on
 * top of the default builder. When exactly one image-tagged element is selected and it holds a
 * publishing object (image, cross or text reference, or placeholder), the menu gets edit and
 * convert actions for it when the editor is editable, plus actions to open the object's target.
 * Pasting such objects is allowed only when the server reports their target as reachable from the
 * current publishing node. Every other object type, and every other menu entry, is left to the
 * superclass.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.HTMLEditorDocument;
import com.calnolio.lisa.doc.editor.actions.DefaultHTMLEditorPopupMenuBuilder;
import com.calnolio.lisa.doc.editor.actions.EditorActions;
import com.calnolio.lisa.doc.editor.actions.OpenHyperlinkUserAction;
import com.calnolio.lisa.doc.embedded.MediaDocumentCrossReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentImageReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder;
import com.calnolio.lisa.doc.embedded.MediaDocumentTextReference;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;

import javax.swing.text.html.HTML;

public class PublishHTMLEditorPopupMenuBuilder extends DefaultHTMLEditorPopupMenuBuilder {
   /**
    * Supplies the insert entries, in this fixed order: hyperlink, the four publishing objects,
    * then hyperlink target; the menu shows them in list order.
    */
   protected UserActionList createNewMediaDocumentObjectUserActions(HTMLEditor htmlEditor) {
      UserActionList list = new UserActionList();
      list.add(new EditorActions.NewHyperlinkAction(htmlEditor));
      list.add(new PublishingEditorActions.InsertTextReferenceAction(htmlEditor));
      list.add(new PublishingEditorActions.InsertImageReferenceAction(htmlEditor));
      list.add(new PublishingEditorActions.InsertCrossReferenceAction(htmlEditor));
      list.add(new PublishingEditorActions.InsertPlaceHolderAction(htmlEditor));
      list.add(new EditorActions.NewHyperlinkTargetAction(htmlEditor));
      return list;
   }

   /**
    * Publishing entries come first and the default entries are appended after them. With zero or
    * several selected elements, or a selection that is not an image tag, only the default entries
    * remain.
    */
   @Override
   protected UserActionList createEditUserActions(HTMLEditor htmlEditor, boolean editable) {
      UserActionList list = new UserActionList();
      HTMLEditorDocument.HTMLCharacterElement[] selectedElements = htmlEditor.getSelection().getSelectedCharacterElements();
      if (selectedElements.length == 1) {
         HTMLEditorDocument.HTMLCharacterElement selectedElement = selectedElements[0];
         if (selectedElement.getTag() == HTML.Tag.IMG) {
            // Embedded publishing objects are stored on image-tagged elements, so the object is
            // read from the element; an object of any other type adds no entries here.
            MediaDocumentObject object = ObjectContent.getObject(selectedElement, (byte)1);
            if (object instanceof MediaDocumentImageReference) {
               MediaDocumentImageReference imageReference = (MediaDocumentImageReference)object;
               if (editable) {
                  list.add(new PublishingEditorActions.EditImageReferenceAction(htmlEditor, imageReference));
                  list.add(new PublishingEditorActions.ConvertImageReferenceToImageAction(htmlEditor, imageReference));
               }

               // Navigation entries are added whether or not the editor is editable, so a
               // read-only view can still open a reference's target.
               list.addAll(this.createReferenceTargetActions(htmlEditor, imageReference.getMediaDocumentImageReferenceOID()));
            } else if (object instanceof MediaDocumentCrossReference) {
               MediaDocumentCrossReference cr = (MediaDocumentCrossReference)object;
               if (editable) {
                  list.add(new PublishingEditorActions.EditCrossReferenceAction(htmlEditor, cr));
                  list.add(new PublishingEditorActions.ConvertTextObjectToTextAction(htmlEditor, cr));
               }

               list.addAll(this.createReferenceTargetActions(htmlEditor, cr.getTopicReferenceOID()));
            } else if (object instanceof MediaDocumentPlaceHolder) {
               MediaDocumentPlaceHolder placeHolder = (MediaDocumentPlaceHolder)object;
               if (editable) {
                  list.add(new PublishingEditorActions.EditPlaceHolderAction(htmlEditor, placeHolder));
                  list.add(new PublishingEditorActions.ConvertTextObjectToTextAction(htmlEditor, placeHolder));
               }

               // A placeholder's navigation target is the publishing node of the current UI
               // context, not an ID carried by the placeholder.
               list.addAll(this.createReferenceTargetActions(htmlEditor, PublishingEditorActions.getPublishingNode(htmlEditor.getUIContext()).getObjectID()));
            } else if (object instanceof MediaDocumentTextReference) {
               MediaDocumentTextReference textReference = (MediaDocumentTextReference)object;
               if (editable) {
                  list.add(new PublishingEditorActions.EditTextReferenceAction(htmlEditor, textReference));
                  list.add(new PublishingEditorActions.ConvertTextReferenceToTextAction(htmlEditor, textReference));
               }

               list.addAll(this.createReferenceTargetActions(htmlEditor, textReference.getReferencedTopicOID()));
            }
         }
      }

      list.addAll(super.createEditUserActions(htmlEditor, editable));
      return list;
   }

   /**
    * Each branch asks the server whether the object's target can be reached from the current
    * publishing node. Placeholders pass `inherit` as true and use their own publishing node ID;
    * the three reference types pass false.
    */
   @Override
   protected boolean isMediaDocumentObjectPastable(HTMLEditor htmlEditor, MediaDocumentObject mediaDocumentObject) {
      boolean ret;
      if (mediaDocumentObject instanceof MediaDocumentImageReference) {
         MediaDocumentImageReference imageReference = (MediaDocumentImageReference)mediaDocumentObject;
         ret = this.isReferenceReachable(htmlEditor.getUIContext(), PublishingEditorActions.getPublishingNode(htmlEditor.getUIContext()), imageReference.getMediaDocumentImageReferenceOID(), false);
      } else if (mediaDocumentObject instanceof MediaDocumentCrossReference) {
         MediaDocumentCrossReference cr = (MediaDocumentCrossReference)mediaDocumentObject;
         ret = this.isReferenceReachable(htmlEditor.getUIContext(), PublishingEditorActions.getPublishingNode(htmlEditor.getUIContext()), cr.getTopicReferenceOID(), false);
      } else if (mediaDocumentObject instanceof MediaDocumentPlaceHolder) {
         MediaDocumentPlaceHolder placeHolder = (MediaDocumentPlaceHolder)mediaDocumentObject;
         ret = this.isReferenceReachable(htmlEditor.getUIContext(), PublishingEditorActions.getPublishingNode(htmlEditor.getUIContext()), placeHolder.getPublishingNodeOID(), true);
      } else if (mediaDocumentObject instanceof MediaDocumentTextReference) {
         MediaDocumentTextReference textReference = (MediaDocumentTextReference)mediaDocumentObject;
         ret = this.isReferenceReachable(htmlEditor.getUIContext(), PublishingEditorActions.getPublishingNode(htmlEditor.getUIContext()), textReference.getReferencedTopicOID(), false);
      } else {
         ret = super.isMediaDocumentObjectPastable(htmlEditor, mediaDocumentObject);
      }

      return ret;
   }

   /**
    * Returns one or two entries for the target's internal URL: one opens it in this editor, and a
    * second from the UI controller is added only when the controller returns a non-null action.
    */
   private UserActionList createReferenceTargetActions(HTMLEditor htmlEditor, long referenceTargetID) {
      UserActionList list = new UserActionList();
      String url = InternalURL.create(referenceTargetID).toString();
      list.add(new OpenHyperlinkUserAction(htmlEditor, url));
      AbstractUserAction openHyperlinkOutsideAction = UIController.getInstance().createOpenHyperlinkUserAction(htmlEditor.getUIContext(), url, true);
      if (openHyperlinkOutsideAction != null) {
         list.add(openHyperlinkOutsideAction);
      }

      return list;
   }
   
   /**
    * A server failure shows an error in the given context and returns false, so the paste is
    * refused rather than aborted.
    */
   private boolean isReferenceReachable(UIContext uiContext, TreeDataNode referenceSource, long referenceTargetID, boolean inherit) {
      try {
         PublishingServlet servlet = (PublishingServlet)ServletAccess.get(PublishingServlet.class);
         return servlet.readIsReferenceReachable(referenceSource.getObjectID(), referenceTargetID, inherit);
      } catch (ServerAccessException e) {
         ServerAccessUIUtil.showErrorMessage(uiContext, e);
         return false;
      }
   }
}
