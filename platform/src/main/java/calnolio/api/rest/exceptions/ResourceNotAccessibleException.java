/*
 * Signals that access to a resource is denied; Resource.checkAccess raises it through
 * throwNoAccessException.
 */
package calnolio.api.rest.exceptions;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;

/**
 * The requester may not access a resource.
 */
public class ResourceNotAccessibleException extends ResourceException {

	private static final long serialVersionUID = 1L;

	public ResourceNotAccessibleException(Data messageData) {
		super(messageData);
	}

	/**
	 * Always throws and never returns; the message names the resource by its toString, e.g. the
	 * class name and segment that AbstractResource gives.
	 */
	public static void throwNoAccessException(Object resource) throws ResourceNotAccessibleException {
		throw new ResourceNotAccessibleException(UITextBlock.GLOBAL("no access to " + resource));
	}
}
