package com.calnolio.lisa.doc.embedded;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An image of a media document. Its data is either held by the image itself or stored as a model
 * file of the server (then known by the file's name).
 */
public class MediaDocumentImage extends AbstractMediaDocumentImage {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final String modelFileName;
	@Nullable
	private final byte[] imageData;

	/** An image whose data is stored in the model file of the given name. */
	public MediaDocumentImage(int objectID, @NotNull String modelFileName, @Nullable String checksum, int width, int height,
			@Nullable Collection<MediaDocumentImagePart> parts, boolean showBorder, float zoomFactor, float pdfZoomFactor) {
		super(objectID, width, height, checksum, parts, showBorder, zoomFactor, pdfZoomFactor);
		this.modelFileName = modelFileName;
		this.imageData = null;
	}

	/** An image holding its data (e.g. PNG bytes). */
	public MediaDocumentImage(int objectID, @NotNull byte[] imageData, int width, int height, boolean showBorder,
			float zoomFactor, float pdfZoomFactor) {
		super(objectID, width, height, null, null, showBorder, zoomFactor, pdfZoomFactor);
		this.modelFileName = null;
		this.imageData = imageData.clone();
	}

	/** The name of the model file holding the data; null where the image holds its data itself. */
	@Nullable
	public String getModelFileName() {
		return modelFileName;
	}

	/** The data the image holds itself; null where it is stored in a model file. */
	@Nullable
	public byte[] getImageData() {
		return imageData == null ? null : imageData.clone();
	}

	@Override
	public String toString() {
		return "Image[" + getObjectID() + ", " + (modelFileName != null ? modelFileName : imageData.length + " bytes") + "]";
	}
}
