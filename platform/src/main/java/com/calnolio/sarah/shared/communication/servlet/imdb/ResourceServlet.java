/*
 * Declares one read call that resolves a model object to the URI path of its resource, under the
 * packaged-response servlet contract.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import ln.base_data.uri.URIPath;

/**
 * Resources and their places.
 */
@Servlet(4020)
public interface ResourceServlet extends PackagedResponseServlet {

	/**
	 * Takes only the object's ID and answers with a URIPath; failures arrive as
	 * ServerAccessException.
	 */
	@Read @MethodKey(40147)
	URIPath readURIPathToResource(long objectID) throws ServerAccessException;
}
