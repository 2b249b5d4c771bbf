/*
 * Hands out the document of a model object and the image parts of an image holder, each after a
 * read check on the object. mediaDocumentOf is the one place that maps an object kind to its
 * document. MediaDocumentDataServletImpl uses it as well, so both servlets agree on which document
 * an object has.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocumentImageHolder;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.doc.PersistentTextTemplate;
import com.calnolio.sarah.database.model.workspace.DescriptionEditable;
import com.calnolio.sarah.database.model.workspace.elements.AbstractWorkspaceElement;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MediaDocumentServlet;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The documents (descriptions, text templates, chapters) of model objects, and the image versions of image objects.
 */
public class MediaDocumentServletImpl extends AbstractIMDBServlet implements MediaDocumentServlet {

	@Override
	public MediaDocument readMediaDocument(long objectID) throws ServerAccessException {
		// Returns the object's document, or an empty one when the object holds none.
		return mediaDocumentOf(ServletObjects.findReadable(objectID));
	}

	@Override
	public List<MediaDocumentImagePart> readMediaDocumentImageParts(long objectID) throws ServerAccessException {
		Identifiable identifiable = ServletObjects.findReadable(objectID);
		// Only image holders have image parts; other readable objects are refused.
		if (!(identifiable instanceof PersistentMediaDocumentImageHolder)) {
			throw new ServerAccessException(UIText.DE("Das Element enthält kein Bild."));
		}
		// A new ArrayList holds the parts, so the returned list is not the holder's own
		// collection.
		return new ArrayList<>(((PersistentMediaDocumentImageHolder) identifiable).getMediaDocumentImageParts());
	}

	/**
	 * The document the object holds (an empty one where it holds an empty one).
	 *
	 * @throws ServerAccessException if the kind of object holds no document
	 */
	@NotNull
	static MediaDocument mediaDocumentOf(@NotNull Identifiable identifiable) throws ServerAccessException {
		// The kinds are tested in order and the first match wins. An object that is both a
		// MediaDocumentProvider and a DescriptionSupportHolder, for example, yields the provider's
		// document.
		MediaDocument document;
		if (identifiable instanceof MediaDocumentProvider) {
			document = ((MediaDocumentProvider) identifiable).getMediaDocument();
		} else if (identifiable instanceof DescriptionSupportHolder) {
			document = ((DescriptionSupportHolder) identifiable).getDescriptionSupport().getMediaDocument();
		} else if (identifiable instanceof DescriptionEditable) {
			document = ((DescriptionEditable) identifiable).getMediaDocument();
		} else if (identifiable instanceof Node) {
			document = ((Node) identifiable).getMediaDocument();
		} else if (identifiable instanceof AbstractFolder) {
			document = ((AbstractFolder) identifiable).getMediaDocument();
		} else if (identifiable instanceof AbstractWorkspaceElement) {
			document = ((AbstractWorkspaceElement) identifiable).getMediaDocument();
		} else if (identifiable instanceof PersistentTextTemplate) {
			document = ((PersistentTextTemplate) identifiable).getMediaDocument();
		} else if (identifiable instanceof Chapter) {
			document = ((Chapter) identifiable).getMediaDocument();
		} else {
			// Any other kind is refused, which also stops embedded data reads for such owners.
			throw new ServerAccessException(UIText.DE("Das Element hat kein Dokument."));
		}
		// A null document becomes a new empty one, so callers never handle null.
		return document != null ? document : new MediaDocument();
	}
}
