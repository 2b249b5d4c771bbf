package com.calnolio.sarah.database.servlet.imdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the view objects a client sends (views of identifiables, containers) into the server
 * objects they stand for: an {@link IdentifiableView} becomes its identifiable, an object of a
 * class with a registered enhancer is converted by it, lists and maps are enhanced element by
 * element, everything else is kept. Must run inside a database access.
 */
public final class ViewObjectEnhancerHelper {

	private static final Map<Class<?>, Function<Object, Object>> ENHANCERS = new ConcurrentHashMap<>();

	private ViewObjectEnhancerHelper() {
	}

	/**
	 * Registers how view objects of the class (and its subclasses) become server objects.
	 */
	@SuppressWarnings("unchecked")
	public static <V> void registerEnhancer(@NotNull Class<V> viewClass, @NotNull Function<? super V, ?> enhancer) {
		ENHANCERS.put(viewClass, value -> ((Function<Object, Object>) (Function<?, ?>) enhancer).apply(value));
	}

	/**
	 * The server object the view object stands for.
	 *
	 * @throws IllegalArgumentException if a view names an identifiable that does not exist
	 */
	@Nullable
	public static Object enhance(@Nullable Object viewObject) {
		if (viewObject == null) {
			return null;
		}
		if (viewObject instanceof IdentifiableView view) {
			try {
				return IdentifiableManager.current().getIdentifiable(view.getObjectID());
			} catch (IdentifiableNotFoundException e) {
				throw new IllegalArgumentException("no element with object id " + view.getObjectID(), e);
			}
		}
		if (viewObject instanceof List<?> list) {
			return enhanceList(list);
		}
		if (viewObject instanceof Map<?, ?> map) {
			return enhanceMap(map);
		}
		for (Class<?> c = viewObject.getClass(); c != null; c = c.getSuperclass()) {
			Function<Object, Object> enhancer = ENHANCERS.get(c);
			if (enhancer != null) {
				return enhancer.apply(viewObject);
			}
		}
		for (Map.Entry<Class<?>, Function<Object, Object>> entry : ENHANCERS.entrySet()) {
			if (entry.getKey().isInstance(viewObject)) {
				return entry.getValue().apply(viewObject);
			}
		}
		return viewObject;
	}

	/**
	 * The list with each element enhanced, in order.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public static <T> List<T> enhanceList(@NotNull List<?> viewObjects) {
		List<Object> result = new ArrayList<>(viewObjects.size());
		for (Object viewObject : viewObjects) {
			result.add(enhance(viewObject));
		}
		return (List<T>) result;
	}

	/**
	 * The map with each value enhanced (keys are kept), in the map's order.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public static <K, V> Map<K, V> enhanceMap(@NotNull Map<K, ?> viewObjects) {
		Map<K, Object> result = new LinkedHashMap<>();
		for (Map.Entry<K, ?> entry : viewObjects.entrySet()) {
			result.put(entry.getKey(), enhance(entry.getValue()));
		}
		return (Map<K, V>) result;
	}
}
