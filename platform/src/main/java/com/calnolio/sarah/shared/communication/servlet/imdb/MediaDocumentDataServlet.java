/*
 * A single read call under servlet key 4025 that returns the raw bytes of one object embedded in
 * an owner's document.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

/**
 * The data of files and images embedded in the documents of objects.
 */
@Servlet(4025)
public interface MediaDocumentDataServlet extends PackagedResponseServlet {

	/**
	 * The embedded object is named by an int id within its owner, and the owner by a long object
	 * id.
	 */
	@Read @MethodKey(40159)
	byte[] readEmbeddedObjectData(long ownerObjectID, int embeddedObjectID) throws ServerAccessException;
}
