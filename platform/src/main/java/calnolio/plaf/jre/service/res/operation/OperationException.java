package calnolio.plaf.jre.service.res.operation;

import calnolio.api.rest.exceptions.ResourceException;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;

/**
 * An operation on a resource (a lookup, an execution) failed.
 */
public class OperationException extends ResourceException {

	private static final long serialVersionUID = 1L;

	public OperationException(Data messageData) {
		super(messageData);
	}

	public OperationException(Throwable cause) {
		super(cause);
	}

	/** No child of the resource has the path segment. */
	/** A resource has no child under the path segment. */
	public static class ChildResourceNotFoundException extends OperationException {

		private static final long serialVersionUID = 1L;

		public ChildResourceNotFoundException(Data messageData) {
			super(messageData);
		}
	}

	public static OperationException lookupFailed(Object pathSegment, Object resource) {
		return new ChildResourceNotFoundException(UITextBlock.GLOBAL("no child '" + pathSegment + "' in " + resource));
	}

	/** The path segment has a form the resource doesn't accept. */
	public static OperationException invalidPathSegment(Object pathSegment, Object resource) {
		return new OperationException(UITextBlock.GLOBAL("invalid path segment '" + pathSegment + "' for " + resource));
	}
}
