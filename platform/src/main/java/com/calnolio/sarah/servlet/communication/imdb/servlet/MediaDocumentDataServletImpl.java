/*
 * Returns the raw bytes of a file or image embedded in an object's document. The owner is loaded
 * with a read check. The embedded object is looked up by its ID, first in the owner's stored
 * document and then in the document that MediaDocumentServletImpl builds for the owner. Its bytes
 * come from whichever source it carries, and model files are read through the model file manager.
 * A missing owner document, a missing or empty embedded object and read failures all end in a
 * ServerAccessException.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocumentImageHolder;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentImageReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.util.filehandling.FileUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MediaDocumentDataServlet;

import java.io.IOException;
import java.util.Iterator;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data of the files and images embedded in the document of an object: held by the embedded
 * object itself, stored as a model file, or (for image references) held by the referenced image.
 */
public class MediaDocumentDataServletImpl extends AbstractIMDBServlet implements MediaDocumentDataServlet {

	@Override
	public byte[] readEmbeddedObjectData(long ownerObjectID, int embeddedObjectID) throws ServerAccessException {
		// Read access to the owner covers the embedded files and images that carry their data
		// themselves.
		Identifiable owner = ServletObjects.findReadable(ownerObjectID);
		MediaDocumentObject object = findObject(owner, embeddedObjectID);
		if (object == null) {
			throw new ServerAccessException(UIText.DE("Das Dokument enthält das eingebettete Objekt nicht."));
		}
		try {
			// Sources are tried in order: inline data, then the model file, then zipped data. A
			// file with both inline data and a model file name returns the inline data and never
			// reads the model file.
			if (object instanceof MediaDocumentFile) {
				MediaDocumentFile file = (MediaDocumentFile) object;
				if (file.getData() != null) {
					return file.getData();
				}
				if (file.getModelFileName() != null) {
					return readModelFile(file.getModelFileName());
				}
				if (file.getZippedData() != null) {
					// Zipped data is unpacked before it is returned, so this source also yields
					// plain bytes.
					return FileUtil.unzip(file.getZippedData());
				}
			} else if (object instanceof MediaDocumentImage) {
				MediaDocumentImage image = (MediaDocumentImage) object;
				if (image.getImageData() != null) {
					return image.getImageData();
				}
				if (image.getModelFileName() != null) {
					return readModelFile(image.getModelFileName());
				}
			} else if (object instanceof MediaDocumentImageReference) {
				// The referenced image is a separate object, so it is looked up by its own ID and
				// gets its own permission check; the owner's access doesn't cover it.
				MediaDocumentImageReference reference = (MediaDocumentImageReference) object;
				PersistentMediaDocumentImageHolder image = ServletObjects.find(reference.getMediaDocumentImageReferenceOID(),
						PersistentMediaDocumentImageHolder.class);
				ServletObjects.checkPermission(image, false);
				return image.getImageData();
			}
		} catch (IOException e) {
			// An IOException from reading a model file or from unzipping reaches the client
			// wrapped.
			throw new ServerAccessException(e);
		}
		// Reached when the object has none of the sources above, or is of another embedded kind.
		throw new ServerAccessException(UIText.DE("Das eingebettete Objekt enthält keine Daten."));
	}

	/** The embedded object with the ID, from the stored document or else from the document shown to the client. */
	@Nullable
	private static MediaDocumentObject findObject(@NotNull Identifiable owner, int embeddedObjectID) throws ServerAccessException {
		// Only description holders have a stored document, and it is searched first.
		if (owner instanceof DescriptionSupportHolder) {
			PersistentMediaDocument stored = ((DescriptionSupportHolder) owner).getDescriptionSupport().getPersistentMediaDocument();
			MediaDocumentObject object = stored == null ? null : stored.getObject(embeddedObjectID);
			if (object != null) {
				return object;
			}
		}
		// Fallback: a linear scan of the owner's document, matching on the embedded object ID.
		// mediaDocumentOf throws if the owner's kind has no document.
		for (Iterator<MediaDocumentObject> objects = MediaDocumentServletImpl.mediaDocumentOf(owner).objectIterator(); objects.hasNext();) {
			MediaDocumentObject object = objects.next();
			if (object.getObjectID() == embeddedObjectID) {
				return object;
			}
		}
		// Null lets the caller report a document that lacks the object.
		return null;
	}

	@NotNull
	private static byte[] readModelFile(@NotNull String modelFileName) throws IOException {
		// try-with-resources closes the tunnel even when reading fails.
		try (RByteTunnel in = ModelRoot.current().getModelFileManager().readModelFile(modelFileName)) {
			return in.readRemaining();
		}
	}
}
