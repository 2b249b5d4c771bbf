package calnolio.plaf.jre.service.res;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.ResourceNotFoundException;

import ln.base_data.text.URIPathSegment;
import ln.base_data.uri.URIPath;
import ln.imdb.txn.Transaction;

/**
 * Finds resources by their path from the root resource of the current transaction's database.
 * Each segment is resolved on the resource reached so far by its {@link Child} methods: a method
 * whose annotation names the segment and takes no argument, else a method whose annotation names
 * no segment and takes the segment.
 */
public final class ResourceUtil {

	private ResourceUtil() {
	}

	/**
	 * The resource of the path as the given type; null for a null or NIL path.
	 *
	 * @throws ResourceNotFoundException if no resource has the path or it isn't of the type
	 */
	public static <T> T loadResource(Class<T> type, URIPath path) throws ResourceException {
		if (path == null || path.isNIL()) {
			return null;
		}
		T resource = tryLoadResource(type, path);
		if (resource == null) {
			throw ResourceNotFoundException.notFoundURIPath(path);
		}
		return resource;
	}

	/** Like loadResource, but gives null where no resource of the type has the path. */
	public static <T> T tryLoadResource(Class<T> type, URIPath path) throws ResourceException {
		if (path == null || path.isNIL()) {
			return null;
		}
		Object current = Transaction.current().getIMDB().getRoot();
		for (String segment : path.getSegments()) {
			current = child(current, URIPathSegment.valueOf(segment));
			if (current == null) {
				return null;
			}
		}
		return type.isInstance(current) ? type.cast(current) : null;
	}

	private static Object child(Object parent, URIPathSegment segment) throws ResourceException {
		Method generic = null;
		for (Method method : parent.getClass().getMethods()) {
			Child child = method.getAnnotation(Child.class);
			if (child == null) {
				continue;
			}
			if (child.value().equals(segment.stringValue()) && method.getParameterCount() == 0) {
				return invoke(method, parent);
			}
			if (child.value().isEmpty() && method.getParameterCount() == 1
					&& method.getParameterTypes()[0] == URIPathSegment.class) {
				generic = method;
			}
		}
		return generic == null ? null : invoke(generic, parent, segment);
	}

	private static Object invoke(Method method, Object target, Object... arguments) throws ResourceException {
		try {
			method.setAccessible(true);
			return method.invoke(target, arguments);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof ResourceException) {
				throw (ResourceException) e.getCause();
			}
			throw new ResourceException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new ResourceException(e);
		}
	}
}
