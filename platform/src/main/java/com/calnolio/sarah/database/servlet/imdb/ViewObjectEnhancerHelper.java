package com.calnolio.sarah.database.servlet.imdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.shared.datamodel.DataContainer;

import ln.base_reflection.ReflectionUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the view objects a client sends (views of identifiables, containers) into the server
 * objects they stand for: an {@link IdentifiableView} becomes its identifiable, a
 * {@link DataContainer} that names a server class becomes an instance of it made from the
 * container, lists and maps are enhanced element by element, everything else is kept. Must run
 * inside a database access.
 */
public final class ViewObjectEnhancerHelper {

	private ViewObjectEnhancerHelper() {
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
		if (viewObject instanceof DataContainer container && container.getServerClass() != null) {
			return ReflectionUtil.newInstanceForClass(container.getServerClass(), container);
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
	 * The map with each key and value enhanced, in the map's order.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public static <K, V> Map<K, V> enhanceMap(@NotNull Map<?, ?> viewObjects) {
		Map<Object, Object> result = new LinkedHashMap<>();
		for (Map.Entry<?, ?> entry : viewObjects.entrySet()) {
			result.put(enhance(entry.getKey()), enhance(entry.getValue()));
		}
		return (Map<K, V>) result;
	}
}
