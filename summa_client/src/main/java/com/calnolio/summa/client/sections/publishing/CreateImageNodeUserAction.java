/*
 * User action that lets the user prepare an image in a dialog and then asks the server to create
 * an image node under the current parent. doExecute calls showDialog, which opens
 * CreateImageDialogContent. Right after dialog.show() returns, showDialog packs the cancel flag,
 * image container, parts and name into a CreateImageDialogResult. Unless the dialog was canceled,
 * doExecute passes these together with the parent's object ID to
 * PublishingServlet.createImageNode. The dialog starts from the clipboard image or from a red 100
 * x 100 placeholder, and it can be reworked through ImageEditDialog before confirming.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.clipboard.ImageClipboardContent;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementDialogContent;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;
import com.calnolio.user.shared.misc.ImageContainer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

public class CreateImageNodeUserAction extends AbstractCreateNodeUserAction {
    public CreateImageNodeUserAction(UIContext uiContext, NodeCreationConfig creationConfig) {
        super(uiContext, creationConfig);
    }
    
    protected void doExecute(ActionEvent event) {
        // The result carries the dialog content's state at the moment the dialog closed.
        CreateImageDialogResult result = CreateImageDialogContent.showDialog(getUIContext());
        
        // A canceled dialog skips the server call entirely, so nothing is created.
        if (!result.wasDialogCanceled()) {
            try {
                ((PublishingServlet) ServletAccess.get(PublishingServlet.class)).createImageNode(
                        getParentNode().getObjectID(), 
                        result.imageContainer, 
                        result.parts,
                        result.elementName);
            } catch (ServerAccessException e) {
                // Server failures are only reported to the user in this UI context; the action
                // does not retry.
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }
    
    /**
     * Carrier of the dialog outcome; the outer action reads its private fields directly, which
     * Java permits within the same top-level class.
     */
    private static final class CreateImageDialogResult extends DialogResult {
        private final ImageContainer imageContainer;
        /**
         * Holds the content's own parts list, because getParts returns the field itself.
         */
        private final Iterable<MediaDocumentImagePart> parts;
        private final Name elementName;
        
        
        private CreateImageDialogResult(boolean canceled, ImageContainer imageContainer, Iterable<MediaDocumentImagePart> parts, Name elementName) {
            super(canceled);
            
            this.elementName = elementName;
            this.imageContainer = imageContainer;
            this.parts = parts;
        }
    }
    
    /**
     * Represents a dialog for creating new image nodes.
     */
    private static final class CreateImageDialogContent extends AbstractNewElementDialogContent {
        /**
         * Filled by updateSizeLabel, once in the constructor and again after each accepted edit.
         */
        private final LNLabel sizeLabel = LNLabel.createMessageLabel(UIText.NIL);
        private final LNHyperlink editLink = new LNHyperlink(UIText.DE("Bearbeiten"));
        
        /**
         * Final and changed only in place by editImage (clear, then addAll), so the reference
         * given to the result is always this same list.
         */
        private final List<MediaDocumentImagePart> parts;
        /**
         * Replaced with the edited container whenever an edit is accepted.
         */
        private ImageContainer image;
        
        
        /**
         * The returned result is built from the content object after dialog.show() returns,
         * including when the user canceled.
         */
        private static CreateImageDialogResult showDialog(UIContext uiContext) {
            CreateImageDialogContent dialogContent = new CreateImageDialogContent(uiContext);
            XDialog dialog = AbstractNewElementDialogContent.createBuilder(uiContext, dialogContent).create();
            dialog.show();
            
            return new CreateImageDialogResult(
                    dialog.isCanceled(), 
                    dialogContent.getImageContainer(), 
                    dialogContent.getParts(),
                    dialogContent.getNewElementName());
        }
        
        
        private CreateImageDialogContent(UIContext uiContext) {
            super(uiContext, UIText.DE("Bild"), Symbol.NIL, () -> null);
            
            parts = new ArrayList<>();
            // The image must be assigned before updateSizeLabel, which reads its width and height.
            image = createInitialImageContainer();
            updateSizeLabel();
            
            addRows();
        }
        
        
        private void addRows() {
            addLabelWithComponentRow(UIText.DE("Größe"), sizeLabel, FormAlignment.WEST, true);
            addLabelWithComponentRow(UIText.DE("Aktionen"), editLink, FormAlignment.WEST, true);
            
            // Each click opens ImageEditDialog on the current image and parts.
            editLink.addActionListener(event -> editImage());
        }
        
        private ImageContainer getImageContainer() {
            return image;
        }
        
        private Iterable<MediaDocumentImagePart> getParts() {
            return parts;
        }
        
        
        /**
         * Copies the image contained by the clipboard, if available. If not, a red placeholder image will be created.
         */
        private ImageContainer createInitialImageContainer() {
            ImageContainer container = ImageContainer.createEmpty();
            Image image = ImageClipboardContent.imageFromClipboard();
            
            if (image == null) {
                image = createPlaceholderImage();
            }
            
            // The image is stored as PNG data with the sizes read through Image.getWidth(null) and
            // getHeight(null); the placeholder yields 100 and 100.
            container.setImage(null, LNSwingUtilities.transformImageToPNG(image), image.getWidth(null), image.getHeight(null));
            return container;
        }
        
        
        private Image createPlaceholderImage() {
            int width = 100;
            int height = 100;
            
            // Builds a 100 x 100 image and fills it entirely with the look-and-feel red background
            // colour.
            BufferedImage placeholderImage = LNSwingUtilities.createBufferedImage(width, height, true);
            Graphics graphics = placeholderImage.getGraphics();
            graphics.setColor(LookAndFeel.COLOR_BACKGROUND_RED);
            graphics.fillRect(0, 0, width, height);
            
            return placeholderImage;
        }
        
        
        private void editImage() {
            // Passes the current container and parts so that editing continues from earlier
            // accepted edits.
            ImageEditDialog.ImageEditResult result = ImageEditDialog.show(getUIContext(), image, parts);
            
            // On cancel, parts, image and label stay unchanged.
            if (!result.wasDialogCanceled()) {
                parts.clear();
                parts.addAll(result.getImageParts());
                image = result.getImageContainer();
                
                updateSizeLabel();
            }
        }
        
        
        private void updateSizeLabel() {
            // For the placeholder this yields the text "100 x 100 Pixel".
            sizeLabel.setText(UIText.textDE("%1 x %2 Pixel").param("%1", image.getWidth()).param("%2", image.getHeight()).build());
        }
    }
    
}
