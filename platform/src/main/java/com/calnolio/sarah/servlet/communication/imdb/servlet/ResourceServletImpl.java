package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.ResourceServlet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.Resource;

/**
 * The places of the model's objects in its REST resource tree.
 */
public class ResourceServletImpl extends AbstractIMDBServlet implements ResourceServlet {

	/** The resource path of the object (NIL for the model, the root resource); an object that is no resource is refused. */
	@Override
	public URIPath readURIPathToResource(long objectID) throws ServerAccessException {
		Identifiable identifiable = ServletObjects.findReadable(objectID);
		if (!(identifiable instanceof Resource)) {
			throw new ServerAccessException((Data) UIText.DE("'" + identifiable.getNameAsString() + "' ist keine Ressource des Modells."));
		}
		return IdentifiableUtil.getURIPath(identifiable);
	}
}
