/*
 * Swing editor actions for publishing documents that insert, edit or convert embedded objects in
 * an HTMLEditor: text references, image references, cross references, text objects and
 * placeholders. Each action shows a dialog, builds a new media object with a fresh ID from the
 * editor document, fills it into the action's buffer and then inserts or swaps it into the
 * document. Static helpers find the current explorer node, walk up to the enclosing book or
 * library, and read image data from servlets. Those readers show any server error themselves and
 * rethrow it, so their callers only have to abort. Editing an image reference also locks the image
 * node and writes it back to the server before refreshing every matching reference in the open
 * document.
 */
package com.calnolio.summa.client.sections.publishing;

import static ln.base_data.i18n.UIText.DE;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.doc.CharacterStyle;
import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.HTMLEditorAction;
import com.calnolio.lisa.doc.editor.HTMLEditorDocument;
import com.calnolio.lisa.doc.editor.HTMLEditorUtils;
import com.calnolio.lisa.doc.embedded.AbstractMediaDocumentImage;
import com.calnolio.lisa.doc.embedded.AbstractMediaDocumentTextObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentCrossReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;
import com.calnolio.lisa.doc.embedded.MediaDocumentImageReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder;
import com.calnolio.lisa.doc.embedded.MediaDocumentTextReference;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MediaDocumentServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.LinkTreeDataNode;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;
import com.calnolio.user.shared.misc.ImageContainer;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.text.html.HTML;

import ln.base_data.exception.LNException;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.imdb.util.LockingException;
import ln.ui_x.dialog.result.GenericResult;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * A static holder for helper methods and nested action classes; it keeps no state of its own.
 */
class PublishingEditorActions {

    static TreeDataNode getCurrentTreeNode(UIContext uiContext) {
        // Assumes the current section's UI context is a DetailPanelContext and its explorer node
        // is a TreeDataNode; any other type fails at the cast.
        DetailPanelContext context = (DetailPanelContext) uiContext.getUiContainer().getSectionManager().getCurrentSection().getUIContext();
        return (TreeDataNode) context.getCurrentExplorerNode();
    }

    static TreeDataNode getPublishingNode(UIContext uiContext) {
        TreeDataNode treeNode = getCurrentTreeNode(uiContext);
        // A link node points into another section's tree, so the link's owner object is looked up
        // in that section's tree data model. The first representant found there is then used as
        // the starting node.
        if (treeNode instanceof LinkTreeDataNode) {
            LinkTreeDataNode linkNode = (LinkTreeDataNode) treeNode;
            TreeSectionClass sectionClass = (TreeSectionClass) uiContext.getUiContainer().getSectionManager()
                    .getSectionClass(linkNode.getTreeSectionKey());
            TreeDataModel dataModel = DataModelAccess.get(TreeDMG.class, new ObjectDataModelGeneratorParameter(TreeDMG.class,
                    sectionClass.getTreeOID()));
            treeNode = dataModel.getRoot().searchFirstRepresentant(linkNode.getOwner().getObjectID());
        }
        // When the owner is not found, the search returns null and findBookOrLibrary passes that
        // null on.
        return findBookOrLibrary(treeNode);
    }

    /**
     * Walks up the parent chain and returns the nearest node whose ID is BOOK or LIBRARY. For a
     * node inside a book that is itself inside a library, the book is returned. It returns null
     * when the chain runs out without a match.
     */
    private static TreeDataNode findBookOrLibrary(TreeDataNode currentNode) {
        if (currentNode == null) {
            return null;
        } else if (
                EqualsAndHashCodeUtil.equals(currentNode.getNodeID(), NodeIDs.BOOK) ||
                        EqualsAndHashCodeUtil.equals(currentNode.getNodeID(), NodeIDs.LIBRARY)
                ) {
            return currentNode;
        }
        return findBookOrLibrary(currentNode.getParent());
    }

    private static ImageContainer readImageContainer(UIContext uiContext, IdentifiableView nodeView) throws ServerAccessException {
        try {
            MiscServlet miscServlet = ServletAccess.get(MiscServlet.class);
            return miscServlet.readPersistentImageContainer(nodeView.getObjectID());
        } catch (ServerAccessException e) {
            // The error is shown here and then rethrown, so callers only need to stop and must not
            // show it again.
            ServerAccessUIUtil.showErrorMessage(uiContext, e);
            throw e;
        }
    }

    private static MediaDocumentImagePart[] readImageParts(UIContext uiContext, @NotNull IdentifiableView nodeView) throws ServerAccessException {
        try {
            MediaDocumentServlet ddServlet = ServletAccess.get(MediaDocumentServlet.class);
            List<MediaDocumentImagePart> result = ddServlet.readMediaDocumentImageParts(nodeView.getObjectID());
            // Copies the servlet's list into an array sized to match; an empty list gives an empty
            // array.
            return result.toArray(new MediaDocumentImagePart[result.size()]);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(uiContext, e);
            throw e;
        }
    }

    /**
     * Inserts a reference to a topic chosen in a dialog, as its own paragraph. If no paragraph
     * follows, it adds a normal paragraph after it and places the caret after the inserted
     * content.
     */
    static class InsertTextReferenceAction extends HTMLEditorAction {

        InsertTextReferenceAction(HTMLEditor editor) {
            super(editor, DE("Textreferenz"));
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            // Uses the current explorer node's object ID as context for the chooser dialog.
            GenericResult result = TextReferenceDialogCreator.showDialog(getUIContext(), getCurrentTreeNode(getUIContext()).getObjectID());
            if (!result.wasDialogCanceled()) {
                IdentifiableView selection = (IdentifiableView) result.getResult();
                // The new reference takes its paragraph style from the last selected paragraph and
                // its character style from the first character style of the selection. This needs
                // at least one character style to be selected.
                String paragraphStyleID = editor.getSelection().getLastSelectedParagraphElement().getParagraphStyle().getId();
                String characterStyleID = editor.getSelection().getCharacterStyles()[0].getId();

                MediaDocumentTextReference textReferenceObject = new MediaDocumentTextReference(
                    editor.getHTMLEditorDocument().nextObjectID(), selection.getObjectID(), characterStyleID, paragraphStyleID);
                ObjectContent textReferenceContent = new ObjectContent(textReferenceObject);
                new ParagraphBlock(textReferenceContent).fill(this);

                // Without a following P block the reference paragraph would end the document or
                // cell, leaving nowhere to type after it. So an empty paragraph is added, using
                // the cell paragraph style inside a table cell and the normal style elsewhere.
                if (!editor.getSelection().getFocusedParagraphElement().checkNextBlock(P)) {
                    // add a new paragraph after a content reference paragraph
                    String defaultParagraphStyleID = editor.getSelection().getFocusedParagraphElement().check(TD_TH, P)
                            ? "p_cell_paragraph" : MediaDocumentSource.ID_P_NORMAL;
                    new ParagraphBlock(defaultParagraphStyleID).fill(this);
                }

                // The caret target is computed from the focused paragraph before the buffer is
                // flushed after it. If that paragraph ends at offset 40, the caret goes to offset
                // 42.
                int dot = editor.getSelection().getFocusedParagraphElement().getEndOffset() + 2;
                editor.getHTMLEditorDocument().flushBufferAfter(editor.getSelection().getFocusedParagraphElement(), getBuffer());
                editor.select(dot, dot);
            }
        }

    }

    /**
     * Lets the user pick a new target for an existing text reference, keeping its paragraph and
     * character styles.
     */
    static class EditTextReferenceAction extends HTMLEditorAction {

        private final MediaDocumentTextReference textReference;

        EditTextReferenceAction(HTMLEditor editor, MediaDocumentTextReference textReference) {
            super(editor, DE("Textreferenz bearbeiten"));
            this.textReference = textReference;
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            // The dialog opens with the currently referenced topic preselected.
            IdentifiableView previousSelection = new IdentifiableView(textReference.getReferencedTopicOID());
            GenericResult result = TextReferenceDialogCreator.showDialog(getUIContext(), previousSelection, getCurrentTreeNode(getUIContext()).getObjectID());
            if (!result.wasDialogCanceled()) {
                IdentifiableView selection = (IdentifiableView) result.getResult();
                String paragraphStyleID = textReference.getParagraphStyleID();
                String characterStyleID = textReference.getCharacterStyleID();

                // A new reference object with a fresh ID is built, not a changed copy of the old
                // one. The old reference's paragraph is then swapped for the buffered block.
                MediaDocumentTextReference textReferenceObject = new MediaDocumentTextReference(
                        editor.getHTMLEditorDocument().nextObjectID(), selection.getObjectID(), characterStyleID, paragraphStyleID);
                ObjectContent textReferenceContent = new ObjectContent(textReferenceObject);
                new ParagraphBlock(textReferenceContent).fill(this);

                // Replaces the first selected paragraph element, which is assumed to be the one
                // holding the reference being edited.
                replaceBlock(getSelection().getSelectedParagraphElements()[0], true);
            }
        }

    }

    /**
     * Inlines the blocks a text reference points to, so the selected paragraphs become ordinary
     * editable content.
     */
    static class ConvertTextReferenceToTextAction extends HTMLEditorAction {

        private final MediaDocumentTextReference textReference;

        ConvertTextReferenceToTextAction(HTMLEditor editor, MediaDocumentTextReference textReference) {
            super(editor, DE("In Text umwandeln"));
            this.textReference = textReference;
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            // The blocks are read from the document source, and each embedded object in them is
            // copied under a new ID from this document, so the copies get their own IDs. Each
            // block is then filled into the buffer in order.
            for (MediaBlock block : textReference.getBlocks(getMediaDocumentSource())) {
                for (MediaContent blockContent : block.getContentChildren()) {
                    if (blockContent instanceof ObjectContent) {
                        MediaDocumentObject mediaObject = ((ObjectContent) blockContent).getMediaDocumentObject();
                        mediaObject = mediaObject.createCopy(editor.getHTMLEditorDocument().nextObjectID());
                        block.replaceContent(blockContent, new ObjectContent(mediaObject));
                    }
                }
                block.fill(this);
            }
            // All selected paragraph elements are replaced by the buffer in one step.
            editor.getHTMLEditorDocument().replaceBlocks(getSelection().getSelectedParagraphElements(), getBuffer());
        }

    }

    /**
     * Inserts a reference to an image node chosen in a dialog, together with its bitmap and drawn
     * parts as they are read from the server.
     */
    static class InsertImageReferenceAction extends HTMLEditorAction {

        InsertImageReferenceAction(HTMLEditor editor) {
            super(editor, DE("Bildreferenz"));
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            GenericResult result = ImageReferenceDialogCreator.showDialog(editor.getUIContext());
            if (!result.wasDialogCanceled()) {
                IdentifiableView selection = (IdentifiableView) result.getResult();
                long mediaDocumentImageReferenceOID = selection.getObjectID();
                try {
                    ImageContainer imageContainer = readImageContainer(getUIContext(), selection);
                    // The container and the parts are read one after another; a failure in either
                    // ends the action with nothing inserted.
                    MediaDocumentImagePart[] imageParts = readImageParts(getUIContext(), selection);
                    HTMLEditorUtils.insertImageReference(editor, mediaDocumentImageReferenceOID,
                            imageContainer.getImageData(), imageContainer.getWidth(), imageContainer.getHeight(), imageParts);
                } catch (ServerAccessException ignore) { /* error message already shown by help methods */ }
            }
        }

    }

    /**
     * Edits the image a reference points to: it locks the node, reads its image and parts, shows
     * the image editor, saves the result through the publishing servlet, and then refreshes every
     * reference to that node in this document.
     */
    static class EditImageReferenceAction extends HTMLEditorAction {

        private final MediaDocumentImageReference imageReference;

        EditImageReferenceAction(HTMLEditor editor, MediaDocumentImageReference imageReference) {
            super(editor, DE("Bearbeiten"));
            this.imageReference = imageReference;
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            IdentifiableView nodeView = new IdentifiableView(imageReference.getMediaDocumentImageReferenceOID());

            // The lock is released on each exit path below that ends the action early: a failed
            // read, a canceled dialog, or a failed save.
            final Lock lock = new Lock();
            // When locking fails the user has already seen an error dialog from lockObject, so
            // nothing more is done.
            if (lockObject(lock, nodeView)) {
                final ImageContainer imageContainer;
                final MediaDocumentImagePart[] imageParts;
                try {
                    imageContainer = readImageContainer(getUIContext(), nodeView);
                    imageParts = readImageParts(getUIContext(), nodeView);
                } catch (ServerAccessException ignore) { /* error message already shown by help methods */
                    lock.unlockAllObjects();
                    return;
                }

                final ImageEditDialog.ImageEditResult result = ImageEditDialog.show(getUIContext(), imageContainer, Arrays.asList(imageParts));
                if (result.wasDialogCanceled()) {
                    lock.unlockAllObjects();
                    return;
                }

                try {
                    // The servlet is obtained with the held lock, so the update runs under the
                    // lock taken above.
                    PublishingServlet publishingServlet = ServletAccess.get(PublishingServlet.class, lock, true);
                    publishingServlet.updateImageNode(nodeView.getObjectID(), result.getImageContainer(), result.getImageParts());
                } catch (ServerAccessException e) {
                    lock.unlockAllObjects();
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
                    return;
                }

                // The local references are updated only after the server update succeeded, so the
                // document never shows an edit the server rejected.
                updateImageReferences(result.getImageContainer(), result.getImageParts(), nodeView.getObjectID());
            }
        }

        /**
         * Returns false instead of throwing, after showing the locking error in a dialog titled
         * for editing.
         */
        private boolean lockObject(Lock lock, IdentifiableView nodeView) {
            try {
                lock.lockObject(nodeView.getObjectID());
                return true;
            } catch (LockingException e) {
                LNExceptionDialogCreator.newDialog(getUIContext()).withTitle(DE("Bearbeiten"))
                        .withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
                return false;
            }
        }

        /**
         * Scans every character element of the whole document and updates each IMG whose image
         * reference has the edited OID. This covers a node that is referenced several times. One
         * document change event is fired at the end, after all updates.
         */
        private void updateImageReferences(ImageContainer imageContainer, Collection<MediaDocumentImagePart> imageParts, long oid) {
            HTMLEditorDocument.HTMLCharacterElement[] elements = getDocument().getHTMLCharacterElements(0, getDocument().getLength());
            for (HTMLEditorDocument.HTMLCharacterElement elem : elements) {
                if (elem.getTag() == HTML.Tag.IMG) {
                    MediaDocumentObject mediaDocumentObject = ObjectContent.getObject(elem, (byte) 1);
                    if (mediaDocumentObject instanceof MediaDocumentImageReference) {
                        MediaDocumentImageReference imageRef = (MediaDocumentImageReference) mediaDocumentObject;
                        if (imageRef.getMediaDocumentImageReferenceOID() == oid) {
                            imageRef.update(imageContainer.getImageData(), imageContainer.getWidth(), imageContainer.getHeight(), imageParts);
                        }
                    }
                }
            }
            getDocument().fireDocumentChanged();
        }

    }

    /**
     * Turns an image reference into a standalone image object that no longer points to its source
     * node.
     */
    static class ConvertImageReferenceToImageAction extends HTMLEditorAction {

        private final MediaDocumentImageReference imageReference;

        ConvertImageReferenceToImageAction(HTMLEditor editor, MediaDocumentImageReference imageReference) {
            super(editor, DE("In Bild umwandeln"));
            this.imageReference = imageReference;
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            HTMLEditorDocument.HTMLCharacterElement[] selectedCharacters = editor.getSelection().getSelectedCharacterElements();
            // The background bitmap must be present before conversion; if it is still loading or
            // was never loaded, it is loaded synchronously from the document source.
            if (imageReference.getLoadingState() != AbstractMediaDocumentImage.LoadingState.LOADED) { 
                imageReference.loadBackgroundDataSynchronously(editor.getDocumentSource());
            }
            MediaDocumentImage image = imageReference.convertToMediaDocumentImage(editor.getHTMLEditorDocument().nextObjectID());
            new ObjectContent(image).fill(this);
            // The selected characters are captured before the buffer is filled; the first of them,
            // which is assumed to be the reference's IMG element, is replaced.
            replaceContent(selectedCharacters[0]);
        }

    }

    /**
     * Inserts a cross reference to an object chosen in a dialog, with the selected text offered as
     * the initial reference text.
     */
    static class InsertCrossReferenceAction extends HTMLEditorAction {

        InsertCrossReferenceAction(HTMLEditor editor) {
            super(editor, DE("Querverweis"));
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            ResultMap result = CrossReferenceDialogCreator.showDialog(getUIContext(), DE("Querverweis einf\u00fcgen"), editor.getSelectedText());
            if (!result.wasDialogCanceled()) {
                String referenceText = (String) result.get(CrossReferenceDialogCreator.ResultKey.REFERENCE_TEXT);
                IdentifiableView selectedObject = (IdentifiableView) result.get(CrossReferenceDialogCreator.ResultKey.SELECTED_OBJECT);
                // Falls back to this style ID when nothing is selected; otherwise it takes the
                // style of the first selected character element.
                String characterStyleID = MediaDocumentSource.ID_P_NORMAL;
                if (editor.getSelection().getSelectedCharacterElements().length > 0) {
                    characterStyleID = CharacterStyle.getStyleID(editor.getSelection().getSelectedCharacterElements()[0]);
                }
                // The selected object's toString value is stored alongside its object ID and the
                // chosen reference text.
                MediaDocumentCrossReference crossReferenceObject = new MediaDocumentCrossReference(getDocument().nextObjectID(),
                        true, selectedObject.getObjectID(), referenceText, selectedObject.toString(), characterStyleID);
                new ObjectContent(crossReferenceObject).fill(this);
                // The selection is removed first, so the reference replaces any selected text, and
                // the caret position is read only after that removal.
                removeSelection();
                insertContent(getSelection().getDot());
            }
        }

    }

    /**
     * Edits an existing cross reference by replacing it with a new one that keeps the old
     * character style.
     */
    static class EditCrossReferenceAction extends HTMLEditorAction {

        private final MediaDocumentCrossReference crossReference;

        EditCrossReferenceAction(HTMLEditor editor, MediaDocumentCrossReference crossReference) {
            super(editor, DE("Bearbeiten"));
            this.crossReference = crossReference;
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            String referenceText = crossReference.getReferenceText();
            IdentifiableView selectedObject = new IdentifiableView(crossReference.getTopicReferenceOID());
            ResultMap result = CrossReferenceDialogCreator.showDialog(getUIContext(),
                    DE("Querverweis bearbeiten"), referenceText, selectedObject);
            if (!result.wasDialogCanceled()) {
                String newReferenceText = (String) result.get(CrossReferenceDialogCreator.ResultKey.REFERENCE_TEXT);
                IdentifiableView newSelection = (IdentifiableView) result.get(CrossReferenceDialogCreator.ResultKey.SELECTED_OBJECT);
                // The old element is taken from the selection before the buffer is filled, so it
                // is the element that replaceContent swaps out.
                HTMLEditorDocument.HTMLCharacterElement oldElement = getSelection().getSelectedCharacterElements()[0];
                MediaDocumentCrossReference newCrossRefObject = new MediaDocumentCrossReference(
                        editor.getHTMLEditorDocument().nextObjectID(), true, newSelection.getObjectID(),
                        newReferenceText, newSelection.toString(), crossReference.getCharacterStyleID());
                new ObjectContent(newCrossRefObject).fill(this);
                replaceContent(oldElement);
            }
        }

    }

    /**
     * Replaces a text object with its plain text, keeping the object's character style.
     */
    static class ConvertTextObjectToTextAction extends HTMLEditorAction {

        private final AbstractMediaDocumentTextObject textObject;

        ConvertTextObjectToTextAction(HTMLEditor editor, AbstractMediaDocumentTextObject textObject) {
            super(editor, DE("In Text umwandeln"));
            this.textObject = textObject;
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            HTMLEditorDocument.HTMLCharacterElement selectedCharacter = getSelection().getSelectedCharacterElements()[0];
            String characterStyleID = textObject.getCharacterStyleID();
            // The text is resolved against the editor's document source at the moment of
            // conversion.
            String text = textObject.getText(editor.getDocumentSource());
            new TextContent(text, characterStyleID).fill(this);
            replaceContent(selectedCharacter);
        }

    }

    /**
     * Inserts a placeholder that points to a placeholder element of a chosen publishing node.
     */
    static class InsertPlaceHolderAction extends HTMLEditorAction {

        InsertPlaceHolderAction(HTMLEditor editor) {
            super(editor, DE("Platzhalter"));
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            CharacterStyle[] selectedCharacterStyles = editor.getSelection().getCharacterStyles();
            // The first selected character style is preselected, or null when the selection has
            // none.
            ResultMap result = PlaceHolderDialogCreator.showDialog(getUIContext(),
                    editor.getDocumentSource().getEditorCharacterStyles(),
                    selectedCharacterStyles.length == 0 ? null : selectedCharacterStyles[0],
                    DE("Platzhalter einf\u00fcgen"));
            if (!result.wasDialogCanceled()) {
                TreeDataNode publishingNode = (TreeDataNode) result.get(PlaceHolderDialogCreator.Key.PUBLISHING_NODE);
                AbstractDOMNode placeHolderNode = (AbstractDOMNode) result.get(PlaceHolderDialogCreator.Key.PLACEHOLDER_NODE);
                CharacterStyle characterStyle = (CharacterStyle) result.get(PlaceHolderDialogCreator.Key.CHARACTER_STYLE);
                // The placeholder stores the publishing node's OID, the element ID of the
                // placeholder node and the chosen character style ID; the dialog must return all
                // three.
                MediaDocumentPlaceHolder placeHolder = new MediaDocumentPlaceHolder(editor.getHTMLEditorDocument().nextObjectID(),
                        true, publishingNode.getObjectID(), placeHolderNode.getElementID(), characterStyle.getId());
                new ObjectContent(placeHolder).fill(this);
                // As with cross references, the selection is removed before the content is
                // inserted at the updated caret.
                removeSelection();
                insertContent(getSelection().getDot());
            }
        }

    }

    /**
     * Edits an existing placeholder by opening the dialog on its current node, placeholder element
     * and style, then replacing it with a new object that has a fresh ID.
     */
    static class EditPlaceHolderAction extends HTMLEditorAction {

        private final MediaDocumentPlaceHolder placeHolder;

        EditPlaceHolderAction(HTMLEditor editor, MediaDocumentPlaceHolder placeHolder) {
            super(editor, DE("Bearbeiten"));
            this.placeHolder = placeHolder;
        }

        @Override
        protected void doExecute(ActionEvent ae) {
            // The old style is looked up in the "editor" style set, the same set whose styles the
            // dialog offers.
            CharacterStyle oldCharacterStyle = editor.getDocumentSource().getCharacterStyle("editor", placeHolder.getCharacterStyleID());
            ResultMap result = PlaceHolderDialogCreator.showDialog(getUIContext(),
                    editor.getDocumentSource().getEditorCharacterStyles(), oldCharacterStyle, DE("Platzhalter bearbeiten"),
                    placeHolder.getPublishingNodeOID(), placeHolder.getReferencePlaceHolderUUID());
            if (!result.wasDialogCanceled()) {
                TreeDataNode newPublishingNode = (TreeDataNode) result.get(PlaceHolderDialogCreator.Key.PUBLISHING_NODE);
                AbstractDOMNode newPlaceHolderNode = (AbstractDOMNode) result.get(PlaceHolderDialogCreator.Key.PLACEHOLDER_NODE);
                CharacterStyle newCharacterStyle = (CharacterStyle) result.get(PlaceHolderDialogCreator.Key.CHARACTER_STYLE);
                // The old element is captured before filling the buffer, and the replacement then
                // happens in place of that element.
                HTMLEditorDocument.HTMLCharacterElement oldElement = getSelection().getSelectedCharacterElements()[0];
                MediaDocumentPlaceHolder newPlaceHolder = new MediaDocumentPlaceHolder(editor.getHTMLEditorDocument().nextObjectID(),
                        true, newPublishingNode.getObjectID(), newPlaceHolderNode.getElementID(), newCharacterStyle.getId());
                new ObjectContent(newPlaceHolder).fill(this);
                replaceContent(oldElement);
            }
        }

    }

}
