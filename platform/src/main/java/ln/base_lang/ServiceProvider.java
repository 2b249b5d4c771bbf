package ln.base_lang;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Finds the implementations of a service: those registered for it here, or else those the given
 * source (usually a ServiceLoader with the caller's class loader) finds.
 */
public final class ServiceProvider {

	private static final Map<Class<?>, List<Object>> REGISTERED = new ConcurrentHashMap<>();

	private ServiceProvider() {
	}

	/** Makes the implementations the ones found for the service. */
	public static <T> void register(Class<T> type, List<? extends T> implementations) {
		REGISTERED.put(type, new ArrayList<>(implementations));
	}

	/** The registered implementations, or where none are, those of the source. */
	@SuppressWarnings("unchecked")
	public static <T> Iterator<T> getServiceIteratorIfPresent(Class<T> type,
			Supplier<? extends Iterable<? extends T>> source) {
		List<Object> registered = REGISTERED.get(type);
		if (registered != null) {
			return (Iterator<T>) new ArrayList<>(registered).iterator();
		}
		List<T> found = new ArrayList<>();
		source.get().forEach(found::add);
		return found.iterator();
	}

	/** Like getServiceIteratorIfPresent. */
	public static <T> Iterator<T> getServiceIterator(Class<T> type, Supplier<? extends Iterable<? extends T>> source) {
		return getServiceIteratorIfPresent(type, source);
	}

	/**
	 * The first implementation found.
	 *
	 * @throws NoSuchElementException if there is none
	 */
	public static <T> T getService(Class<T> type, Supplier<? extends Iterable<? extends T>> source) {
		Iterator<T> iterator = getServiceIteratorIfPresent(type, source);
		if (!iterator.hasNext()) {
			throw new NoSuchElementException("no implementation of " + type.getName());
		}
		return iterator.next();
	}
}
