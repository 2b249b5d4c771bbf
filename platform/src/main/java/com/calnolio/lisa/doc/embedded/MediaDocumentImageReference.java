package com.calnolio.lisa.doc.embedded;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference from a media document to an image stored elsewhere in the model (known by its OID).
 * It may carry the image data (fully loaded) or only the image's checksum and size. It tracks
 * whether it was changed since it was loaded.
 */
public class MediaDocumentImageReference extends AbstractMediaDocumentImage {

	private static final long serialVersionUID = 1L;

	private final long mediaDocumentImageReferenceOID;
	@Nullable
	private byte[] imageData;
	private boolean changed = true;

	/** A fully loaded reference, carrying the image data. */
	public MediaDocumentImageReference(int objectID, long mediaDocumentImageReferenceOID, @NotNull byte[] imageData,
			int width, int height, @Nullable Collection<MediaDocumentImagePart> parts) {
		super(objectID, width, height, null, parts, false, 1f, 1f);
		this.mediaDocumentImageReferenceOID = mediaDocumentImageReferenceOID;
		this.imageData = imageData.clone();
	}

	/** A light reference, carrying only the checksum and size of the image. */
	public MediaDocumentImageReference(int objectID, long mediaDocumentImageReferenceOID, int width, int height,
			@Nullable String checksum, @Nullable Collection<MediaDocumentImagePart> parts, boolean showBorder) {
		super(objectID, width, height, checksum, parts, showBorder, 1f, 1f);
		this.mediaDocumentImageReferenceOID = mediaDocumentImageReferenceOID;
	}

	/** The OID of the referenced image. */
	public long getMediaDocumentImageReferenceOID() {
		return mediaDocumentImageReferenceOID;
	}

	/** The image data; null for a light reference. */
	@Nullable
	public byte[] getImageData() {
		return imageData == null ? null : imageData.clone();
	}

	public void setImageData(@NotNull byte[] imageData, int width, int height) {
		this.imageData = imageData.clone();
		setSize(width, height);
		changed = true;
	}

	@Override
	public void setImageCaption(@Nullable String imageCaption) {
		super.setImageCaption(imageCaption);
		changed = true;
	}

	public boolean isChanged() {
		return changed;
	}

	/** Takes the new data, size and parts of the referenced image; the pixels are loaded anew. */
	public void update(@NotNull byte[] imageData, int width, int height, @NotNull Collection<MediaDocumentImagePart> parts) {
		setImageData(imageData, width, height);
		setDocumentImageParts(parts);
		resetLoading();
	}

	/** Marks the reference as unchanged, e.g. right after loading. */
	public void clearChanged() {
		changed = false;
	}

	/** An image of its own with the referenced image's data, under the given object ID; needs the data loaded. */
	@NotNull
	public MediaDocumentImage convertToMediaDocumentImage(int objectID) {
		if (imageData == null) {
			throw new IllegalStateException("the image data of " + this + " isn't loaded");
		}
		MediaDocumentImage image = new MediaDocumentImage(objectID, imageData, getWidth(), getHeight(), isShowBorder(),
				getZoomFactor(), getPdfZoomFactor());
		image.setImageCaption(getImageCaption());
		return image;
	}

	@Override
	public String toString() {
		return "ImageReference[" + getObjectID() + ", " + mediaDocumentImageReferenceOID + "]";
	}
}
