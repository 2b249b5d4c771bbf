/*
 * Signals that a requested resource doesn't exist. The two factories build the message from a path
 * or an object ID and return the exception, so the caller must throw it.
 */
package calnolio.api.rest.exceptions;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.uri.URIPath;

/**
 * A requested resource doesn't exist.
 */
public class ResourceNotFoundException extends ResourceException {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(Data messageData) {
		super(messageData);
	}

	public static ResourceNotFoundException notFoundURIPath(URIPath path) {
		return new ResourceNotFoundException(UITextBlock.GLOBAL("resource not found: " + path));
	}

	public static ResourceNotFoundException identifiableNotFound(long objectID) {
		return new ResourceNotFoundException(UITextBlock.GLOBAL("object not found: " + objectID));
	}
}
