/*
 * Two read calls under servlet key 4012 for a document the server renders: one returns the
 * document itself and the other its image parts, both for the same object id.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

/**
 * Documents the server renders for the client.
 */
@Servlet(4012)
public interface MediaDocumentServlet extends PackagedResponseServlet {

	/**
	 * Returns the rendered document of the object.
	 */
	@Read @MethodKey(40134)
	MediaDocument readMediaDocument(long objectID) throws ServerAccessException;

	/**
	 * Returns the image parts of the same object's document as a list.
	 */
	@Read @MethodKey(40135)
	List<MediaDocumentImagePart> readMediaDocumentImageParts(long objectID) throws ServerAccessException;
}
