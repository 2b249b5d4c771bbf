package com.calnolio.lisa.doc.embedded;

import java.awt.Image;

import javax.swing.JOptionPane;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.draw.DrawEditorComponent;
import com.calnolio.lisa.widgets.draw.DrawModel;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import ln.ui_x.XWindow;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A dialog that edits an image of a media document (its picture and size). */
public final class MediaDocumentImageEditor {

	private MediaDocumentImageEditor() {
	}

	/** The edited image, under the object ID, border and zooms of the given one. */
	public static final class Result extends DialogResult {

		@Nullable
		private final MediaDocumentImage image;

		Result(boolean canceled, @Nullable MediaDocumentImage image) {
			super(canceled);
			this.image = image;
		}

		/** The edited image; null where the dialog was cancelled. */
		@Nullable
		public MediaDocumentImage getImage() {
			return image;
		}
	}

	/**
	 * @param owner the window the dialog belongs to; null for the application's
	 * @param readOnly whether the image is only shown
	 */
	@NotNull
	public static Result show(@Nullable XWindow owner, @NotNull UIContext uiContext, @NotNull MediaDocumentImage image, boolean readOnly) {
		DrawEditorComponent editor = new DrawEditorComponent(readOnly);
		DrawModel model = editor.getDrawModel();
		byte[] data = image.getImageData();
		Image loaded = image.getImage();
		if (data == null && loaded != null) {
			data = LNSwingUtilities.transformImageToPNG(loaded);
		}
		model.setBackgroundData(data);
		model.setSize(image.getWidth(), image.getHeight());
		editor.clearChanged();
		editor.setPreferredSize(new java.awt.Dimension(Math.min(image.getWidth() + 30, 900), Math.min(image.getHeight() + 30, 700)));
		int answer = JOptionPane.showConfirmDialog(owner == null ? null : owner.getWindow(), editor, "Grafik bearbeiten",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer != JOptionPane.OK_OPTION || readOnly || model.getBackgroundData() == null || !editor.isChanged()) {
			return new Result(answer != JOptionPane.OK_OPTION, answer == JOptionPane.OK_OPTION ? image : null);
		}
		MediaDocumentImage edited = new MediaDocumentImage(image.getObjectID(), model.getBackgroundData(), model.getWidth(),
				model.getHeight(), image.isShowBorder(), image.getZoomFactor(), image.getPdfZoomFactor());
		edited.setImageCaption(image.getImageCaption());
		return new Result(false, edited);
	}
}
