/*
 * Opens an OK/Cancel dialog around a draw editor so the user can edit an image made of a
 * background bitmap plus drawable parts. The constructor loads the given container and parts into
 * the editor's DrawModel. After the dialog's show call returns, the same model is read back into a
 * fresh ImageContainer and a new list of parts, and both are wrapped with the cancel flag in an
 * ImageEditResult. The editor field is the only state shared between loading and reading back.
 */
package com.calnolio.summa.client.sections.publishing;

import static ln.base_data.i18n.UIText.DE;

import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.draw.DrawEditorComponent;
import com.calnolio.lisa.widgets.draw.DrawModel;
import com.calnolio.lisa.widgets.draw.Drawable;
import com.calnolio.user.shared.misc.ImageContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

final class ImageEditDialog {

    /**
     * Holds the DrawModel that loadDrawModel fills and both create methods read back; each dialog
     * instance gets its own editor.
     */
    private final DrawEditorComponent editor = new DrawEditorComponent(false);

    static ImageEditResult show(UIContext uiContext, ImageContainer editableImage, Iterable<MediaDocumentImagePart> imageParts) {
        ImageEditDialog imageEdit = new ImageEditDialog(editableImage, imageParts);
        XOKCancelDialog dialog = DialogBuilder.forOKCancel(uiContext)
                .owner(uiContext.getXWindow())
                .content(imageEdit.editor)
                .title(DE("Bild bearbeiten"))
                .create();
        dialog.show();
        // Both the parts and the container are built even when the dialog was canceled, so callers
        // must check wasDialogCanceled before using them.
        return new ImageEditResult(dialog.isCanceled(), imageEdit.createImageParts(), imageEdit.createImageContainer());
    }

    private ImageEditDialog(ImageContainer editableImage, Iterable<MediaDocumentImagePart> imageParts) {
        loadDrawModel(editableImage, imageParts);
    }

    private ImageContainer createImageContainer() {
        DrawModel drawModel = editor.getDrawModel();
        // Only the background bitmap and the model size go into the container; the drawn shapes
        // travel separately through createImageParts.
        ImageContainer editableImage = ImageContainer.createEmpty();
        editableImage.setImage(
                null,
                drawModel.getBackgroundData(),
                drawModel.getWidth(),
                drawModel.getHeight()
        );
        return editableImage;
    }

    private Collection<MediaDocumentImagePart> createImageParts() {
        DrawModel drawModel = editor.getDrawModel();
        List<MediaDocumentImagePart> imageParts = new ArrayList<MediaDocumentImagePart>();
        // One part is created per drawable, in the model's child order; a model with no children
        // gives an empty list.
        for (Drawable drawable : drawModel.getChildren()) {
            imageParts.add(drawable.createDocumentImagePart());
        }
        return imageParts;
    }

    private void loadDrawModel(ImageContainer editableImage, Iterable<MediaDocumentImagePart> imageParts) {
        DrawModel drawModel = editor.getDrawModel();
        // Clearing first makes the model hold exactly the given image and parts, with nothing left
        // from earlier content.
        drawModel.clear();
        drawModel.setBackgroundData(editableImage.getImageData());
        drawModel.setSize(editableImage.getWidth(), editableImage.getHeight());
        for (MediaDocumentImagePart imagePart : imageParts) {
            drawModel.add(imagePart.createDrawable());
        }
        // Resetting the changed state after loading makes the loaded image the unchanged starting
        // point.
        editor.clearChanged();
    }

    static final class ImageEditResult extends DialogResult {

        private final Collection<MediaDocumentImagePart> imageParts;
        private final ImageContainer imageContainer;

        private ImageEditResult(
                boolean wasCanceled,
                Collection<MediaDocumentImagePart> imageParts,
                ImageContainer imageContainer
        ) {
            super(wasCanceled);
            this.imageParts = imageParts;
            this.imageContainer = imageContainer;
        }

        ImageContainer getImageContainer() {
            return imageContainer;
        }

        Collection<MediaDocumentImagePart> getImageParts() {
            return imageParts;
        }

    }

}
