package com.calnolio.identifiable.database.model.util;

import java.util.Collection;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;

/**
 * An identifiable holding an image that media documents refer to.
 */
public interface PersistentMediaDocumentImageHolder extends Identifiable {

	/** The image file's bytes. */
	byte[] getImageData();

	int getImageWidth();

	int getImageHeight();

	/** The versions of the image (e.g. sizes), each a name and the image file's bytes. */
	Collection<MediaDocumentImagePart> getMediaDocumentImageParts();

	String getImageCaption();
}
